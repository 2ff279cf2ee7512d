/*
 * Reads the cost status of the engagement passed to newInstance with a GET and passes the parsed
 * EngagementCostInfo to the hosting activity. sendRequest builds the path from the stored
 * engagement's encrypted id and sends no parameters. Failures are silent: no listener callback and
 * no inherited error handling. The progress dialog is turned off for this request.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Asks for the state of the cost calculation of an engagement. CostCheckHandler sends it
 * repeatedly until the cost is known.
 */
public class CheckEngagementCostResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CheckEngagementCostResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String COST_STATUS_PATH = "/costStatus";

    /**
     * Argument key for the engagement Parcelable stored by newInstance.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public interface OnEngagementCostStatusCheckListener {
        void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo);
    }

    public static CheckEngagementCostResponderFragment newInstance(final EngagementInfo engagementInfo) {
        CheckEngagementCostResponderFragment fragment = new CheckEngagementCostResponderFragment();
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

    public OnEngagementCostStatusCheckListener getListener() {
        return (OnEngagementCostStatusCheckListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    /**
     * Other results are ignored; the next poll asks again.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only a 200 with a body reaches the listener. A 500, or a 200 with a null body, produces
        // no call at all, not even to handleRestClientError.
        if (responseCode == 200 && responseBody != null) {
            getListener().onEngagementCostStatusCheck(new Gson().fromJson(responseBody, EngagementCostInfo.class));
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // Gives, for example, /restws/mem/entities/vidyoEngagement/<engagement id>/costStatus.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + COST_STATUS_PATH;
        // A GET with no parameters. The engagement id in the path identifies what is checked.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
