package com.atlassian.plugin;

import java.util.Collection;

/** Stand-in for Atlassian's PluginAccessor: the plug-ins that the host has enabled. */
public class PluginAccessor {
    private final Collection<Plugin> enabledPlugins;

    public PluginAccessor(Collection<Plugin> enabledPlugins) {
        this.enabledPlugins = enabledPlugins;
    }

    public Collection<Plugin> getEnabledPlugins() {
        return enabledPlugins;
    }
}
