package com.atlassian.plugin;

/** Stand-in for Atlassian's Plugin: a plug-in's key, and whether it may be uninstalled (not a core one). */
public class Plugin {
    private final String key;
    private final boolean uninstallable;

    public Plugin(String key, boolean uninstallable) {
        this.key = key;
        this.uninstallable = uninstallable;
    }

    public String getKey() {
        return key;
    }

    public boolean isUninstallable() {
        return uninstallable;
    }
}
