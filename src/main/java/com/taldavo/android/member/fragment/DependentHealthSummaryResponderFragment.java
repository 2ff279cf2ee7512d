/*
 * Fetches one dependent's health summary and passes the parsed result to the host activity.
 * newInstance stores the account key and the encrypted dependent id in the arguments. sendRequest
 * sends a GET that carries the dependent id as a parameter and the account key as the credential.
 * On a good response, handleRestClientResult maps the JSON with Gson; any other response goes to
 * the base class error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fetches the health summary of one of the member's dependents.
 */
public class DependentHealthSummaryResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = DependentHealthSummaryResponderFragment.class.getName();

    private static final String HEALTH_SUMMARY_PATH = "/restws/mem/entities/healthSummary";

    /**
     * Used only as an argument key. The account key is never sent as a parameter, only passed to
     * requestData as the credential.
     */
    private static final String ACCOUNT_KEY = "accountKey";
    /**
     * Both the argument key and the request parameter name.
     */
    private static final String DEPENDENT_ID = "dependentId";

    public interface OnDependentHealthSummaryUpdatedListener {
        void onDependentHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse);
    }

    /**
     * The account key comes from the caller rather than from MemberAppData. The device token still
     * comes from MemberAppData when the request is sent.
     */
    public static DependentHealthSummaryResponderFragment newInstance(final String accountKey, final String encryptedDependentId) {
        DependentHealthSummaryResponderFragment fragment = new DependentHealthSummaryResponderFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_KEY, accountKey);
        args.putString(DEPENDENT_ID, encryptedDependentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnDependentHealthSummaryUpdatedListener getListener() {
        return (OnDependentHealthSummaryUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // A 200 with a null body is treated as an error, the same as any other code, so the
        // listener only ever receives a parsed response.
        if (responseCode == 200 && responseBody != null) {
            getListener().onDependentHealthSummaryUpdated(new Gson().fromJson(responseBody, HealthSummaryResponse.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        Bundle params = new Bundle();
        // The same key names both the argument and the parameter, so the value is copied across
        // unchanged, as in dependentId=abc.
        params.putString(DEPENDENT_ID, args.getString(DEPENDENT_ID));
        // The credential pair mixes sources: the account key from the arguments and the device
        // token from the MemberAppData singleton.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), HEALTH_SUMMARY_PATH, RestClientService.GET,
                args.getString(ACCOUNT_KEY), MemberAppData.getInstance().getDeviceToken(), params);
    }
}
