/*
 * Holds the audio and video UI settings for a visit: a status code, three mute flags, a
 * speakerphone flag and a volume index. Values change through plain setters, and copyFrom carries
 * the user-controlled settings over from another instance. Parceling goes through Gson:
 * writeToParcel writes the whole object as one JSON string, and CREATOR rebuilds the object from
 * that string.
 */
package com.taldavo.android.member.entities.visit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class represents the state of the UI for components related to audio and video.
 */
public class MediaState implements Parcelable {

    /**
     * Source-retention marker on getStatus and setStatus showing the int is meant to be a
     * MEDIA_STATUS constant. It is discarded at compile time and enforces nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaStatus {}

    public static final int MEDIA_STATUS_INITIALIZING = 0;
    public static final int MEDIA_STATUS_ACTIVE = 1;
    public static final int MEDIA_STATUS_IN_BACKGROUND = 2;
    public static final int MEDIA_STATUS_DISABLED = -1;

    /**
     * A new instance starts as initializing, with nothing muted, speakerphone on and volume index
     * 0.
     */
    private int status = MEDIA_STATUS_INITIALIZING;
    private boolean muteMic = false;
    private boolean muteSpeaker = false;
    private boolean muteCamera = false;
    private boolean speakerPhoneOn = true;
    private int volumeIndex = 0;

    /**
     * Copies the mute flags, the volume index and the speakerphone flag, but leaves status as it
     * was. The argument must be non-null.
     */
    public void copyFrom(MediaState mediaState) {
        this.muteMic = mediaState.isMuteMic();
        this.muteSpeaker = mediaState.isMuteSpeaker();
        this.muteCamera = mediaState.isMuteCamera();
        this.volumeIndex = mediaState.getVolumeIndex();
        this.speakerPhoneOn = mediaState.isSpeakerPhoneOn();
    }

    @MediaStatus
    public int getStatus() {

        return status;
    }

    public void setStatus(@MediaStatus int status) {
        this.status = status;
    }

    public boolean isMuteMic() {
        return muteMic;
    }

    public void setMuteMic(boolean muteMic) {
        this.muteMic = muteMic;
    }

    public boolean isMuteSpeaker() {
        return muteSpeaker;
    }

    public void setMuteSpeaker(boolean muteSpeaker) {
        this.muteSpeaker = muteSpeaker;
    }

    public boolean isMuteCamera() {
        return muteCamera;
    }

    public void setMuteCamera(boolean muteCamera) {
        this.muteCamera = muteCamera;
    }

    public int getVolumeIndex() {
        return volumeIndex;
    }

    public void setVolumeIndex(int volumeIndex) {
        this.volumeIndex = volumeIndex;
    }

    public boolean isSpeakerPhoneOn() {
        return speakerPhoneOn;
    }

    public void setSpeakerPhoneOn(boolean speakerPhoneOn) {
        this.speakerPhoneOn = speakerPhoneOn;
    }

    @Override
    public String toString() {
        return "Audio State - "
                + "Status: " + status
                + "\tMic Muted: " + muteMic
                + "\tSpeaker Muted: " + muteSpeaker
                + "\tCamera Muted: " + muteCamera
                + "\tVolume: " + volumeIndex
                + "\tSpeaker On: " + speakerPhoneOn;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson serializes every instance field, status included, so a round trip through CREATOR
        // restores all six values.
        final Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {

        public MediaState createFromParcel(final Parcel in) {
            final Gson gson = new Gson();
            // Reads back the single JSON string written by writeToParcel, so the two methods must
            // keep that one-string layout.
            return gson.fromJson(in.readString(), MediaState.class);
        }

        public MediaState[] newArray(final int size) {
            return new MediaState[size];
        }
    };
}
