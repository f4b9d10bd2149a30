package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** Stand-in for UPM's PluginLicense: whether it is valid, and the error UPM reports on it, if any. */
public class PluginLicense {
    private final boolean valid;
    private final String error;

    public PluginLicense(boolean valid, String error) {
        this.valid = valid;
        this.error = error;
    }

    public boolean isValid() {
        return valid;
    }

    public Option<String> getError() {
        return error == null ? Option.none() : Option.some(error);
    }
}
