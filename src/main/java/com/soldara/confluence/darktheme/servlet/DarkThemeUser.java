/*
 * Serves the per-user theme page: GET renders a Velocity template with the signed-in user's stored
 * theme values, falling back to the shared DEFAULT row, plus license state, and POST writes the
 * form back into that user's Active Objects row or deletes it on reset. Both handlers first
 * require a signed-in user and send anonymous callers to the login page with the current URL as
 * the return target. Rows are located through AoUtils, which identifies the user from the
 * Confluence thread-local rather than from the request, and every write runs inside an Active
 * Objects transaction. Each POST ends with a redirect back to the GET page.
 */
package com.soldara.confluence.darktheme.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.soldara.confluence.darktheme.entity.Settings;
import com.soldara.confluence.darktheme.utils.AoUtils;
import com.soldara.confluence.darktheme.utils.LicenseUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class DarkThemeUser extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final PluginLicenseManager pluginLicenseManager;
    private final ActiveObjects ao;

    @Autowired
    public DarkThemeUser(@ComponentImport TemplateRenderer templateRenderer, @ComponentImport UserManager userManager,
                         @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport PluginLicenseManager pluginLicenseManager
            , @ComponentImport ActiveObjects activeObject) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.pluginLicenseManager = pluginLicenseManager;
        this.ao = activeObject;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map paramMap = new HashMap();

        // A null name means no authenticated session; the login redirect carries this request's
        // URL so the user lands back here afterwards.
        String username = userManager.getRemoteUsername(req);
        if (username == null) {
            redirectToLogin(req, resp);
            return;
        }

        AoUtils aoUtils = new AoUtils(ao);
        // The user's row is null when none exists yet, while getDefaultSetting creates the DEFAULT
        // row if it is missing, so defaultSetting can be read directly below.
        Settings selectedSetting = aoUtils.getUserSetting();
        Settings defaultSetting = aoUtils.getDefaultSetting();

        // When the shared settings turn off per-user choice the page is not shown at all, even to
        // users who already have a row; they are sent to the context root instead.
        if (defaultSetting.getAllowUserSettings() == false) {
            resp.sendRedirect(req.getContextPath() + "/");
            return;
        }
        // A user without a row sees the site-wide values as the starting point of the form.
        if (selectedSetting == null) {
            selectedSetting = defaultSetting;
        }

        paramMap.put("dynamicdisable", selectedSetting.getDisableDynamicAdjustment());
        paramMap.put("location", selectedSetting.getLocation());
        paramMap.put("fullimagecolor", selectedSetting.getFullImageColor());
        paramMap.put("storedcss", selectedSetting.getStoredCss());
        paramMap.put("linkcolor", selectedSetting.getLinkColor());
        paramMap.put("navcolor", selectedSetting.getNavigationColor());
        paramMap.put("scheme", selectedSetting.getScheme());
        paramMap.put("syncostheme", selectedSetting.getSyncOsTheme());
        paramMap.put("req", req);
        // License values are computed on every request; hasValidLicense accepts either the stored
        // private license or the plugin manager license, while licenseStatus and licenseData come
        // only from the plugin manager.
        LicenseUtils licenseUtils = new LicenseUtils(pluginLicenseManager, ao);
        paramMap.put("hasValidLicense", licenseUtils.HasValidLicense());
        paramMap.put("licenseStatus", licenseUtils.getLicenceStatus());
        paramMap.put("licenseData", licenseUtils.GetLicense());
        resp.setContentType("text/html");
        templateRenderer.render("/templates/servlet/pages/user.vm", paramMap, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String remoteUsername = userManager.getRemoteUsername(req);
        if (remoteUsername == null) {
            redirectToLogin(req, resp);
            return;
        }
        final AoUtils aoUtils = new AoUtils(ao);
        // We check the settings of the current user.
        final Settings selectedSetting = aoUtils.getUserSetting();
        final String userKey = aoUtils.getUserKey();
        // First we need to know which scheme was stored before.
        String prevScheme = "";
        // With no row the user was following the DEFAULT scheme, so "default" is what the
        // submitted scheme is compared against below.
        if (selectedSetting == null) {
            // No setting for the user found. Defaulting..
            prevScheme = "default";
        } else {
            prevScheme = selectedSetting.getScheme();
        }

        String reset = req.getParameter("ResetButtonPressed");
        // Any non-empty ResetButtonPressed value deletes the user's row, so later GETs fall back
        // to DEFAULT; without a row there is nothing to delete and only the redirect happens.
        if (reset != null && reset.length() > 0) {
            if (selectedSetting != null) {
                ao.executeInTransaction(new TransactionCallback<Settings>() {
                    @Override
                    public Settings doInTransaction() {
                        ao.delete(selectedSetting);
                        return null;
                    }
                });
            }
            resp.sendRedirect(req.getContextPath() + "/plugins/servlet/soldara/darktheme/user");
            return;
        }

        String dynamicString = req.getParameter("dynamic");
        // Checkboxes arrive only when ticked, so a present, non-empty value means true and absence
        // means false; for example a form without dynamic stores false for
        // disable-dynamic-adjustment.
        final Boolean dynamic = dynamicString != null && dynamicString.length() > 0;

        String fullimagecolorString = req.getParameter("fullimagecolor");
        final Boolean fullimagecolor = fullimagecolorString != null && fullimagecolorString.length() > 0;

        String syncOsThemeString = req.getParameter("syncostheme");
        final Boolean syncOsTheme = syncOsThemeString != null && syncOsThemeString.length() > 0;

        final String location = req.getParameter("location");
        final String storedcss = req.getParameter("storedcss");
        final String scheme = req.getParameter("scheme");
        String linkcolor = req.getParameter("linkcolor");
        String navcolor = req.getParameter("navcolor");
        // If theme changed set link and navigation bar colors.
        if (prevScheme.equals(scheme) == false) {
            // Switching scheme discards the posted colours and applies that scheme's preset: a
            // user with no row who posts dark is compared against "default", differs, and gets
            // link #B1BEFF with navigation #000000. Any scheme other than light or dark takes
            // navigation #252526, and when the scheme is unchanged the posted colours are kept.
            if (scheme.equals("light")) {
                linkcolor = "#B1BEFF";
                navcolor = "#090A0B";
            } else if (scheme.equals("dark")) {
                linkcolor = "#B1BEFF";
                navcolor = "#000000";
            } else {
                linkcolor = "#B1BEFF";
                navcolor = "#252526";
            }
        }
        // Final copies are needed so the anonymous transaction callback can capture the possibly
        // reassigned colours.
        final String finalLinkcolor = linkcolor;
        final String finalNavcolor = navcolor;

        ao.executeInTransaction(new TransactionCallback<Settings>() {
            @Override
            public Settings doInTransaction() {
                // If we have no settings, we create new. Otherwise we change our selected setting.
                Settings userSetting;
                if (selectedSetting == null) {
                    userSetting = ao.create(Settings.class);
                    // The new row is keyed by the user's key, the same value getUserSetting later
                    // matches against SETTING_ID.
                    userSetting.setSettingID(userKey);
                } else {
                    userSetting = selectedSetting;
                }
                userSetting.setDisableDynamicAdjustment(dynamic);
                userSetting.setLocation(location);
                userSetting.setFullImageColor(fullimagecolor);
                userSetting.setStoredCss(storedcss);
                userSetting.setLinkColor(finalLinkcolor);
                userSetting.setNavigationColor(finalNavcolor);
                userSetting.setScheme(scheme);
                userSetting.setSyncOsTheme(syncOsTheme);
                // The timestamp is milliseconds since the epoch as a string, refreshed on every
                // save.
                userSetting.setTStamp(aoUtils.getTimestamp());
                userSetting.save();
                return userSetting;
            }
        });

        // Redirecting after the write makes a browser reload repeat the GET rather than resubmit
        // the form.
        resp.sendRedirect(req.getContextPath() + "/plugins/servlet/soldara/darktheme/user");
    }


    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(getUri(req)).toASCIIString());
    }

    /**
     * Rebuilds the full address of the current request, query string included, so login can return
     * to exactly this page; without a query string the bare request URL is used.
     */
    private URI getUri(HttpServletRequest req) {
        StringBuffer builder = req.getRequestURL();
        if (req.getQueryString() != null) {
            builder.append("?");
            builder.append(req.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
