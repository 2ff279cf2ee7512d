/*
 * Sends a PUT that cancels the eligibility check for the engagement passed to newInstance and
 * tells the hosting activity whether it worked. The engagement is kept as a Parcelable argument,
 * and sendRequest uses only its encrypted engagement id, for the path, with no parameters. Every
 * result becomes a single boolean, so callers cannot tell one failure code from another.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Cancels the eligibility (EDI) check that the server runs for an engagement's cost.
 */
public class CancelEDICheckResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CancelEDICheckResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String CANCEL_ELIGIBILITY_CHECK_PATH = "/cancelEligibilityCheck";

    /**
     * Argument key for the engagement Parcelable stored by newInstance.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public interface OnCancelEDICheckListener {
        void onCancelEDICheck(boolean cancelled);
    }

    public static CancelEDICheckResponderFragment newInstance(final EngagementInfo engagementInfo) {
        CancelEDICheckResponderFragment fragment = new CancelEDICheckResponderFragment();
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

    public OnCancelEDICheckListener getListener() {
        return (OnCancelEDICheckListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // The body is never read. A 200 or 204 gives true, and any other code, such as 404 or 500,
        // gives false without calling the inherited error handler.
        getListener().onCancelEDICheck(responseCode == 200 || responseCode == 204);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // Gives, for example, /restws/mem/entities/vidyoEngagement/<engagement
        // id>/cancelEligibilityCheck.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CANCEL_ELIGIBILITY_CHECK_PATH;
        // No parameters are sent: the engagement id in the path is the only input.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
