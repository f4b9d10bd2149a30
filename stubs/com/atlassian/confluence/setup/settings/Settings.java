package com.atlassian.confluence.setup.settings;

/** Stand-in for Confluence's global Settings: the base URL. */
public class Settings {
    private final String baseUrl;

    public Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
