/*
 * Decides whether the top navigation entry is shown, using the licence state and the stored theme
 * settings. The user's own setting is used only when it exists and the default setting allows user
 * settings; otherwise the default setting applies. The entry is hidden when the licence is
 * invalid, when OS theme sync is on, or when a user is present and the chosen location is
 * "profile".
 */
package com.soldara.confluence.darktheme.condition;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.soldara.confluence.darktheme.entity.Settings;
import com.soldara.confluence.darktheme.utils.AoUtils;
import com.soldara.confluence.darktheme.utils.LicenseUtils;

public class ShowTopNavCondition extends BaseConfluenceCondition
{
    private final ActiveObjects ao;
    private final PluginLicenseManager pluginLicenseManager;

    public ShowTopNavCondition(ActiveObjects activeObject, PluginLicenseManager pluginLicenseManager){
    	ao = activeObject;
    	this.pluginLicenseManager = pluginLicenseManager;
    }
    @Override
    public boolean shouldDisplay(WebInterfaceContext wic)
    {
    	LicenseUtils licenseUtils = new LicenseUtils(pluginLicenseManager, ao);
        // If no valid licence == dark theme will not be used == don't show 
    	if(!licenseUtils.HasValidLicense()){
    	      return false;
    	}
    	AoUtils aoUtils = new AoUtils(ao);
    	Settings selectedSetting = aoUtils.getUserSetting();
        Settings defaultSetting = aoUtils.getDefaultSetting();
        // The code falls back to the site default when the user has no own row and also when the
        // default forbids per-user settings. This means a stored user row is ignored once that
        // option is off.
        if(selectedSetting == null || !defaultSetting.getAllowUserSettings() ){
        	selectedSetting = defaultSetting;
        }
        // Check sync
        Boolean osSync = selectedSetting.getSyncOsTheme();
        if(osSync !=null && osSync){
    	      return false;
    	}
        // For user settings, set based on setting + if user is present
        String userKey = aoUtils.getUserKey();
        String location = selectedSetting.getLocation();
        // A null location or a missing user key leaves the entry visible.
        if(userKey !=null && location !=null && location.equals("profile")){
      	      return false;
        }


    	return true;
    }

}
