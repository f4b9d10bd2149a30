/*
 * Serves the admin page for the site-wide dark-theme settings. doGet and doPost both redirect
 * anonymous users to login. They redirect users to the base URL unless the user manager marks them
 * as system admin or the permission manager marks them as Confluence or system administrator.
 * doGet copies each field of the default setting, plus licence validity, status and data, into the
 * template model and renders the admin page. doPost turns the form fields into values and resets
 * colors when the scheme changes. It then writes them to the default setting row in one
 * transaction with a fresh timestamp and redirects back to the admin page.
 */
package com.soldara.confluence.darktheme.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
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
public class DarkThemeAdmin extends HttpServlet
{
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final PluginLicenseManager pluginLicenseManager;
    private final PermissionManager permissionManager;
    private final ActiveObjects ao;
    

    @Autowired
    public DarkThemeAdmin( @ComponentImport TemplateRenderer templateRenderer, @ComponentImport UserManager userManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport PermissionManager permissionManager, @ComponentImport ActiveObjects activeObject ){
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.pluginLicenseManager = pluginLicenseManager;
        this.permissionManager = permissionManager;
        ao = activeObject;
    }
        
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // Check for logged in admin
        Map paramMap = new HashMap();        
        // A null username means no one is logged in; the login redirect carries the current URL so
        // the user comes back here.
        String username = userManager.getRemoteUsername(req);
        if (username == null)
        {
            redirectToLogin(req, resp);
            return;
        }
        
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        
        boolean isAdmin = permissionManager.isConfluenceAdministrator(currentUser);
        boolean isSysAdmin = permissionManager.isSystemAdministrator(currentUser);

        
        // Access needs only one of the three checks to pass.
        if (!userManager.isSystemAdmin(username) 
        		&& !isAdmin
        		&& !isSysAdmin
        	)
        {
            redirectToDashboard(req, resp);
            return;
        }
                
        AoUtils aoUtils = new AoUtils(ao);
        // Every field shown comes from the default setting row, never from a user's own row.
        Settings selectedSetting = aoUtils.getDefaultSetting();
        paramMap.put("dynamicdisable", selectedSetting.getDisableDynamicAdjustment());
        paramMap.put("location", selectedSetting.getLocation());
        
        paramMap.put("fullimagecolor", selectedSetting.getFullImageColor());
        paramMap.put("storedcss", selectedSetting.getStoredCss());
        paramMap.put("linkcolor", selectedSetting.getLinkColor());
        paramMap.put("navcolor", selectedSetting.getNavigationColor());
        paramMap.put("scheme", selectedSetting.getScheme());
        paramMap.put("allowusersettings", selectedSetting.getAllowUserSettings());
        paramMap.put("forcedarktheme", selectedSetting.getForceDarkTheme());
        paramMap.put("legacytheme", selectedSetting.getUseLegacyTheme());
        paramMap.put("applicense", selectedSetting.getAppLicense());
        paramMap.put("syncostheme", selectedSetting.getSyncOsTheme());

        paramMap.put("req", req);
        LicenseUtils licenseUtils = new LicenseUtils(pluginLicenseManager, ao);

        // Licence status and data are added whether or not the licence is valid.
        paramMap.put("hasValidLicense", licenseUtils.HasValidLicense());
        
        paramMap.put("licenseStatus", licenseUtils.getLicenceStatus());
        paramMap.put("licenseData", licenseUtils.GetLicense());

        
        resp.setContentType("text/html");
        templateRenderer.render("/templates/servlet/pages/admin.vm", paramMap, resp.getWriter());
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        
        String remoteUsername = userManager.getRemoteUsername(req);
        if (remoteUsername == null)
        {
            redirectToLogin(req, res);
            return;
        }
        
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        
        // Repeats the login and admin check from doGet, since a POST reaches this method directly.
        boolean isAdmin = permissionManager.isConfluenceAdministrator(currentUser);
        boolean isSysAdmin = permissionManager.isSystemAdministrator(currentUser);

        
        if (!userManager.isSystemAdmin(remoteUsername) 
        		&& !isAdmin
        		&& !isSysAdmin
        	)
        {
            redirectToDashboard(req, res);
            return;
        }
        
        AoUtils aoUtils = new AoUtils(ao);
        // The admin form edits only the default setting row; it is loaded here and changed inside
        // the transaction below.
        final Settings selectedSetting = aoUtils.getDefaultSetting();
        
        String dynamicString = req.getParameter("dynamic");
        // Checkbox fields count as true when present with any non-empty value. Browsers do not
        // send an unchecked box, so its parameter is null and the flag becomes false.
        final Boolean dynamic = dynamicString != null && dynamicString.length() > 0 ? true : false;
        String fullimagecolorString = req.getParameter("fullimagecolor");
        final Boolean fullimagecolor = fullimagecolorString != null && fullimagecolorString.length() > 0 ? true : false;
        
        String allowusersettingsString = req.getParameter("allowusersettings");
        final Boolean allowusersettings = allowusersettingsString != null && allowusersettingsString.length() > 0 ? true : false;
        String forcedarkthemeString = req.getParameter("forcedarktheme");
        final Boolean forcedarktheme = forcedarkthemeString != null && forcedarkthemeString.length() > 0 ? true : false;
        String legacyThemeString = req.getParameter("legacytheme");
        final Boolean legacyTheme = legacyThemeString != null && legacyThemeString.length() > 0 ? true : false;
        String syncOsThemeString = req.getParameter("syncostheme");
        final Boolean syncOsTheme = syncOsThemeString != null && syncOsThemeString.length() > 0 ? true : false;

        // Location and stored CSS are saved exactly as sent; the licence key is trimmed before
        // saving.
        final String location = req.getParameter("location");
        final String storedcss = req.getParameter("storedcss");
        final String applicense = req.getParameter("applicense");
        final String scheme = req.getParameter("scheme");
        String linkcolor = req.getParameter("linkcolor");
        String navcolor = req.getParameter("navcolor");
        
        // If the scheme has changed, reset the link and navigation colors to the scheme's defaults.
        String prevScheme = selectedSetting.getScheme();
        // Submitted link and navigation colors are kept only when the scheme is unchanged.
        // Example: switching from "dark" to "light" sets #B1BEFF and #090A0B, and any scheme other
        // than "light" or "dark" gets #B1BEFF and #252526.
        if(!prevScheme.equals(scheme)){
        	if(scheme.equals("light")){
                linkcolor ="#B1BEFF";
                navcolor ="#090A0B";

	        }
        	else if(scheme.equals("dark")) {
                linkcolor ="#B1BEFF";
                navcolor ="#000000";
        	}
            else {
            	linkcolor ="#B1BEFF";
                navcolor ="#252526";
            }
        }
        
        // Final copies let the anonymous transaction callback read the possibly reassigned colors.
        final String finalLinkcolor = linkcolor;
		final String finalNavcolor = navcolor;

        // All fields and the timestamp are set and saved within one ActiveObjects transaction,
        // then the same row is returned.
        ao.executeInTransaction(new TransactionCallback<Settings>()
        {
            @Override
            public Settings doInTransaction()
            {
                selectedSetting.setDisableDynamicAdjustment(dynamic);
                selectedSetting.setLocation(location);
                selectedSetting.setFullImageColor(fullimagecolor);
                selectedSetting.setStoredCss(storedcss);
                selectedSetting.setLinkColor(finalLinkcolor);
                selectedSetting.setNavigationColor(finalNavcolor);
                selectedSetting.setScheme(scheme);
                selectedSetting.setAllowUserSettings(allowusersettings);
                selectedSetting.setForceDarkTheme(forcedarktheme);
                selectedSetting.setUseLegacyTheme(legacyTheme);
                selectedSetting.setSyncOsTheme(syncOsTheme);
                // Trimming drops spaces and line breaks pasted around the licence key.
                selectedSetting.setAppLicense(applicense.trim());
                selectedSetting.setTStamp(aoUtils.getTimestamp());
                selectedSetting.save();
                return selectedSetting;
            }
        });

        // Redirecting after the save sends the browser to a GET of the admin page, so a reload
        // does not resubmit the form.
        res.sendRedirect(req.getContextPath() + "/plugins/servlet/soldara/darktheme/admin");
    }
    
    
    private void redirectToDashboard(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	// The site base URL comes from the global settings, fetched from the container by bean
    	// name.
    	SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        response.sendRedirect(settingsManager.getGlobalSettings().getBaseUrl());
    }
 
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The login URI wraps the full current URL, so after login the user returns to this page.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }
    
    private URI getUri(HttpServletRequest request)
    {
        // Rebuilds the URL the user asked for: the request URL, plus "?" and the query string when
        // there is one.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException if the rebuilt string is not a valid URI.
        return URI.create(builder.toString());
    }
}
