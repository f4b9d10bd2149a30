/*
 * Decides whether the app is licensed from two sources: a signed license string stored in the
 * DEFAULT settings row and the license held by the plugin license manager. HasValidLicense tries
 * the stored string first and only then asks the manager, while GetLicense and getLicenceStatus
 * read the manager alone. Failures become a plain result (false, null or a status code) instead of
 * an exception. Reading the stored string goes through AoUtils.getDefaultSetting, which creates
 * the DEFAULT row if it is missing.
 */
package com.soldara.confluence.darktheme.utils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.soldara.confluence.darktheme.entity.Settings;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

public class LicenseUtils {
    private PluginLicenseManager pluginLicenseManager;
    private ActiveObjects ao;

    /**
     * Sets the ATLASSIAN PluginLicenseManager and the Active Objects Object.
     *
     * @param pluginLicenseManager - PluginLicenseManager interface
     * @param activeObject - Active Object Object
     */
    public LicenseUtils(PluginLicenseManager pluginLicenseManager, ActiveObjects activeObject) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.ao = activeObject;
    }

    /**
     * Checks if license is valid. First the private plugin and then the UPM plugin license.
     *
     * @return true if one of the licenses is valid
     */
    public boolean HasValidLicense() {
        // An exception from the private check is ignored so the manager license still gets a
        // chance.
        try {
            if (CheckPrivateLicense())
                return true;
        } catch (Exception f) {
        }
        try {
            // An undefined option means no license is installed; a defined one counts only if the
            // license reports itself valid, and any exception counts as unlicensed.
            Option<PluginLicense> licenseOption = this.pluginLicenseManager.getLicense();
            if (!licenseOption.isDefined()) {
                return false;
            }
            PluginLicense license = licenseOption.get();
            if (license != null && license.isValid()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public PluginLicense GetLicense() {
        try {
            Option<PluginLicense> licenseOption = this.pluginLicenseManager.getLicense();
            if (!licenseOption.isDefined()) {
                return null;
            }
            PluginLicense license = licenseOption.get();
            return license;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 2 when no license is installed, 1 when the license carries an error, -1 when it has
     * no error but is not valid, -3 when the option holds null, -2 when the lookup throws, and 0
     * otherwise; the error test runs first, so a license with an error returns 1 whatever isValid
     * reports.
     */
    public int getLicenceStatus() {
        try {
            Option<PluginLicense> licenseOption = this.pluginLicenseManager.getLicense();
            if (!licenseOption.isDefined()) {
                return 2;
            }
            PluginLicense license = licenseOption.get();
            if (license != null) {
                if (license.getError().isDefined()) {
                    return 1;
                }
                if (license.isValid() == false) {
                    return -1;
                }
            } else {
                return -3;
            }
        } catch (Exception e) {
            return -2;
        }
        return 0;
    }

    /**
     * Strings of three characters or fewer are rejected without any decryption.
     */
    public boolean CheckPrivateLicense() {
        AoUtils aoUtils = new AoUtils(ao);
        Settings defaultSetting = aoUtils.getDefaultSetting();
        String licenseData = defaultSetting.getAppLicense();
        if (licenseData != null && licenseData.length() > 3) {
            try {
                // The embedded value is a Base64 X.509 public key; the stored license is Base64
                // text decrypted with it, so text produced with the matching private key yields
                // the plaintext.
                String pubKeyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjf53QKt8OGlcjTV54Lezi0TRcoz7OaIzF7sWPE486C+Fzkyjx0eNMD6fwoth2yfNfb5mKinBeuHtaEfttWccjHPdMIKE6jjCn7FONb0MHuxKY4PD5Mx7RV3NT2SXxcf+N4LdD3wd8ChQ22VWRsacBFVvrR9+61NwweL2Qd80iLP2DFHIzLKIRJTHJDGVYTgza7bMOrjC0itXhnenEm55EozVnf3kfm/MhQVciHfAbbF4nD7iNUlWVtrWpq+JMdNgt06FXfmDYU9DGj19ScGL8otF87gz4MR57TCeRU6oOMTnEE6MdtEAQk4Y6ltxecFj7kzaVgeb3oXUJcHjyAV6qQIDAQAB";
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                Base64.Decoder base64Decoder = Base64.getDecoder();
                byte[] publicKeyBytes = base64Decoder.decode(pubKeyBase64);
                PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));

                Cipher cipher3 = Cipher.getInstance("RSA");
                byte[] licenseBytes = base64Decoder.decode(licenseData);
                cipher3.init(Cipher.DECRYPT_MODE, pubKey);
                byte[] unEncryptedBytes = cipher3.doFinal(licenseBytes);
                // The plaintext is read as a yyyy-MM-dd date, a colon, then a name; text without a
                // colon or with an unparsable date throws and so ends in false.
                String text = new String(unEncryptedBytes);
                String[] licenseStrSplit = text.split(":");
                String licenseDate = licenseStrSplit[0];
                String licensedForUserName = licenseStrSplit[1];
                final SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");
                Date licensedate = dt1.parse(licenseDate);

                Calendar cal = Calendar.getInstance(); // creates calendar
                cal.setTime(licensedate); // sets calendar time/date
                // The parsed date is midnight at the start of that day, so adding one day keeps
                // the license valid through its whole last day: a stored day D passes until the
                // midnight ending D in the default time zone.
                cal.add(Calendar.DATE, 1); // adds one day
                licensedate = cal.getTime(); // returns new date object
                Date today = new Date();
                if (today.before(licensedate)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        } else
            return false;
    }
}
