/*
 * Sends a PUT that cancels an engagement ahead of a transfer and sorts the answer into three
 * outcomes for the hosting activity: success, provider unavailable with details, or failure with
 * its status code. The engagement travels in the fragment arguments as a Parcelable. sendRequest
 * reads it back to build the path from the engagement id and to send the transfer-to provider's
 * encrypted id and the quick-transfer flag as parameters. The activity is cast to the listener
 * when it is created, so a wrong host fails then rather than at the result.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.CancelBeforeTransferResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Cancels the current engagement so that the member can be transferred to the provider set as
 * its transfer-to provider.
 */
public class CancelBeforeTransferResponderFragment extends RestClientResponderFragment {

    public static final String TAG = CancelBeforeTransferResponderFragment.class.getSimpleName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String CANCEL_BEFORE_TRANSFER_PATH = "/cancelBeforeTransfer";

    /**
     * ENGAGEMENT_INFO is the argument key. The two keys after it are the names of the PUT
     * parameters.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String TRANSFER_TO_PROVIDER_ID = "transferToProviderId";
    private static final String QUICK_TRANSFER = "quickTransfer";

    public interface CancelBeforeTransferListener {
        void onTransferSuccess();
        void onProviderUnavailable(CancelBeforeTransferResponse response);
        void onTransferFailed(int code);
    }

    /**
     * The engagement must carry its transfer-to provider and quick transfer flag.
     */
    public static CancelBeforeTransferResponderFragment newInstance(final EngagementInfo engagementInfo) {
        CancelBeforeTransferResponderFragment fragment = new CancelBeforeTransferResponderFragment();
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

    public CancelBeforeTransferListener getListener() {
        return (CancelBeforeTransferListener) getActivity();
    }

    /**
     * A 409 or 410 with a body means the chosen provider is no longer available; the body tells
     * whether another one is.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Both 200 and 204 count as success, and the body is not read, so an empty 204 works.
        if (responseCode == 200 || responseCode == 204) {
            getListener().onTransferSuccess();
        } else if ((responseCode == 409 || responseCode == 410) && responseBody != null) {
            // Parsed only from a 409 or 410 body. A 409 or 410 without a body falls through to
            // onTransferFailed.
            getListener().onProviderUnavailable(new Gson().fromJson(responseBody, CancelBeforeTransferResponse.class));
        } else {
            // Every other code is handed to the listener as is, for example a 500, or a 201, which
            // is not treated as success here.
            getListener().onTransferFailed(responseCode);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        Bundle params = new Bundle();
        // getTransferToProvider must be set on the engagement, or this throws a
        // NullPointerException before any request is made.
        params.putString(TRANSFER_TO_PROVIDER_ID, engagementInfo.getTransferToProvider().getId().getEncryptedId());
        params.putBoolean(QUICK_TRANSFER, engagementInfo.isQuickTransfer());

        // Gives, for example, /restws/mem/entities/vidyoEngagement/<engagement
        // id>/cancelBeforeTransfer.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CANCEL_BEFORE_TRANSFER_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
