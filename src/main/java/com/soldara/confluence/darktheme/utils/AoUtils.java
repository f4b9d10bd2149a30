package com.soldara.confluence.darktheme.utils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.soldara.confluence.darktheme.entity.Settings;

import net.java.ao.Query;

/**
 * Reads Settings rows from Active Objects. The row with SETTING_ID "DEFAULT" holds global values,
 * and every other row is keyed by a user key.
 */
public class AoUtils {
    private ActiveObjects ao;

    /**
     * Constructor which sets the Active Objects Object
     *
     * @param activeObject - Active Object Object
     */
    public AoUtils(ActiveObjects activeObject) {
        this.ao = activeObject;

    }

    /**
     * This returns the user key of the current logged in user.
     *
     * @return String
     */
    public String getUserKey() {
        // Returns null when no user is bound to the current thread, for example on anonymous
        // requests.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser == null) {
            return null;
        }
        return currentUser.getKey().getStringValue();
    }

    /**
     * Return current time in milliseconds since epoch.
     *
     * @return String
     */
    public String getTimestamp() {
        // Stored as a decimal string of epoch milliseconds, e.g. "1700000000000".
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Returns the current user's settings.
     *
     * @return Settings
     */
    public Settings getUserSetting() {
        // Without a user there is no key to search on, so this returns null, the same as "no
        // personal row".
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser == null) {
            return null;
        }
        return ao.executeInTransaction(new TransactionCallback<Settings>() {
            @Override
            public Settings doInTransaction() {
                // limit(1) plus the early return in the loop gives the first match, or null when
                // the result is empty.
                Settings settings[] = ao.find(Settings.class, Query.select().where("SETTING_ID = ?", currentUser.getKey().getStringValue()).limit(1));
                for (Settings set : settings) {
                    return set;
                }
                return null;
            }
        });
    }

    /**
     * Returns the default settings. If none are found they are created.
     *
     * @return Settings
     */
    public Settings getDefaultSetting() {
        // Each caller makes its own AoUtils, so a class-wide lock keeps the lookup and the create
        // together. Concurrent first calls then share one DEFAULT row.
        synchronized (AoUtils.class) {
            Settings selectedSetting = ao.executeInTransaction(new TransactionCallback<Settings>() {
                @Override
                public Settings doInTransaction() {
                    Settings settings[] = ao.find(Settings.class, Query.select().where("SETTING_ID = 'DEFAULT'").limit(1));
                    for (Settings set : settings) {
                        return set;
                    }
                    return null;
                }
            });

            // There is no default setting. So we need to create one.
            if (selectedSetting == null) {
                selectedSetting = ao.executeInTransaction(new TransactionCallback<Settings>() {
                    @Override
                    public Settings doInTransaction() {
                        Settings settingsObject = ao.create(Settings.class);
                        settingsObject.setSettingID("DEFAULT");
                        settingsObject.setDisableDynamicAdjustment(false);
                        settingsObject.setLocation("top");
                        settingsObject.setFullImageColor(false);
                        settingsObject.setStoredCss("");
                        settingsObject.setLinkColor("#B1BEFF");
                        settingsObject.setNavigationColor("#252526");
                        settingsObject.setScheme("default");
                        // Because this starts as false, DarkThemeUser redirects every user until the
                        // value is turned on.
                        settingsObject.setAllowUserSettings(false);
                        settingsObject.setForceDarkTheme(false);
                        settingsObject.setUseLegacyTheme(false);
                        settingsObject.setAppLicense("");
                        settingsObject.setTStamp(getTimestamp());
                        settingsObject.save();
                        return settingsObject;
                    }
                });
            }
            return selectedSetting;
        }
    }
}
