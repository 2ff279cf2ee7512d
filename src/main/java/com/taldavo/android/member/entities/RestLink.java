package com.taldavo.android.member.entities;

/**
 * A named link of an entity, such as its "logo".
 */
public class RestLink {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
