package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Asks once for the status of an engagement. The waiting room and the video console poll by adding
 * a new instance on each tick of their own timer.
 */
public class EngagementStatusResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = EngagementStatusResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String STATUS_PATH = "/status";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Both the argument key and the request parameter name.
     */
    private static final String CHAT_ORDINAL = "chatOrdinal";

    public interface OnEngagementStatusListener {
        void onEngagementStatus(EngagementStatus status);
    }

    /**
     * @param chatOrdinal the ordinal of the last chat item received, or null for none
     */
    public static EngagementStatusResponderFragment newInstance(final EngagementInfo engagementInfo, final Long chatOrdinal) {
        EngagementStatusResponderFragment fragment = new EngagementStatusResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putSerializable(CHAT_ORDINAL, chatOrdinal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnEngagementStatusListener getListener() {
        return (OnEngagementStatusListener) getActivity();
    }

    /**
     * The waiting room hears of the visit while stopped too, so it can tell a member who left the app.
     */
    @Override
    protected boolean canDeliverResult() {
        return super.canDeliverResult() || getActivity() instanceof WaitingRoomActivity;
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    /**
     * A failed request is reported as a status that is not successful.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        EngagementStatus status = new EngagementStatus();
        if (responseCode == 200 && responseBody != null) {
            status = new Gson().fromJson(responseBody, EngagementStatus.class);
        }
        getListener().onEngagementStatus(status);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);

        Bundle params = new Bundle();
        params.putSerializable(CHAT_ORDINAL, args.getSerializable(CHAT_ORDINAL));

        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + STATUS_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
