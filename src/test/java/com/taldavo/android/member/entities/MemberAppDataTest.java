/*
 * Checks how the system-settings language choice resolves against an installation's spoken
 * languages as the default locale changes, and restores the default locale afterwards.
 */
package com.taldavo.android.member.entities;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class MemberAppDataTest {

    @Test
    public void systemSettingsResolveToTheConfiguredLanguageOfTheDeviceLocale() {
        Locale saved = Locale.getDefault();
        try {
            MemberAppData data = new MemberAppData();
            data.setInstallationConfiguration(new Gson().fromJson(
                    "{\"spokenLanguages\":[{\"key\":\"enum.lang.EN\"},{\"key\":\"enum.lang.es\"}]}",
                    InstallationConfiguration.class));
            data.setLanguageKey(MemberAppData.LANGUAGE_SYSTEM_SETTINGS);

            // English matches the configured EN key when resolved; without resolving, the stored
            // system-settings value comes back as is.
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("enum.lang.EN", data.getLanguageKey(true));
            assertEquals(MemberAppData.LANGUAGE_SYSTEM_SETTINGS, data.getLanguageKey(false));

            // German is not configured, so resolving falls back to the system-settings value.
            Locale.setDefault(Locale.GERMAN);
            assertEquals(MemberAppData.LANGUAGE_SYSTEM_SETTINGS, data.getLanguageKey(true));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
