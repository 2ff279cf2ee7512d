package com.taldavo.android.member.entities.provider.info;

/**
 * A spoken language: its key ("enum.lang.xx") and display name.
 */
public class Language {
    private String key;
    private String displayName;

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
