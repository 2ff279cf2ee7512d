package com.taldavo.android.member.entities.participant;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.VidyoInfo;
import com.google.gson.Gson;

/**
 * Defines a video participant and its conference status.
 *
 */
public class VideoParticipant implements Parcelable {

    /**
     * Rebuilds the participant from the single JSON string that writeToParcel writes. The two
     * methods must stay in step.
     */
    public static final Parcelable.Creator<VideoParticipant> CREATOR
            = new Parcelable.Creator<VideoParticipant>() {
        public VideoParticipant createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), VideoParticipant.class);
        }

        public VideoParticipant[] newArray(int size) {
            return new VideoParticipant[size];
        }
    };

    /**
     * The status of a conference.
     */
    public enum ConferenceStatus {
        Waiting,
        Started,
        Ended,
        Cancelled,
        Disabled
    }

    private Identity id;

    private String conferenceId;
    private ConferenceStatus conferenceStatus;
    private String vidyoPortal; // the URL to vidyoHost for video or vidyo Conferences
    private boolean hidePatientTimer; // whether the patient timer should be hidden
    /**
     * Boxed, so null means no remaining time was given, while 0 is a real value.
     */
    private Long remainingMins; // the remaining time for the patient
    private String memberEntityId;
    private String providerEntityId;
    /**
     * No getter exists for this field; it is read only by getVidyoInfo and still travels in the
     * JSON parcel.
     */
    private VidyoAccountInfo vidyoAccountInfo;

    /**
     * Returns the ID of the participant.
     *
     * @return the ID of the participant.
     */
    public Identity getId() {
        return id;
    }

    /**
     * Sets the ID of the participant.
     *
     * @param id the ID of the participant.
     */
    public void setId(Identity id) {
        this.id = id;
    }

    /**
     * Returns the ID of the conference of which the participant is a part.
     *
     * @return the ID of the conference of which the participant is a part.
     */
    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * Sets the ID of the conference of which the participant is a part.
     *
     * @param conferenceId the ID of the conference of which the participant is a part.
     */
    public void setConferenceRoomId(String conferenceId) {
        // The setter's name says room ID, but it writes conferenceId, and Gson uses that field
        // name in the JSON.
        this.conferenceId = conferenceId;
    }

    /**
     * Returns the status of the conference.
     *
     * @return the status of the conference.
     */
    public ConferenceStatus getConferenceStatus() {
        return conferenceStatus;
    }

    /**
     * Sets the status of the conference.
     *
     * @param conferenceStatus the status of the conference.
     */
    public void setConferenceStatus(ConferenceStatus conferenceStatus) {
        this.conferenceStatus = conferenceStatus;
    }

    /**
     * Returns the URL of a specific Vidyo Portal.
     *
     * @return the URL of a specific Vidyo Portal.
     */
    public String getVidyoPortal() {
        return vidyoPortal;
    }

    public void setVidyoPortal(String vidyoPortal) {
        this.vidyoPortal = vidyoPortal;
    }

    /**
     * Returns true if the patient timer should be hidden.
     *
     * @return true if the patient timer should be hidden.
     */
    public boolean isHidePatientTimer() {
        return hidePatientTimer;
    }

    /**
     * Sets whether the patient timer should be hidden.
     *
     * @param hidePatientTimer whether the patient timer should be hidden.
     */
    public void setHidePatientTimer(boolean hidePatientTimer) {
        this.hidePatientTimer = hidePatientTimer;
    }

    /**
     * Returns the number of minutes left for the conference.
     *
     * @return the number of minutes left for the conference.
     */
    public Long getRemainingMins() {
        return remainingMins;
    }

    /**
     * Sets the number of minutes left for the conference.
     *
     * @param remainingMins the number of minutes left for the conference.
     */
    public void setRemainingMins(Long remainingMins) {
        this.remainingMins = remainingMins;
    }

    /**
     * Returns the memberEntityId
     *
     * @return the memberEntityId
     */
    public String getMemberEntityId() {
        return memberEntityId;
    }

    /**
     * Sets the memberEntityId
     *
     * @param memberEntityId Entity ID of the member
     */
    public void setMemberEntityId(String memberEntityId) {
        this.memberEntityId = memberEntityId;
    }

    /**
     * Returns the providerEntityId
     *
     * @return the providerEntityId
     */
    public String getProviderEntityId() {
        return providerEntityId;
    }

    /**
     * Sets the providerEntityId
     *
     * @param providerEntityId Entity ID of the provider
     */
    public void setProviderEntityId(String providerEntityId) {
        this.providerEntityId = providerEntityId;
    }

    /**
     * Returns a VidyoInfo from a VidyoAccountInfo
     *
     * @return a VidyoInfo from a VidyoAccountInfo
     */
    public VidyoInfo getVidyoInfo() {
        // Returns null when no account info is set, so callers must check for null. Otherwise each
        // call builds a fresh VidyoInfo, so changes to one result do not reach this participant.
        VidyoInfo vidyoInfo = null;
        if (this.vidyoAccountInfo != null) {
            vidyoInfo = new VidyoInfo();
            vidyoInfo.setVidyoUsername(vidyoAccountInfo.getUsername());
            vidyoInfo.setVidyoPassword(vidyoAccountInfo.getPassword());
            vidyoInfo.setVidyoPAK(vidyoAccountInfo.getPak());
            // The host comes from vidyoPortal, not from the account info.
            vidyoInfo.setVidyoHost(vidyoPortal);
            // The room ID is set only when conferenceId is present, leaving VidyoInfo's own value
            // otherwise. The entity IDs below are copied even when null.
            if (conferenceId != null) {
                vidyoInfo.setVidyoRoomId(conferenceId);
            }
            vidyoInfo.setVidyoMemberEntityId(memberEntityId);
            vidyoInfo.setVidyoProviderEntityId(providerEntityId);
        }
        return vidyoInfo;
    }

    /**
     * Sets the Vidyo account info used to build the VidyoInfo
     *
     * @param vidyoAccountInfo information containing the user/password and PAK codes
     */
    public void setVidyoAccountInfo(VidyoAccountInfo vidyoAccountInfo) {
        this.vidyoAccountInfo = vidyoAccountInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // Same single-string JSON format that CREATOR reads back.
        dest.writeString(gson.toJson(this));
    }

}
