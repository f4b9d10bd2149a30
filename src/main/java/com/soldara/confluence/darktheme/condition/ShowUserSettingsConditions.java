/*
 * Shows the user settings entry only when the site default setting allows per-user settings. A
 * stored null for that flag counts as not allowed.
 */
package com.soldara.confluence.darktheme.condition;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.soldara.confluence.darktheme.entity.Settings;
import com.soldara.confluence.darktheme.utils.AoUtils;

public class ShowUserSettingsConditions extends BaseConfluenceCondition
{
    private final ActiveObjects ao;

    public ShowUserSettingsConditions(ActiveObjects activeObject){
    	ao = activeObject;
    }
    
    @Override
    public boolean shouldDisplay(WebInterfaceContext wic)
    {
    	AoUtils aoUtils = new AoUtils(ao);
    	Settings selectedSetting = aoUtils.getDefaultSetting();
        Boolean allow = selectedSetting.getAllowUserSettings();
        // Returning the Boolean directly would unbox null and throw, so null is mapped to false
        // first.
        if(allow == null){
        	return false;
        }
    	return allow;
    }

}
