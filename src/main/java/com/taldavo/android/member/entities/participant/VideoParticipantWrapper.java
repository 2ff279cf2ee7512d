package com.taldavo.android.member.entities.participant;

/**
 * Response wrapper of a video participant.
 */
public class VideoParticipantWrapper {
    private VideoParticipant videoParticipant;

    public VideoParticipant getVideoParticipant() {
        return videoParticipant;
    }
}
