/*
 * Builds a headless responder that either fetches the member's pending request to share dependents
 * or answers it, depending on its arguments. The base class calls sendRequest once the fragment is
 * attached and calls handleRestClientResult once it is resumed. This class turns that result into
 * a call on the activity, which must implement OnShareDependentListener. The fetch parses a 200
 * body into UnsharedDependents. A 204 ends the fetch quietly and reports that an answer is done.
 * Any other result goes to the base error dialog.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fetches the pending request of another member (the requestor) to share the member's dependents,
 * or answers such a request with a grant or a denial.
 */
public class ShareDependentResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = ShareDependentResponderFragment.class.getName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String UNSHARED_DEPENDENTS_PATH = "/dependents/unshared";
    private static final String SHARE_DEPENDENTS_PATH = "/dependents/share";

    /**
     * Answer instances never set this key, so Bundle.getBoolean returns false for them and they
     * take the PUT branch.
     */
    private static final String FETCH_UNSHARED = "fetchUnshared";
    // argument keys, and the request field names of the answer
    private static final String NOTIFICATION_ID = "notificationId";
    private static final String GRANT = "grant";

    public interface OnShareDependentListener {
        void onUnsharedDependentsReceived(String requestorId, String requestorName, String requestorGender,
                                          Dependents dependents, String notificationId);
        void onShareDependentsGrantOrDeny();
    }

    /**
     * The body of the unshared dependents request.
     */
    private static class UnsharedDependents {
        /**
         * Gson fills these fields by name, so each name must match a key of the server's JSON.
         */
        String requestorId;
        String requestorName;
        String requestorGender;
        Dependents dependents;
        String notificationId;
    }

    public static ShareDependentResponderFragment newInstance(final boolean fetchUnshared) {
        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        args.putBoolean(FETCH_UNSHARED, fetchUnshared);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Answers the share request of the given notification.
     */
    public static ShareDependentResponderFragment newInstance(final String notificationId, final boolean grant) {
        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        // These two entries are also sent as the PUT request fields, so the keys double as field
        // names.
        args.putString(NOTIFICATION_ID, notificationId);
        args.putBoolean(GRANT, grant);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnShareDependentListener getListener() {
        // Throws ClassCastException when the activity does not implement the listener, and returns
        // null before the fragment is attached.
        return (OnShareDependentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        boolean fetchUnshared = getArguments().getBoolean(FETCH_UNSHARED);
        // A fetch answered with 200 but no body falls through to the error dialog. An answer
        // succeeds only on 204, and any other code, 200 included, also reaches
        // handleRestClientError.
        if (fetchUnshared && responseCode == 200 && responseBody != null) {
            UnsharedDependents unshared = new Gson().fromJson(responseBody, UnsharedDependents.class);
            getListener().onUnsharedDependentsReceived(unshared.requestorId, unshared.requestorName,
                    unshared.requestorGender, unshared.dependents, unshared.notificationId);
        } else if (responseCode == 204) {
            // A 204 to the fetch means that no request is pending.
            if (!fetchUnshared) {
                getListener().onShareDependentsGrantOrDeny();
            }
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        // Without an account key nothing is sent and no spinner shows. The base class already
        // counts the request as sent, so the listener is never called.
        if (user != null) {
            String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId();
            String password = memberAppData.getDeviceToken();
            if (getArguments().getBoolean(FETCH_UNSHARED)) {
                // The GET carries no params; the member path plus the suffix selects the data.
                requestData(baseUrl, path + UNSHARED_DEPENDENTS_PATH, RestClientService.GET, user, password, null);
            } else {
                // The arguments are the request fields. 3 = PUT
                requestData(baseUrl, path + SHARE_DEPENDENTS_PATH, RestClientService.PUT, user, password, getArguments());
            }
        }
    }
}
