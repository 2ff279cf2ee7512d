/*
 * Searches pharmacies for the signed-in member and gives the resulting list to the hosting
 * activity. newInstance stores the zip code, search text and ignoreFormulary flag in the
 * arguments. sendRequest sends them unchanged, with the account key and device token from
 * MemberAppData. handleRestClientResult unwraps the pharmacies array from the JSON object the
 * server returns.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.List;

/**
 * Searches the pharmacies near a zip code, optionally by name. Mail-order pharmacies are found
 * wherever the member lives.
 */
public class PharmaciesResponderFragment extends RestClientResponderFragment {

    private static final String PHARMACIES_PATH = "/restws/mem/entities/pharmacies";

    /**
     * These keys are also the query parameter names, since the whole argument bundle is sent.
     */
    private static final String ZIP_CODE = "zipCode";
    private static final String SEARCH_TEXT = "searchText";
    private static final String IGNORE_FORMULARY = "ignoreFormulary";

    public interface OnPharmaciesRetrievedListener {
        void onPharmaciesRetrieved(List<Pharmacy> pharmacies);
    }

    /**
     * Matches the top-level JSON object of the response; Gson fills pharmacies from the field of
     * that name and leaves it null if the field is missing.
     */
    private static class PharmaciesWrapper {
        private List<Pharmacy> pharmacies;
    }

    public static PharmaciesResponderFragment newInstance(final String zipCode, final String searchText,
                                                          final boolean ignoreFormulary) {
        PharmaciesResponderFragment fragment = new PharmaciesResponderFragment();
        Bundle args = new Bundle();
        args.putString(ZIP_CODE, zipCode);
        args.putString(SEARCH_TEXT, searchText);
        args.putBoolean(IGNORE_FORMULARY, ignoreFormulary);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This class has no onActivityCreated check, so a host without the listener interface fails
     * only when a result arrives.
     */
    public OnPharmaciesRetrievedListener getListener() {
        return (OnPharmaciesRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            // The listener can receive null when the response has no pharmacies field.
            getListener().onPharmaciesRetrieved(new Gson().fromJson(responseBody, PharmaciesWrapper.class).pharmacies);
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        // the arguments go as the query
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), PHARMACIES_PATH, RestClientService.GET,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), getArguments());
    }
}
