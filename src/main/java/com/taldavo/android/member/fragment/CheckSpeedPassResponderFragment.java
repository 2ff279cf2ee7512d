package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Checks whether a visit with a provider, or with an on demand specialty, can reuse the intake of
 * a recent visit (speed pass).
 */
public class CheckSpeedPassResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CheckSpeedPassResponderFragment.class.getName();

    private static final String SPEED_PASS_ELIGIBILITY_PATH = "/restws/mem/entities/vidyoEngagement/speedPassEligibility";

    private static final String IS_PROVIDER_ID = "isProviderId";
    private static final String ENCRYPTED_ID = "encryptedId";
    private static final String PROVIDER_ID = "providerId";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";

    public interface OnCheckSpeedPassListener {
        void onSpeedPassEligibilityResponse(SpeedPass speedPass);
    }

    /**
     * @param isProviderId true if encryptedId is a provider id, false if it is an on demand
     *                     specialty id
     */
    public static CheckSpeedPassResponderFragment newInstance(final boolean isProviderId, final String encryptedId) {
        CheckSpeedPassResponderFragment fragment = new CheckSpeedPassResponderFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_PROVIDER_ID, isProviderId);
        args.putString(ENCRYPTED_ID, encryptedId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnCheckSpeedPassListener getListener() {
        return (OnCheckSpeedPassListener) getActivity();
    }

    /**
     * Any failure counts as not eligible, so the caller goes on with the normal visit flow.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        SpeedPass speedPass = new SpeedPass();
        if (responseCode == 200 && responseBody != null) {
            speedPass = new Gson().fromJson(responseBody, SpeedPass.class);
        }
        getListener().onSpeedPassEligibilityResponse(speedPass);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Bundle params = new Bundle();
        params.putString(args.getBoolean(IS_PROVIDER_ID) ? PROVIDER_ID : ONDEMAND_SPECIALTY_ID, args.getString(ENCRYPTED_ID));
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), SPEED_PASS_ELIGIBILITY_PATH, RestClientService.GET,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
