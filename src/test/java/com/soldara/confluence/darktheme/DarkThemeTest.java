/*
 * Tests the dark-theme plug-in end to end by sending real HTTP requests to one local Confluence
 * host, which serves the plug-in's admin and user settings pages, its stylesheet servlet and a
 * plain page with its panels and links. The host is started once and shared by every test, and
 * clear() runs before each one to drop the license and every Settings row, so each test begins
 * from a first visit. Requests sign in by name through basic auth, and the tests check the
 * redirects, the rendered form fields and the CSS that come back. The last test calls LicenseUtils
 * directly to pin its numeric status codes and its refusal of bad stored licenses.
 */
package com.soldara.confluence.darktheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.soldara.confluence.darktheme.entity.Settings;
import com.soldara.confluence.darktheme.utils.AoUtils;
import com.soldara.confluence.darktheme.utils.LicenseUtils;

import host.ConfluenceHost;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.java.ao.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plug-in through the host stand-in, as Confluence would load and serve it. */
class DarkThemeTest {
    /**
     * Base path of the plug-in's servlets; the tests append "admin", "user" or "css" to reach each
     * page.
     */
    private static final String SERVLET = "/plugins/servlet/soldara/darktheme/";
    /**
     * Without force mode this cookie switches the stylesheet and page link on; once forcedarktheme
     * is saved, the same cookie switches them off.
     */
    private static final String COOKIE = "com.soldara.confluence.darktheme.active=true";
    /**
     * A full admin form with every checkbox left out, so saving it turns all of them off; "%23" is
     * an encoded '#', giving link colour #B1BEFF and nav colour #252526. The extra fields are
     * appended to it, for example "&allowusersettings=true".
     */
    private static final String GLOBAL = "location=top&scheme=default&linkcolor=%23B1BEFF&navcolor=%23252526&storedcss=&applicense=";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Shared by all tests, so database rows and the license carry over from one test to the next
     * unless clear() removes them.
     */
    private static ConfluenceHost host;

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 lets the system pick a free port, and a null base URL makes the host build it
        // from the port it actually got.
        host = new ConfluenceHost(0, null);
    }

    @BeforeEach
    void clear() {
        // With no license, getLicenceStatus reports 2, as the first admin-page test checks.
        host.pluginLicenseManager.setLicense(null);
        // Deletes every Settings row inside one transaction; the DEFAULT row comes back the next
        // time getDefaultSetting is called, as the concurrency check below shows.
        host.ao.executeInTransaction(() -> {
            host.ao.delete(host.ao.find(Settings.class, Query.select()));
            return null;
        });
    }

    /**
     * A null user sends the request anonymously, a null cookie sends none, and a null form makes
     * it a GET; any form is POSTed url-encoded.
     */
    private static HttpResponse<String> send(String user, String path, String form, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl + path));
        if (user != null) {
            // The password is always "secret" because the host reads only the name, for example
            // "admin" becomes Base64 of "admin:secret".
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Gives "" when there is no Location header, so a missing redirect fails the equals or
     * endsWith check instead of throwing.
     */
    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /**
     * Each global save must answer 302, since the admin servlet redirects back to its page after
     * storing.
     */
    private static void saveGlobal(String extra) throws Exception {
        assertEquals(302, send("admin", SERVLET + "admin", GLOBAL + extra, null).statusCode());
    }

    @Test
    void adminPageSendsAnonymousToLoginAndNonAdminsToBaseUrl() throws Exception {
        // Encoded the same way the login provider encodes os_destination, so the login redirect
        // can be matched exactly.
        String returnAddress = URLEncoder.encode(host.baseUrl + SERVLET + "admin", StandardCharsets.UTF_8);
        assertTrue(location(send(null, SERVLET + "admin", null, null)).endsWith("/login.action?os_destination=" + returnAddress));
        // A signed-in non-admin is sent to the base URL for both GET and POST of the admin page.
        assertEquals(host.baseUrl, location(send("user", SERVLET + "admin", null, null)));
        assertEquals(host.baseUrl, location(send("user", SERVLET + "admin", GLOBAL, null)));
        // Concurrent first visits share one DEFAULT row.
        Thread[] visits = new Thread[8];
        // Eight threads each call getDefaultSetting on the emptied table at the same time, and
        // each waits on nothing but its own call.
        for (int i = 0; i < visits.length; i++) {
            visits[i] = new Thread(() -> new AoUtils(host.ao).getDefaultSetting());
            visits[i].start();
        }
        for (Thread visit : visits) {
            visit.join();
        }
        assertEquals(1, host.ao.find(Settings.class, Query.select().where("SETTING_ID = 'DEFAULT'")).length);

        String page = send("admin", SERVLET + "admin", null, null).body();
        // With nothing saved, the admin form shows the default colours #B1BEFF and #252526.
        assertTrue(page.contains("name=\"linkcolor\" value=\"#B1BEFF\"") && page.contains("name=\"navcolor\" value=\"#252526\""), page);
        assertTrue(page.contains("License: no valid license (status 2)"), page);
        // A valid license with no error moves the shown status from 2 to 0.
        host.pluginLicenseManager.setLicense(new PluginLicense(true, null));
        assertTrue(send("admin", SERVLET + "admin", null, null).body().contains("License: valid (status 0, UPM license valid)"));
    }

    @Test
    void adminSaveStoresGlobalSettingsAndASchemeChangeResetsColours() throws Exception {
        // storedcss "p%7B%7D" decodes to "p{}", and applicense "+abc+" decodes to " abc ", which
        // the page shows as "abc", so the license text is trimmed on save.
        HttpResponse<String> saved = send("admin", SERVLET + "admin",
                "dynamic=true&location=profile&scheme=dark&linkcolor=%23123456&navcolor=%23654321&storedcss=p%7B%7D&applicense=+abc+", null);
        assertEquals(host.baseUrl + SERVLET + "admin", location(saved));
        String page = send("admin", SERVLET + "admin", null, null).body();
        assertTrue(page.contains("name=\"dynamic\" value=\"true\" checked") && page.contains("<option selected>profile</option>"), page);
        assertTrue(page.contains("<option selected>dark</option>") && page.contains(">p{}</textarea>") && page.contains(">abc</textarea>"), page);
        // The scheme moved from default to dark, so the posted #123456 and #654321 are replaced by
        // the dark scheme's #B1BEFF and #000000.
        assertTrue(page.contains("value=\"#B1BEFF\"") && page.contains("value=\"#000000\""), "a new scheme takes its own colours: " + page);

        // The same scheme keeps the posted colours, and an unticked box stores false.
        send("admin", SERVLET + "admin", "location=top&scheme=dark&linkcolor=%23123456&navcolor=%23654321&storedcss=&applicense=", null);
        page = send("admin", SERVLET + "admin", null, null).body();
        assertTrue(page.contains("value=\"#123456\"") && page.contains("value=\"#654321\""), page);
        // No "checked" anywhere means every checkbox, dynamic included, came back off after a form
        // that left them out.
        assertFalse(page.contains("checked"), page);
        assertFalse(new AoUtils(host.ao).getDefaultSetting().getDisableDynamicAdjustment());
    }

    @Test
    void userPageRedirectsUntilUserSettingsAreAllowedThenShowsDefaults() throws Exception {
        assertTrue(location(send(null, SERVLET + "user", null, null)).contains("/login.action?os_destination="));
        // While allowusersettings is off, a signed-in user is sent to the base URL with a trailing
        // slash, unlike the admin page's redirect.
        assertEquals(host.baseUrl + "/", location(send("user", SERVLET + "user", null, null)));
        // The replace only touches "scheme=default", so this saves the light scheme and lets users
        // have their own settings.
        send("admin", SERVLET + "admin", GLOBAL.replace("default", "light") + "&allowusersettings=true", null);
        String page = send("user", SERVLET + "user", null, null).body();
        // A user without a row sees the global light scheme and its colour #090A0B, plus a reset
        // button.
        assertTrue(page.contains("<option selected>light</option>") && page.contains("value=\"#090A0B\"") && page.contains("ResetButtonPressed"), page);
    }

    @Test
    void userSaveStoresOwnRowAndResetBringsBackDefaults() throws Exception {
        saveGlobal("&allowusersettings=true");
        // The scheme matches the global one, so the posted colours #336699 and #112233 are kept.
        HttpResponse<String> saved = send("user", SERVLET + "user",
                "fullimagecolor=true&location=profile&scheme=default&linkcolor=%23336699&navcolor=%23112233&storedcss=", null);
        assertEquals(host.baseUrl + SERVLET + "user", location(saved));
        String page = send("user", SERVLET + "user", null, null).body();
        assertTrue(page.contains("value=\"#336699\"") && page.contains("name=\"fullimagecolor\" value=\"true\" checked"), page);
        // The admin page still shows #252526, so the user's save went to a row of its own.
        assertTrue(send("admin", SERVLET + "admin", null, null).body().contains("value=\"#252526\""), "the DEFAULT row is untouched");

        // A form with only ResetButtonPressed resets the user's settings, after which the global
        // colours return and no box is ticked.
        send("user", SERVLET + "user", "ResetButtonPressed=true", null);
        page = send("user", SERVLET + "user", null, null).body();
        assertTrue(page.contains("value=\"#B1BEFF\"") && page.contains("value=\"#252526\"") && !page.contains("checked"), page);
    }

    @Test
    void stylesheetNeedsLicenseAndCookieAndCarriesTheUsersColours() throws Exception {
        saveGlobal("&allowusersettings=true");
        // A new scheme resets the colours, so the user's own colours go in with a second save.
        send("user", SERVLET + "user", "location=top&scheme=dark&linkcolor=x&navcolor=x&storedcss=", null);
        // storedcss ".mine{}" is the user's own CSS, which the stylesheet is expected to end with.
        send("user", SERVLET + "user", "location=top&scheme=dark&linkcolor=%23336699&navcolor=%23010203&storedcss=.mine%7B%7D", null);
        // Without a license the stylesheet body is empty even with the cookie.
        assertEquals("", send("user", SERVLET + "css", null, COOKIE).body(), "no license, no stylesheet");

        host.pluginLicenseManager.setLicense(new PluginLicense(true, null));
        // With a license but no cookie (and no force mode) the body is still empty.
        assertEquals("", send("user", SERVLET + "css", null, null).body());
        String css = send("user", SERVLET + "css", null, COOKIE).body();
        // #23476b matches each channel of #336699 times 0.7, rounded down: 51 to 35, 102 to 71,
        // 153 to 107.
        assertTrue(css.contains("#000000") && css.contains("color: #336699") && css.contains("color: #23476b"), css);
        assertTrue(css.contains("#header .aui-header { background-color: #010203") && css.trim().endsWith(".mine{}"), css);
        // Neither fullimagecolor nor dynamic was posted, so images are filtered and inline colours
        // adjusted.
        assertTrue(css.contains("img { filter") && css.contains("[style*=\"color\"]"), "images dimmed and content adjusted by default");

        // This save leaves out allowusersettings, and the stylesheet now carries the global nav
        // colour #252526 for the user.
        saveGlobal("&forcedarktheme=true");
        assertTrue(send("user", SERVLET + "css", null, null).body().contains("#252526"), "force: on without the cookie");
        assertEquals("", send("user", SERVLET + "css", null, COOKIE).body(), "force: the cookie turns it off");
    }

    @Test
    void pageCarriesStylesheetAndTheTogglesThatTheSettingsAllow() throws Exception {
        saveGlobal("");
        String page = send("admin", "/", null, COOKIE).body();
        // Without a license the page gets neither the stylesheet link nor a toggle, even with the
        // cookie.
        assertFalse(page.contains("stylesheet") || page.contains("darktheme-toggle"), "no license: " + page);

        host.pluginLicenseManager.setLicense(new PluginLicense(true, null));
        page = send("admin", "/", null, COOKIE).body();
        // The stylesheet link carries the DEFAULT row's TStamp as its t parameter.
        String stamp = new AoUtils(host.ao).getDefaultSetting().getTStamp();
        assertTrue(page.contains(SERVLET + "css?t=" + stamp + "\"") && page.contains("id=\"darktheme-toggle-top\""), page);
        // With location top and user settings off, only the top toggle appears.
        assertFalse(page.contains("darktheme-toggle-user") || page.contains("darktheme-user-settings"), page);
        assertFalse(send("admin", "/", null, null).body().contains("stylesheet"), "no cookie, no stylesheet");

        saveGlobal("&allowusersettings=true");
        page = send("user", "/", null, null).body();
        assertTrue(page.contains("id=\"darktheme-user-settings\""), page);

        // Replacing "top" with "profile" moves the toggle from the top of the page to the user's
        // own item.
        send("admin", SERVLET + "admin", GLOBAL.replace("top", "profile"), null);
        page = send("admin", "/", null, null).body();
        assertTrue(page.contains("id=\"darktheme-toggle-user\"") && !page.contains("darktheme-toggle-top"), page);

        // With syncostheme on, no toggle is shown and the page carries a data-syncostheme flag
        // instead.
        saveGlobal("&syncostheme=true");
        page = send("admin", "/", null, null).body();
        assertFalse(page.contains("darktheme-toggle"), page);
        assertTrue(page.contains("data-syncostheme=\"true\""), page);
    }

    @Test
    void licenseStatusCodesAndPrivateLicenseRefusals() {
        // A fresh manager, apart from the host's, so it starts with no license.
        PluginLicenseManager upm = new PluginLicenseManager();
        LicenseUtils licenseUtils = new LicenseUtils(upm, host.ao);
        // Codes seen here: no license 2, invalid without error -1, invalid with an error 1, valid
        // 0, and -2 when UPM throws.
        assertEquals(2, licenseUtils.getLicenceStatus());
        upm.setLicense(new PluginLicense(false, null));
        assertEquals(-1, licenseUtils.getLicenceStatus());
        assertFalse(licenseUtils.HasValidLicense());
        upm.setLicense(new PluginLicense(false, "EXPIRED"));
        assertEquals(1, licenseUtils.getLicenceStatus());
        upm.setLicense(new PluginLicense(true, null));
        assertEquals(0, licenseUtils.getLicenceStatus());
        assertTrue(licenseUtils.HasValidLicense());

        PluginLicenseManager broken = new PluginLicenseManager() {
            @Override
            public Option<PluginLicense> getLicense() {
                throw new IllegalStateException("UPM is down");
            }
        };
        assertEquals(-2, new LicenseUtils(broken, host.ao).getLicenceStatus());
        assertFalse(new LicenseUtils(broken, host.ao).HasValidLicense());

        // Plain text, text with spaces and a 256-byte Base64 blob are each stored as the private
        // license, overwriting the DEFAULT row's field every pass.
        for (String stored : new String[] {"abc", "not a license", Base64.getEncoder().encodeToString(new byte[256])}) {
            Settings defaults = new AoUtils(host.ao).getDefaultSetting();
            defaults.setAppLicense(stored);
            defaults.save();
            // The manager holds no UPM license, so only the stored private license could make this
            // check pass.
            assertFalse(new LicenseUtils(new PluginLicenseManager(), host.ao).CheckPrivateLicense(), stored);
        }
    }
}
