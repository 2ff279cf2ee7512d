package com.taldavo.android.member.entities.vidyoEngagement;

/**
 * The state of the member's video account: "Online" when signed in, and the entity id of the
 * request.
 */
public class VidyoResponse {
    private String memberStatus;
    private String requestEid;

    public String getMemberStatus() {
        return memberStatus;
    }

    public String getRequestEid() {
        return requestEid;
    }
}
