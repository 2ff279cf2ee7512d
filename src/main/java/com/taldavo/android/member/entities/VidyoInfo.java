/*
 * Parcelable bundle of the video host, credentials, room id and entity ids that a video console
 * uses to sign in and join. Every field has a setter, so callers can fill or override each one on
 * its own.
 */
package com.taldavo.android.member.entities;

/**
 * The video account and room a console signs in to and joins.
 */
public class VidyoInfo extends AbsParcelableEntity {
    /**
     * Parcel creator built from the class; Android looks for a static field with this name when it
     * unparcels.
     */
    public static final AbsParcelableCreator<VidyoInfo> CREATOR = new AbsParcelableCreator<>(VidyoInfo.class);

    /**
     * Each field is null until its setter runs or the object is filled some other way.
     */
    private String vidyoHost;
    private String vidyoUsername;
    private String vidyoPassword;
    private String vidyoPAK;
    private String vidyoRoomId;
    /**
     * Entity ids for the member's and the provider's side of the call, kept next to the room id.
     */
    private String vidyoMemberEntityId;
    private String vidyoProviderEntityId;

    public String getVidyoHost() {
        return vidyoHost;
    }

    public void setVidyoHost(String vidyoHost) {
        this.vidyoHost = vidyoHost;
    }

    public String getVidyoUsername() {
        return vidyoUsername;
    }

    public void setVidyoUsername(String vidyoUsername) {
        this.vidyoUsername = vidyoUsername;
    }

    public String getVidyoPassword() {
        return vidyoPassword;
    }

    public void setVidyoPassword(String vidyoPassword) {
        this.vidyoPassword = vidyoPassword;
    }

    public void setVidyoPAK(String vidyoPAK) {
        this.vidyoPAK = vidyoPAK;
    }

    public String getVidyoRoomId() {
        return vidyoRoomId;
    }

    public void setVidyoRoomId(String vidyoRoomId) {
        this.vidyoRoomId = vidyoRoomId;
    }

    public String getVidyoMemberEntityId() {
        return vidyoMemberEntityId;
    }

    public void setVidyoMemberEntityId(String vidyoMemberEntityId) {
        this.vidyoMemberEntityId = vidyoMemberEntityId;
    }

    public String getVidyoProviderEntityId() {
        return vidyoProviderEntityId;
    }

    public void setVidyoProviderEntityId(String vidyoProviderEntityId) {
        this.vidyoProviderEntityId = vidyoProviderEntityId;
    }
}
