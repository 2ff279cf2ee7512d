/*
 * Asks the server to end an engagement with a PUT and reports a plain true or false to the host
 * activity. There is no factory method, so the arguments bundle must already hold the engagement
 * under the key below when sendRequest runs. The encrypted engagement id goes into the path, and
 * the reply code alone decides the outcome.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Ends a running engagement. The caller creates it directly and sets the engagement in the
 * arguments under "engagementInfo".
 */
public class EndEngagementResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = EndEngagementResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String END_ENGAGEMENT_PATH = "/endEngagement";

    /**
     * Must match the key the caller uses. Missing arguments or a missing value make sendRequest
     * throw NullPointerException.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public interface OnEndEngagementListener {
        void onEndEngagement(boolean ended);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnEndEngagementListener getListener() {
        return (OnEndEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // true only for 200 or 204. All other codes report false instead of going through
        // handleRestClientError, so the listener is called on every result.
        getListener().onEndEngagement(responseCode == 200 || responseCode == 204);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // An id of "abc" gives "/restws/mem/entities/vidyoEngagement/abc/endEngagement".
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + END_ENGAGEMENT_PATH;
        // A PUT with no parameters; the stored account key and device token are the credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
