/*
 * Asks the server for the wrap-up of an engagement and passes it, or null, to the host activity.
 * newInstance stores the engagement info. sendRequest builds the path from the engagement's
 * encrypted id and sends a GET with no body, using the member's account key and device token.
 * handleRestClientResult parses a 200 body with Gson into a WrapUp. The host implements
 * OnWrapUpInfoUpdatedListener, which has a single callback for both outcomes.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Retrieves the wrap-up of an ended engagement.
 */
public class WrapUpInfoResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = WrapUpInfoResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String WRAP_UP_PATH = "/wrapUp";

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public interface OnWrapUpInfoUpdatedListener {
        void onWrapUpInfoUpdated(WrapUp wrapup);
    }

    public static WrapUpInfoResponderFragment newInstance(final EngagementInfo engagementInfo) {
        WrapUpInfoResponderFragment fragment = new WrapUpInfoResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnWrapUpInfoUpdatedListener getListener() {
        return (OnWrapUpInfoUpdatedListener) getActivity();
    }

    /**
     * Without a wrap-up the listener gets null, so the visit still ends.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Starts null, so every case except a parsed 200 reaches the listener as null, e.g. a 404
        // or a 200 with no body.
        WrapUp wrapUp = null;
        if (responseCode == 200 && responseBody != null) {
            wrapUp = new Gson().fromJson(responseBody, WrapUp.class);
        }
        // The listener is called once per result, whether or not parsing ran.
        getListener().onWrapUpInfoUpdated(wrapUp);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // engagementInfo must not be null; for example, id X gives
        // /restws/mem/entities/vidyoEngagement/X/wrapUp.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + WRAP_UP_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.GET, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
