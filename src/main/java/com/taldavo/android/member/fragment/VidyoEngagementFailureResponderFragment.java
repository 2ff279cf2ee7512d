/*
 * Tells the server that the video of an engagement failed and reports the outcome to the host
 * activity. newInstance stores the engagement info and the failure reason. sendRequest builds the
 * path from the engagement's encrypted id and sends the reason as a PUT field with the member's
 * account key and device token. handleRestClientResult calls one of two listener methods, so the
 * host handles failure itself rather than through handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Reports that the video of the engagement failed, with the reason, so the server cancels it.
 */
public class VidyoEngagementFailureResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VidyoEngagementFailureResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String VIDEO_FAILURE_PATH = "/videoFailure";

    /**
     * These are bundle keys; REASON is also the name of the request field.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String REASON = "reason";

    public interface OnVidyoEngagementFailureCompleteListener {
        void onVidyoEngagementFailureComplete();
        void onVidyoEngagementFailureError();
    }

    /**
     * engagementInfo must not be null, since sendRequest reads its engagement id.
     */
    public static VidyoEngagementFailureResponderFragment newInstance(final EngagementInfo engagementInfo,
                                                                      final String vidyoFailureReason) {
        VidyoEngagementFailureResponderFragment fragment = new VidyoEngagementFailureResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(REASON, vidyoFailureReason);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnVidyoEngagementFailureCompleteListener getListener() {
        return (OnVidyoEngagementFailureCompleteListener) getActivity();
    }

    /**
     * 204 calls onVidyoEngagementFailureComplete; any other code, 200 included, calls
     * onVidyoEngagementFailureError.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 204) {
            getListener().onVidyoEngagementFailureComplete();
        } else {
            getListener().onVidyoEngagementFailureError();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);
        // For example, an encrypted id X gives
        // /restws/mem/entities/vidyoEngagement/X/videoFailure.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + VIDEO_FAILURE_PATH;
        // A new bundle holds only the reason, so the parcelable engagement info in the arguments
        // does not reach requestData.
        Bundle params = new Bundle();
        params.putString(REASON, args.getString(REASON));
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.PUT, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
