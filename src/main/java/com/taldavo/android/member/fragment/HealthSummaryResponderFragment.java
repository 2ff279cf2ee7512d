/*
 * Fetches the member's health summary and delivers it to the hosting activity as a
 * HealthSummaryResponse parsed by Gson. The account key given to newInstance travels in the
 * fragment arguments and is used as the user for the GET. The device token comes from the
 * MemberAppData singleton. A non-200 answer, or a 200 without a body, goes to
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Retrieves the member's own health summary.
 */
public class HealthSummaryResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = HealthSummaryResponderFragment.class.getName();

    private static final String HEALTH_SUMMARY_PATH = "/restws/mem/entities/healthSummary";

    /**
     * Argument key for the account key passed to newInstance.
     */
    private static final String ACCOUNT_KEY = "accountKey";

    public interface OnHealthSummaryUpdatedListener {
        void onHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse);
    }

    public static HealthSummaryResponderFragment newInstance(final String accountKey) {
        HealthSummaryResponderFragment fragment = new HealthSummaryResponderFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_KEY, accountKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnHealthSummaryUpdatedListener getListener() {
        return (OnHealthSummaryUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            // A fresh Gson instance parses each response; JSON fields that are absent leave the
            // matching HealthSummaryResponse fields at their Java defaults.
            getListener().onHealthSummaryUpdated(new Gson().fromJson(responseBody, HealthSummaryResponse.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        // Only the device token is read from MemberAppData here; the user is the account key
        // stored in the arguments by newInstance.
        String password = MemberAppData.getInstance().getDeviceToken();
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), HEALTH_SUMMARY_PATH,
                RestClientService.GET, getArguments().getString(ACCOUNT_KEY), password, null);
    }
}
