/*
 * Lists the signed-in member's dependents and hands the Gson-parsed Dependents to the hosting
 * activity. newInstance takes no arguments. sendRequest builds the path from the member's
 * encrypted id in the MemberAppData singleton and sends a GET with the account key and device
 * token stored there. handleRestClientResult passes a 200 with a body to the listener and
 * everything else to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Retrieves the member and the member's existing dependents.
 */
public class MemberDependentResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = MemberDependentResponderFragment.class.getName();

    /**
     * Prefix and suffix placed around the member's encrypted id.
     */
    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String DEPENDENTS_PATH = "/dependents";

    public interface OnExistingDependentListener {
        void onExistingDependentsRetrieved(Dependents dependents);
    }

    public static MemberDependentResponderFragment newInstance() {
        return new MemberDependentResponderFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnExistingDependentListener getListener() {
        return (OnExistingDependentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // A 200 without a body is treated as an error, not as an empty list.
        if (responseCode == 200 && responseBody != null) {
            getListener().onExistingDependentsRetrieved(new Gson().fromJson(responseBody, Dependents.class));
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
            // For encrypted member id M the path is /restws/api/member/M/dependents; member info
            // must already be loaded in MemberAppData.
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + DEPENDENTS_PATH;
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                    RestClientService.GET, user, memberAppData.getDeviceToken(), null);
        }
    }
}
