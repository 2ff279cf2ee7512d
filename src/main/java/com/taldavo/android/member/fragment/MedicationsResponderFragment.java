/*
 * Runs a medication name search for the signed-in member and hands the Gson-parsed Medications
 * result to the hosting activity. newInstance keeps the search text in the arguments. sendRequest
 * copies it into a searchText parameter and sends it with the account key and device token from
 * MemberAppData. handleRestClientResult passes a 200 with a body to the listener and the rest to
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Searches the medications whose names match the given text.
 */
public class MedicationsResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = MedicationsResponderFragment.class.getName();

    private static final String MEDICATIONS_PATH = "/restws/mem/entities/medications";

    /**
     * The same key names the argument and the request parameter, so the text reaches the request
     * under searchText as given.
     */
    private static final String SEARCH_TEXT = "searchText";

    public interface OnMedicationsRetrievedListener {
        void onMedicationsRetrieved(Medications medications);
    }

    public static MedicationsResponderFragment newInstance(final String searchText) {
        MedicationsResponderFragment fragment = new MedicationsResponderFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_TEXT, searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    /**
     * Returns null while the fragment is detached, as getActivity() does; otherwise the cast
     * throws if the activity lacks the interface.
     */
    public OnMedicationsRetrievedListener getListener() {
        return (OnMedicationsRetrievedListener) getActivity();
    }

    /**
     * A 200 whose medications hold no items (null) means nothing was found.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            getListener().onMedicationsRetrieved(new Gson().fromJson(responseBody, Medications.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle params = new Bundle();
        // The new params bundle holds only the search text, not the rest of the arguments.
        params.putString(SEARCH_TEXT, getArguments().getString(SEARCH_TEXT));
        // GET with the account key and device token passed as the user and password arguments of
        // requestData.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), MEDICATIONS_PATH,
                RestClientService.GET, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
