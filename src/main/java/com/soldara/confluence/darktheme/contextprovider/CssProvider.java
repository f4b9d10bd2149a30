/*
 * Fills the template context that decides whether the dark-theme stylesheet is included and how it
 * is configured. With an invalid licence, getContextMap only sets styleSheetActive to false.
 * Otherwise it reads the dark-theme cookie from the current request and picks the user or default
 * setting the same way the nav conditions do. It inverts the cookie result when the default forces
 * the dark theme, then adds scheme, timestamp, sync and other flags plus the site base URL. init
 * has nothing to configure.
 */
package com.soldara.confluence.darktheme.contextprovider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.soldara.confluence.darktheme.entity.Settings;
import com.soldara.confluence.darktheme.utils.AoUtils;
import com.soldara.confluence.darktheme.utils.LicenseUtils;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CssProvider implements ContextProvider
{
	
    /**
     * Name of the cookie read below; only the exact value "true" switches the stylesheet on.
     */
    private final static String pluginCookieNameDarkTheme = "com.soldara.confluence.darktheme.active";
	private final PluginAccessor pluginAccessor;
    private final PluginLicenseManager pluginLicenseManager;
    private final ActiveObjects ao;
    @Autowired
    public CssProvider( @ComponentImport PluginAccessor pluginAccessor, @ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport ActiveObjects activeObject){
    	this.pluginAccessor = pluginAccessor;
    	this.pluginLicenseManager = pluginLicenseManager;
    	ao = activeObject;
    }
    @Override
    public void init(Map<String, String> params) throws PluginParseException
    {    }

    @Override
    public Map getContextMap(Map<String, Object> contextMap)
    {
        // Look up cookie - stylesheet is only active if it is present
    	LicenseUtils licenseUtils = new LicenseUtils(pluginLicenseManager, ao);
    	
        // If no valid licence == dark theme will not be used
    	if(!licenseUtils.HasValidLicense()){
            contextMap.put("styleSheetActive", false);
    	    return contextMap;
    	}
    	
    	Boolean styleSheetActive = false;

		// getCookies returns null when the request carries no cookies; the loop then throws, and
		// the catch leaves styleSheetActive false. A null request from StaticHttpContext also
		// leaves it false.
		try {
			HttpServletRequest request = new StaticHttpContext().getRequest();
			if (request != null) {
				Cookie[] cookies = request.getCookies();
				for (Cookie currentCookie : cookies) {
					String cookieValue = currentCookie.getValue();
					if (currentCookie.getName().equals(pluginCookieNameDarkTheme) && cookieValue.equals("true")) {
						styleSheetActive = true;
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
    	
    	AoUtils aoUtils = new AoUtils(ao);
    	Settings selectedSetting = aoUtils.getUserSetting();
        Settings defaultSetting = aoUtils.getDefaultSetting();
        if(selectedSetting == null || !defaultSetting.getAllowUserSettings() ){
        	selectedSetting = defaultSetting;
        }


        try {
        	// If you want to force the dark theme it means your original theme is the light theme!
        	if (defaultSetting.getForceDarkTheme()) {
        		// With force on, the cookie works in reverse: no cookie gives true, and a "true"
        		// cookie gives false. A null force flag throws on unboxing and is caught, which
        		// leaves the cookie result unchanged.
        		styleSheetActive = !styleSheetActive;
			}
		} catch (Exception ex) {
			// ignore
		}

        contextMap.put("styleSheetActive", styleSheetActive);
        // True for any setting row whose ID is not "DEFAULT", so a user's own row yields true and
        // the site default row yields false.
        contextMap.put("customSetting", !selectedSetting.getSettingID().equals("DEFAULT"));
        contextMap.put("dynamicdisable", selectedSetting.getDisableDynamicAdjustment());
        // The legacy theme flag always comes from the default setting, even when a user setting is
        // selected.
        contextMap.put("legacydarktheme", defaultSetting.getUseLegacyTheme());
        contextMap.put("scheme", selectedSetting.getScheme());
        contextMap.put("timestamp", selectedSetting.getTStamp());
        contextMap.put("syncostheme", selectedSetting.getSyncOsTheme());
        
        SettingsManager settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        contextMap.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());

        return contextMap;
    }
}
