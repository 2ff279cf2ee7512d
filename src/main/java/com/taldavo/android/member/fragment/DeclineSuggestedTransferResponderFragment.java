package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Sends a PUT declining the suggested transfer for an engagement, optionally asking the server not
 * to suggest it again. The host is notified whatever the outcome.
 */
public class DeclineSuggestedTransferResponderFragment extends
        RestClientResponderFragment {

    public static final String TAG = DeclineSuggestedTransferResponderFragment.class.getSimpleName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String DECLINE_TRANSFER_END_PATH = "/declineSuggestedTransfer/";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * This is both the argument key and the request body field name, so renaming it changes what
     * the server receives.
     */
    private static final String STOP_ASKING = "dontSuggestTransferAgain";

    public interface DeclineSuggestedTransferListener {
        void onDeclineSuggestedTransferResponded();
    }

    public static DeclineSuggestedTransferResponderFragment newInstance(final EngagementInfo engagementInfo, boolean dontSuggestTranferAgain) {

        // the component instance to return
        DeclineSuggestedTransferResponderFragment fragment = new DeclineSuggestedTransferResponderFragment();

        // set the arguments
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putBoolean(STOP_ASKING, dontSuggestTranferAgain);

        fragment.setArguments(args);

        // return it
        return fragment;

    }

    /**
     * Every response code, including errors, produces the same callback. No error handling or
     * retry happens here.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // not much we can do if we don't get a 200 back; just move on

        LogUtil.d(TAG, "Decline suggested transfer request returned with result code "+responseCode);

        // notify the listener
        getListener().onDeclineSuggestedTransferResponded();

    }

    // this helper method will actually send and construct the REST web service request to
    // decline the suggested transfer
    public void sendRequest() {

        // cache a reference to the member data
        MemberAppData memberAppData = MemberAppData.getInstance();

        // get the engagement info
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        // check for authentication credentials
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        // For example, encrypted id "abc" gives
        // "/restws/mem/entities/vidyoEngagement/abc/declineSuggestedTransfer/". The engagement
        // argument must be non-null.
        String declineTransferEndpoint = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + DECLINE_TRANSFER_END_PATH;

        Bundle args = getArguments();
        Bundle requestBodyArgs = new Bundle();
        // Reads false if the argument is absent.
        requestBodyArgs.putBoolean(STOP_ASKING,(boolean)args.getBoolean(STOP_ASKING));

        // construct the request (3 = PUT)
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), declineTransferEndpoint,
                        RestClientService.PUT, user, password, requestBodyArgs);
    }

    @Override
    public boolean showProgressDialog() {
        // The decline runs in the background without a progress dialog.
        return false;
    }

    // returns the host Activity as the DeclineSuggestedTransferListener,
    // or null if it does not implement that interface
    public DeclineSuggestedTransferListener getListener() {
        // the object to return
        DeclineSuggestedTransferListener listener = null;

        // determine which classes implement the required callbacks
        if (getActivity() instanceof DeclineSuggestedTransferListener) {
            // The cast happens only after the instanceof check. A host without this interface gets
            // null here instead of an exception.
            listener = (DeclineSuggestedTransferListener)getActivity();
        }

        // return the object
        return listener;
    }
}
