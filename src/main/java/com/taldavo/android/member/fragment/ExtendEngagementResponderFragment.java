/*
 * Sends the member's yes or no on extending an engagement as a PUT and reports whether the
 * engagement is now extended. newInstance stores the engagement and the answer in the arguments.
 * sendRequest puts the engagement's encrypted id into the path and sends the answer as the
 * "extend" parameter. handleRestClientResult combines the reply code with the stored answer into
 * the single boolean the host activity receives.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Sends the member's answer to the offer of a paid extension of the engagement.
 */
public class ExtendEngagementResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = ExtendEngagementResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String EXTEND_ENGAGEMENT_PATH = "/extendEngagement";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Both the argument key and the request parameter name.
     */
    private static final String EXTEND = "extend";

    public interface OnExtendEngagementListener {
        void onExtendEngagement(boolean extended);
    }

    /**
     * confirm is true to accept and false to decline. The request is sent in both cases.
     */
    public static ExtendEngagementResponderFragment newInstance(final EngagementInfo engagementInfo, final boolean confirm) {
        ExtendEngagementResponderFragment fragment = new ExtendEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putBoolean(EXTEND, confirm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnExtendEngagementListener getListener() {
        return (OnExtendEngagementListener) getActivity();
    }

    /**
     * Extended only when the member accepted and the server took it.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only 200 and 204 count as taken by the server. Other codes do not go to
        // handleRestClientError.
        boolean accepted = responseCode == 200 || responseCode == 204;
        // Accept with 204 gives true. Accept with 500 gives false. Decline with 200 also gives
        // false, so the listener cannot tell a decline from a failure.
        getListener().onExtendEngagement(accepted && getArguments().getBoolean(EXTEND));
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);

        Bundle params = new Bundle();
        // Sends the answer as a boolean parameter under the same "extend" name.
        params.putBoolean(EXTEND, args.getBoolean(EXTEND));

        // An id of "abc" gives "/restws/mem/entities/vidyoEngagement/abc/extendEngagement".
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + EXTEND_ENGAGEMENT_PATH;
        // A PUT that uses the stored account key and device token as credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
