package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * This fragments sends the video metrics to the server.
 */
public class VideoMetricsResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VideoMetricsResponderFragment.class.getName();

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String ACCOUNT_KEY = "accountId";

    // request parameter keys
    private static final String IS_JOINED = "isJoined";
    private static final String IS_SIGNEDIN = "isSignedIn";
    private static final String IS_END_REQUESTED = "isEndRequested";
    private static final String VIDEO_FAILURE_REASON = "videoFailureReason";
    private static final String MANUAL_RETRY_COUNT = "manualRetryCount";
    private static final String AUTO_RETRY_COUNT = "autoRetryCount";

    // base path of the video metrics request
    private static final String VIDEO_METRICS_PATH = "/restws/api/engagement/";


    /**
     * Creates a new instance of this task, passing along the info we'll need to make the API request
     *
     * @param engagementInfo engagementInfo that corresponds to a video session.
     * @param accountId      encrypted account id.
     * @param isJoined is true when user is connected to a room, else false when disconnected from
     *                    the room.
     * @param isSignedIn true when user is logged into a vidyo connector, else false.
     * @param isEndRequested true when user clicks end room, else false.
     * @param videoFailureReason failure reason.
     * @param manualRetryCount number of conference retry have been made by user.
     * @param autoRetryCount number of conference retry have been auto triggered by connector.
     * @return a new instance of VideoMetricsResponderFragment
     */
    public static VideoMetricsResponderFragment newInstance(EngagementInfo engagementInfo,
                                                            String accountId,
                                                            boolean isJoined,
                                                            boolean isSignedIn,
                                                            boolean isEndRequested,
                                                            String videoFailureReason,
                                                            int manualRetryCount,
                                                            int autoRetryCount) {
        // Every value goes into the arguments bundle, so sendRequest reads them back after any
        // fragment recreation.
        VideoMetricsResponderFragment fragment = new VideoMetricsResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(ACCOUNT_KEY, accountId);
        args.putBoolean(IS_JOINED, isJoined);
        args.putBoolean(IS_SIGNEDIN, isSignedIn);
        args.putBoolean(IS_END_REQUESTED, isEndRequested);
        args.putString(VIDEO_FAILURE_REASON, videoFailureReason);
        args.putInt(MANUAL_RETRY_COUNT, manualRetryCount);
        args.putInt(AUTO_RETRY_COUNT, autoRetryCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleRestClientResult(final int resultCode, final String responseBody) {

        // Only 204 No Content counts as success. Any other code, including 200, goes to the shared
        // error handling.
        if(resultCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // Logged under the fragment-manager tag from getTag(), not LOG_TAG.
            LogUtil.i(getTag(), "Received video Metrics");
        } else {
            handleRestClientError(resultCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        // engagementInfo must be non-null here, because its encrypted engagement id forms part of
        // the path.
        EngagementInfo  engagementInfo = args.getParcelable(ENGAGEMENT_INFO);
        String encryptedAccountId = args.getString(ACCOUNT_KEY);

        // This request authenticates with fixed credentials from string resources, not the
        // member's account key and device token.
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        Bundle params = new Bundle();
        // Values are copied straight from the arguments. A missing key would come back as false or
        // 0 from the Bundle getters.
        params.putBoolean(IS_JOINED, args.getBoolean(IS_JOINED));
        params.putBoolean(IS_SIGNEDIN, args.getBoolean(IS_SIGNEDIN));
        params.putBoolean(IS_END_REQUESTED, args.getBoolean(IS_END_REQUESTED));
        params.putString(VIDEO_FAILURE_REASON, args.getString(VIDEO_FAILURE_REASON));
        params.putInt(MANUAL_RETRY_COUNT, args.getInt(MANUAL_RETRY_COUNT));
        params.putInt(AUTO_RETRY_COUNT, args.getInt(AUTO_RETRY_COUNT));
        //   /restws/api/engagement/{encryptedEngagementId}/account/{encryptedAccountId}/videoMetrics/consumerApp
        String path = VIDEO_METRICS_PATH +  engagementInfo.getEngagementId().getEncryptedId() +
                "/account/" + encryptedAccountId + "/videoMetrics/consumerApp";

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT, user, password, params);
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

}
