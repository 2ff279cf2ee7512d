/*
 * Posts a guest's email address to the invite endpoint of one video engagement and, on success,
 * tells the hosting activity which address was invited. newInstance stores the engagement info as
 * a Parcelable and the email as a string. sendRequest builds the path from the engagement's
 * encrypted id and sends the email as the only parameter, with the account key and device token
 * from MemberAppData. handleRestClientResult echoes the stored email back on a 204.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Invites a guest, by email, to join the video engagement.
 */
public class InviteGuestToEngagementResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = InviteGuestToEngagementResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String INVITE_GUEST_PATH = "/inviteGuest";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * EMAIL keys both the argument and the request parameter, so the server receives the address
     * under the name email.
     */
    private static final String EMAIL = "email";

    public interface OnGuestInvitedToEngagementListener {
        void onGuestInvited(String email);
    }

    public static InviteGuestToEngagementResponderFragment newInstance(final EngagementInfo engagementInfo,
                                                                       final String email) {
        InviteGuestToEngagementResponderFragment fragment = new InviteGuestToEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnGuestInvitedToEngagementListener getListener() {
        return (OnGuestInvitedToEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Success is 204 No Content, so the body is not read; the address reported comes from the
        // arguments, not from the server.
        if (responseCode == 204) {
            getListener().onGuestInvited(getArguments().getString(EMAIL));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);
        // For encrypted engagement id E the path is
        // /restws/mem/entities/vidyoEngagement/E/inviteGuest; engagementInfo must have been given
        // to newInstance, as it is dereferenced here.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + INVITE_GUEST_PATH;
        Bundle params = new Bundle();
        // The params bundle is new and holds only the email, not the engagement info.
        params.putString(EMAIL, args.getString(EMAIL));
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.POST, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
