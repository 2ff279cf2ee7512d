package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Updates the member's legal residence (country and state).
 */
public class UpdateLegalResidenceResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = UpdateLegalResidenceResponderFragment.class.getName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String LEGAL_RESIDENCE_PATH = "/legalResidence";

    // argument keys, and the request field names
    private static final String COUNTRY = "country";
    private static final String STATE = "state";

    public interface OnLocationUpdatedListener {
        void onLocationUpdated(String countryCode, String stateCode);
    }

    public static UpdateLegalResidenceResponderFragment newInstance(final String countryCode, final String stateCode) {
        UpdateLegalResidenceResponderFragment fragment = new UpdateLegalResidenceResponderFragment();
        Bundle args = new Bundle();
        args.putString(COUNTRY, countryCode);
        args.putString(STATE, stateCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnLocationUpdatedListener getListener() {
        return (OnLocationUpdatedListener) getActivity();
    }

    /**
     * On success the listener gets the codes sent; on failure it gets nulls, so the caller's flow
     * goes on.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 || responseCode == 204) {
            getListener().onLocationUpdated(getArguments().getString(COUNTRY), getArguments().getString(STATE));
        } else {
            getListener().onLocationUpdated(null, null);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + LEGAL_RESIDENCE_PATH;
        // The arguments are the request fields. 3 = PUT
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.PUT, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), getArguments());
    }
}
