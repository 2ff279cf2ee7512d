/*
 * Sends one Vitals record for the member or a dependent and tells the host activity when the
 * server accepts it. The record and the dependent pass through the argument bundle from
 * newInstance to sendRequest. sendRequest sends the record by PUT_JSON, adding the dependent's
 * encoded id as the dependentId query when a dependent is given. The host must implement
 * OnMemberVitalsUpdatedListener; it hears only of success, since other codes go to
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Updates the vitals of the member, or of a dependent. The vitals go as JSON; the dependent id
 * goes in the query.
 */
public class UpdateMemberVitalsResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = UpdateMemberVitalsResponderFragment.class.getName();

    private static final String VITALS_PATH = "/restws/mem/entities/healthSummary/vitals";

    /**
     * DEPENDENT and VITALS are bundle keys only; DEPENDENT_ID is the query parameter name.
     */
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String VITALS = "vitals";

    public interface OnMemberVitalsUpdatedListener {
        void onMemberVitalsUpdated();
    }

    public static UpdateMemberVitalsResponderFragment newInstance(final Dependent dependent, final Vitals vitals) {
        UpdateMemberVitalsResponderFragment fragment = new UpdateMemberVitalsResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putParcelable(VITALS, vitals);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnMemberVitalsUpdatedListener getListener() {
        return (OnMemberVitalsUpdatedListener) getActivity();
    }

    /**
     * A 204 is the one success code; the body is not read.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 204) {
            getListener().onMemberVitalsUpdated();
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        // The Vitals object itself is the request body, with no wrapping map such as the health
        // history update builds.
        Vitals vitals = args.getParcelable(VITALS);
        String path = VITALS_PATH;
        // A null dependent, as stored by newInstance, leaves the path without a query and so
        // updates the member.
        if (dependent != null) {
            path += "?" + DEPENDENT_ID + "=" + Uri.encode(dependent.getId().getEncryptedId());
        }
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.PUT_JSON, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), vitals);
    }
}
