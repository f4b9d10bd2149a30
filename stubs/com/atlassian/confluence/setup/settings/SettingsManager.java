package com.atlassian.confluence.setup.settings;

/** Stand-in for Confluence's SettingsManager: holds the global settings that the host was given. */
public class SettingsManager {
    private final Settings globalSettings;

    public SettingsManager(Settings globalSettings) {
        this.globalSettings = globalSettings;
    }

    public Settings getGlobalSettings() {
        return globalSettings;
    }
}
