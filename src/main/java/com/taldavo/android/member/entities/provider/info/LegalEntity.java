package com.taldavo.android.member.entities.provider.info;

/**
 * The legal notice of the entity that provides a visit.
 */
public class LegalEntity {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
