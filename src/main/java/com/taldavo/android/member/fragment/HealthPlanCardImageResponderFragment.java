/*
 * Requests the card image of one health plan for the signed-in member and hands the response body,
 * unparsed, to the hosting activity. newInstance stores the plan id in the arguments. sendRequest
 * later reads it back and adds the member's encrypted id, account key and device token from the
 * MemberAppData singleton to build and send a GET. handleRestClientResult then routes a 200 with a
 * body to the listener and everything else to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Fetches the image of a health plan card. The body of the answer is the Base64 encoded image.
 */
public class HealthPlanCardImageResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = HealthPlanCardImageResponderFragment.class.getName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String HEALTH_PLAN_PATH = "/healthPlan/";
    private static final String CARD_IMAGE_PATH = "/cardImage";

    /**
     * Argument key for the plan id; only sendRequest reads it back.
     */
    private static final String HEALTH_PLAN_ID = "healthPlanId";

    public interface OnHealthPlanCardImageRetrievedListener {
        void onHealthPlanCardImageRetrieved(String cardImage);
    }

    public static HealthPlanCardImageResponderFragment newInstance(final String healthPlanId) {
        HealthPlanCardImageResponderFragment fragment = new HealthPlanCardImageResponderFragment();
        Bundle args = new Bundle();
        args.putString(HEALTH_PLAN_ID, healthPlanId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnHealthPlanCardImageRetrievedListener getListener() {
        return (OnHealthPlanCardImageRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only a 200 with a non-null body counts as success; a 200 with no body goes to the error
        // path like any other code.
        if (responseCode == 200 && responseBody != null) {
            getListener().onHealthPlanCardImageRetrieved(responseBody);
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String userName = memberAppData.getAccountKey();
        // Without an account key nothing is sent and the listener is not called.
        if (userName != null) {
            // For member id M and plan id P the path becomes
            // /restws/api/member/M/healthPlan/P/cardImage. Member info must already be set in
            // MemberAppData, since getMemberInfo() is dereferenced here.
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId()
                    + HEALTH_PLAN_PATH + getArguments().getString(HEALTH_PLAN_ID) + CARD_IMAGE_PATH;
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET, userName,
                    memberAppData.getDeviceToken(), null);
        }
    }
}
