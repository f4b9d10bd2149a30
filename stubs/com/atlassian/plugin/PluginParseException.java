package com.atlassian.plugin;

/** Stand-in for Atlassian's PluginParseException: a module's descriptor could not be used. */
public class PluginParseException extends RuntimeException {
}
