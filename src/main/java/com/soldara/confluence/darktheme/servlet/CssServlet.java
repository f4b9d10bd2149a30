/*
 * Serves the dark-theme stylesheet over HTTP GET. doGet returns an empty text/css body when the
 * licence is invalid or the stylesheet is inactive. Active means the dark-theme cookie equals
 * "true", inverted when the default setting forces the dark theme. Otherwise it picks the user or
 * default setting, derives a darker link color, and lists enabled plugins that can be uninstalled.
 * It then renders the minified Velocity template into the response with a one-day cache header.
 */
package com.soldara.confluence.darktheme.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.soldara.confluence.darktheme.entity.Settings;
import com.soldara.confluence.darktheme.utils.AoUtils;
import com.soldara.confluence.darktheme.utils.LicenseUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CssServlet extends HttpServlet
{
	private final static String pluginCookieNameDarkTheme = "com.soldara.confluence.darktheme.active";
	private final TemplateRenderer templateRenderer;
	private final PluginAccessor pluginAccessor;
    private final PluginLicenseManager pluginLicenseManager;
    private final ActiveObjects ao;

    @Autowired
    public CssServlet( @ComponentImport TemplateRenderer templateRenderer,  @ComponentImport PluginAccessor pluginAccessor, @ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport ActiveObjects activeObject){
    	this.templateRenderer = templateRenderer;
    	this.pluginAccessor = pluginAccessor;
    	this.pluginLicenseManager = pluginLicenseManager;
    	ao = activeObject;
    }
    
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
    	
    	Map<String, Object> contextMap = new HashMap<String, Object>();
    	LicenseUtils licenseUtils = new LicenseUtils(pluginLicenseManager, ao);

        // If no valid license == dark theme will not be used == 
        // return empty css (same as there is no cookie active)
    	if(!licenseUtils.HasValidLicense()){
    	      // An empty body with the CSS content type gives the browser a valid stylesheet that
    	      // changes nothing.
    	      resp.setContentType( "text/css" );
    	      resp.getWriter().write("");
    		  return;
    	}
    	
    	
    	
    	Boolean styleSheetActive = false;
    	
    	// A request without cookies makes getCookies return null; the loop's exception is
    	// swallowed and the stylesheet stays inactive.
    	try{
	    	Cookie[] cookies = req.getCookies();
	        for (Cookie currentCookie : cookies) {
	            String cookieValue = currentCookie.getValue();
	            if(currentCookie.getName().equals(pluginCookieNameDarkTheme) && cookieValue.equals("true")){
	            	styleSheetActive = true;
	            }
	        }
    	} catch(Exception ex){
    		
    	}

        // These version keys are always passed to the template as empty strings.
        contextMap.put("confluenceMajor", "");
        contextMap.put("confluenceMinor", "");
    	AoUtils aoUtils = new AoUtils(ao);
    	Settings selectedSetting = aoUtils.getUserSetting();
        Settings defaultSetting = aoUtils.getDefaultSetting();
        if(selectedSetting == null || !defaultSetting.getAllowUserSettings() ){
        	selectedSetting = defaultSetting;
        }
        
        
        try {
        	// If you want to force the dark theme it means your original theme is the light theme!
        	if (defaultSetting.getForceDarkTheme()) {
        		// Force on makes a missing cookie mean active and a "true" cookie mean inactive. A
        		// null force flag throws on unboxing, is caught, and leaves the cookie result as
        		// it was.
        		styleSheetActive = !styleSheetActive;
			}
		} catch (Exception ex) {
			// ignore
		}
        
        // An inactive stylesheet returns the same empty CSS as the licence check, without
        // rendering the template.
        if(!styleSheetActive){
      	      resp.setContentType( "text/css" );
      	      resp.getWriter().write("");
      		  return;
        }
        
        contextMap.put("dynamicdisable", selectedSetting.getDisableDynamicAdjustment());
        contextMap.put("location", selectedSetting.getLocation());
        	
        contextMap.put("fullimagecolor", selectedSetting.getFullImageColor());
        contextMap.put("storedcss", selectedSetting.getStoredCss());
        
        String linkcolor = selectedSetting.getLinkColor();
        contextMap.put("linkcolor", linkcolor);
        
        try{
        	// Parses the hex digits after the leading '#', so the value must look like "#RRGGBB".
        	// A null or non-hex color lands in the catch, and the darker color falls back to the
        	// original.
        	Integer i = Integer.parseInt(linkcolor.substring(1), 16);
        	
        	Color linkcolorObject = new Color(i);
        	// Color.darker scales each channel by 0.7, and getRGB adds an ff alpha byte, so the
        	// hex string has eight digits and substring(2) drops the alpha. Example: "#646464" is
        	// 100,100,100; darker gives 70,70,70, and the result is "#464646".
        	String linkcolorDarker = "#"+Integer.toHexString(linkcolorObject.darker().getRGB()).substring(2);
        	contextMap.put("linkcolorDarker", linkcolorDarker);
        } catch(Exception e){
        	contextMap.put("linkcolorDarker", linkcolor);
        }
        
        contextMap.put("navcolor", selectedSetting.getNavigationColor());
        contextMap.put("scheme", selectedSetting.getScheme());
        
        // get list of non-core and enabled plugins:
        Collection<Plugin> plugins = pluginAccessor.getEnabledPlugins();
        List<String> pluginList = new ArrayList<String>();
        for (final Plugin plugin : plugins) {
        	// Only plugins that report themselves as uninstallable are listed, and the template
        	// receives their keys.
        	if (plugin.isUninstallable()) {
        		pluginList.add(plugin.getKey());
        	}
        }
        contextMap.put("pluginList", pluginList);
        
        
        
        resp.setContentType( "text/css" );
        // Cache for one day!
        resp.setHeader("Cache-Control", "max-age=86400");
        templateRenderer.render( "/templates/servlet/css/darkthemeMin.vm", contextMap, resp.getWriter() );
    }
}
