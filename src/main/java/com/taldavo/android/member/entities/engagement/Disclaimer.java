/*
 * Holds a disclaimer's identity, title and text for reading. No method here sets the fields, so
 * each getter returns null until other code fills them.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

/**
 * A notice the member accepts before a visit.
 */
public class Disclaimer {
    private Identity id;
    private String title;
    private String content;

    public Identity getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
