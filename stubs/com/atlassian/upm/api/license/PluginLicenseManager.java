package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for UPM's PluginLicenseManager, which stands for an app store: it answers "no license",
 * and only a test's own call to setLicense gives it one. No run, setting or start calls it.
 */
public class PluginLicenseManager {
    private Option<PluginLicense> license = Option.none();

    public Option<PluginLicense> getLicense() {
        return license;
    }

    public void setLicense(PluginLicense license) {
        this.license = license == null ? Option.none() : Option.some(license);
    }
}
