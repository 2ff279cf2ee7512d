/*
 * A provider specialty with a key and a display title; toString returns the title, or null when
 * none is set.
 */
package com.taldavo.android.member.entities;

/**
 * A provider's specialty.
 */
public class Specialty {
    private String key;
    private String title;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
