/*
 * Defines the ActiveObjects entity stored in table DTC_SETTINGS; each getter and setter pair maps
 * to a column of one settings row. Rows are told apart by settingID: the CSS context provider
 * treats any row whose ID is not "DEFAULT" as a custom setting. The admin servlet writes every
 * column of the default row at once.
 */
package com.soldara.confluence.darktheme.entity;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("DTC_SETTINGS")
public interface Settings extends Entity {
	// disable dynamic adjustment (bool)
	// location
	// fullImageColor (bool), 
	// storedCss 
	// linkcolor 
	// navcolor
	String getSettingID();
	void setSettingID(String settingID);
	Boolean getDisableDynamicAdjustment();
	void setDisableDynamicAdjustment(Boolean disableDynamic);
	String getLocation();
	void setLocation(String location);
	Boolean getFullImageColor();
	void setFullImageColor(Boolean fullImageColor);
	/**
	 * Unlimited length lets stored CSS, and the licence text below, exceed the default string
	 * column size.
	 */
	@StringLength(StringLength.UNLIMITED) 
	String getStoredCss();
	void setStoredCss(String css);
	String getLinkColor();
	void setLinkColor(String linkColor);
	String getNavigationColor();
	void setNavigationColor(String navigationColor);
	String getScheme();
	void setScheme(String scheme);
	Boolean getAllowUserSettings();
	void setAllowUserSettings(Boolean allowUserSettings);
	Boolean getForceDarkTheme();
	void setForceDarkTheme(Boolean forceDarkTheme);
	String getTStamp();
	void setTStamp(String timestamp);
	Boolean getUseLegacyTheme();
	void setUseLegacyTheme(Boolean legacyTheme);
	Boolean getSyncOsTheme();
	void setSyncOsTheme(Boolean syncOsTheme);
	@StringLength(StringLength.UNLIMITED) 
	String getAppLicense();
	void setAppLicense(String appLicense);
	}
