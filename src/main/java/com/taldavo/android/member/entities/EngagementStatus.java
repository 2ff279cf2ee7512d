/*
 * Holds one poll result for an engagement and exposes it only through getters. With no constructor
 * or setter here, a plain new instance reads false, zero or null in every field.
 */
package com.taldavo.android.member.entities;

import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.providers.Provider;

import java.util.List;

/**
 * The state of an engagement as polled from the waiting room and the video console. A status
 * built without a response reads as not successful.
 */
public class EngagementStatus {
    private boolean successful;
    private boolean engagementFinished;
    private String endReason;
    private String declinedComments;
    /**
     * Null unless a transfer target was supplied.
     */
    private Provider transferToProvider;
    private boolean eligibleForQuickTransfer;
    private boolean transferSuggested;
    private boolean addedToWaiting;
    private boolean assistantHasSpoken;
    /**
     * Boxed, so null can mean that no count was given, unlike the int fields below.
     */
    private Integer patientsAheadOfYou;
    /**
     * Null when no chat items were supplied, so check it before iterating.
     */
    private List<ChatItem> chatItems;
    private VidyoInfo vidyoInfo;
    private boolean paidExtensionOffered;
    private String extensionCopay;
    /**
     * Primitive, so a missing value reads 0, the same as a real zero.
     */
    private int extensionTime;
    private boolean endAlert;
    /**
     * Boxed like patientsAheadOfYou, so callers must handle null before unboxing.
     */
    private Integer remainingMins;
    private boolean hidePatientTimer;
    /**
     * Primitive, so a missing count reads as 0 invites left.
     */
    private int videoInvitesLeft;

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isEngagementFinished() {
        return engagementFinished;
    }

    public String getEndReason() {
        return endReason;
    }

    public String getDeclinedComments() {
        return declinedComments;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public boolean isEligibleForQuickTransfer() {
        return eligibleForQuickTransfer;
    }

    public boolean isTransferSuggested() {
        return transferSuggested;
    }

    public boolean isAddedToWaiting() {
        return addedToWaiting;
    }

    public boolean isAssistantHasSpoken() {
        return assistantHasSpoken;
    }

    public Integer getPatientsAheadOfYou() {
        return patientsAheadOfYou;
    }

    public List<ChatItem> getChatItems() {
        return chatItems;
    }

    public VidyoInfo getVidyoInfo() {
        return vidyoInfo;
    }

    public boolean isPaidExtensionOffered() {
        return paidExtensionOffered;
    }

    public String getExtensionCopay() {
        return extensionCopay;
    }

    public int getExtensionTime() {
        return extensionTime;
    }

    public boolean isEndAlert() {
        return endAlert;
    }

    public Integer getRemainingMins() {
        return remainingMins;
    }

    public boolean isHidePatientTimer() {
        return hidePatientTimer;
    }

    public int getVideoInvitesLeft() {
        return videoInvitesLeft;
    }
}
