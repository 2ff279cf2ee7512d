package com.taldavo.android.member.entities.participant;

/**
 * The video account an invited guest signs in with.
 */
public class VidyoAccountInfo {
    private String username;
    private String password;
    private String pak;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPak() {
        return pak;
    }
}
