/*
 * Posts a cancel for a pending matchmaker request, either the member's own or a dependent's, and
 * reports the outcome to the hosting activity. newInstance keeps the dependent, which may be null,
 * and a finish flag in the arguments. sendRequest turns the dependent into a dependentId
 * parameter. On a 204, handleRestClientResult passes the flag unchanged to
 * onMatchmakerRequestCanceled.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Cancels the member's (or the dependent's) pending matchmaker request.
 */
public class MatchmakerCancelRequestResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = MatchmakerCancelRequestResponderFragment.class.getName();

    private static final String MATCHMAKER_CANCEL_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/cancelRequest";

    /**
     * DEPENDENT and FINISH_AFTER_CANCEL are argument keys, while DEPENDENT_ID names the request
     * parameter.
     */
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String FINISH_AFTER_CANCEL = "finishAfterCancel";

    public interface OnMatchmakerCancelRequestListener {
        void onMatchmakerRequestCanceled(boolean bFinishAfterCancel);
    }

    public static MatchmakerCancelRequestResponderFragment newInstance(final Dependent dependent,
                                                                       final boolean finishAfterCancel) {
        MatchmakerCancelRequestResponderFragment fragment = new MatchmakerCancelRequestResponderFragment();
        Bundle args = new Bundle();
        // A null dependent is allowed here; the Bundle simply holds a null entry.
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(FINISH_AFTER_CANCEL, finishAfterCancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnMatchmakerCancelRequestListener getListener() {
        return (OnMatchmakerCancelRequestListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only 204 counts as success and its body is ignored; every other code, 200 included, goes
        // to handleRestClientError.
        if (responseCode == 204) {
            // The flag is the one given to newInstance; nothing in the server response affects it.
            getListener().onMatchmakerRequestCanceled(getArguments().getBoolean(FINISH_AFTER_CANCEL));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        // Without an account key nothing is sent and the listener is not called.
        if (user != null) {
            Dependent dependent = getArguments().getParcelable(DEPENDENT);
            Bundle params = new Bundle();
            // Without a dependent the request is the member's own.
            if (dependent != null) {
                params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
            }
            // POST to a fixed path with the account key and device token; for the member's own
            // request the params bundle is empty.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), MATCHMAKER_CANCEL_REQUEST_PATH,
                    RestClientService.POST, user, memberAppData.getDeviceToken(), params);
        }
    }
}
