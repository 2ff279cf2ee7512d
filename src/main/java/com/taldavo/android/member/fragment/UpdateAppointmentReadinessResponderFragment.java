/*
 * Reports whether the member's technical check passed for an engagement by sending a PUT to the
 * member's appointmentReadiness path. newInstance stores the flag and the encrypted engagement id
 * as arguments. sendRequest combines them with the signed-in member's id and credentials.
 * handleRestClientResult parses a 200 body into the updated AppointmentReadiness for the host
 * activity's OnUpdateAppointmentReadinessListener. Any other outcome goes to the listener's error
 * callback instead of the inherited error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.AppointmentReadiness;
import com.taldavo.android.member.entities.wrapper.AppointmentReadinessWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Handles the Web request/response to update the member's appointment readiness.
 * <p>Activities and fragments implementing this fragment must implement {@link OnUpdateAppointmentReadinessListener}</p>
 */
public class UpdateAppointmentReadinessResponderFragment extends RestClientResponderFragment {

    private static final String LOG_TAG = UpdateAppointmentReadinessResponderFragment.class.getName();

    /**
     * The member id goes between these two pieces, so id m1 gives
     * /restws/api/member/m1/appointmentReadiness.
     */
    private static final String UPDATE_APPOINTMENT_READINESS_PATH = "/restws/api/member/";
    private static final String APPOINTMENT_READINESS = "/appointmentReadiness";

    public static final String UPDATE_APPOINTMENT_READINESS_RESPONDER_TAG = "UpdateAppointmentReadinessResponder";

    /**
     * Used both as argument keys and as request parameter names, so the values pass through
     * unchanged.
     */
    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String TECH_CHECK_PASSED = "techCheckPassed";


    /**
     * Builds a new fragment instance.
     *
     * @return the new fragment instance
     */
    public static UpdateAppointmentReadinessResponderFragment newInstance(final boolean techCheckPassed,
                                                                          final String encryptedEngagementId) {
        final UpdateAppointmentReadinessResponderFragment fragment = new UpdateAppointmentReadinessResponderFragment();

        final Bundle bundle = new Bundle();
        bundle.putBoolean(TECH_CHECK_PASSED, techCheckPassed);
        bundle.putString(ENGAGEMENT_ID, encryptedEngagementId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast inside getListener fails here if the activity does not implement the listener.
        getListener();
    }

    @Override
    public void handleRestClientResult(final int responseCode, final String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            final Gson gson = new Gson();
            final AppointmentReadinessWrapper appointmentReadinessWrapper =
                    gson.fromJson(responseBody, AppointmentReadinessWrapper.class);
            // The listener receives the AppointmentReadiness inside the wrapper, not the wrapper
            // itself.
            getListener().onUpdateAppointmentReadinessResponse(appointmentReadinessWrapper.getAppointmentReadiness());

        } else {
            // Every failure, whatever its status, becomes the same reasonless callback, and a 200
            // without a body counts as one.
            LogUtil.i(LOG_TAG, "HTTP Error on appointment readiness updates");
            getListener().onUpdateAppointmentReadinessError();
        }
    }

    @Override
    public void sendRequest() {
        final MemberAppData appData = MemberAppData.getInstance();
        final String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        final String username = appData.getAccountKey();
        // Without an account key no request is sent, so neither listener callback fires.
        if(username == null){
            return;
        }
        final String password = appData.getDeviceToken();

        final Bundle arguments = getArguments();

        // Member info must already be loaded, because its id is used to build the path.
        final String encryptedMemberId = appData.getMemberInfo().getId().getEncryptedId();

        final String urlPath = UPDATE_APPOINTMENT_READINESS_PATH + encryptedMemberId + APPOINTMENT_READINESS;

        final Bundle bundle = new Bundle();

        // techCheckPassed is sent only when it is present in the arguments, which newInstance
        // always ensures.
        if(arguments != null && arguments.containsKey(TECH_CHECK_PASSED)){
            final boolean techReady = arguments.getBoolean(TECH_CHECK_PASSED);
            bundle.putBoolean(TECH_CHECK_PASSED, techReady);
        }

        // The engagement id is forwarded as given, including null if newInstance received null.
        final String encryptedEngagementId = arguments.getString(ENGAGEMENT_ID);

        bundle.putString(ENGAGEMENT_ID, encryptedEngagementId);

        requestData(baseUrl, urlPath, RestClientService.PUT, username, password, bundle);
    }

    /**
     * Obtains the activity's implementation of the callback listener.
     *
     * @return The specific class listener
     */
    public OnUpdateAppointmentReadinessListener getListener() {
        return (OnUpdateAppointmentReadinessListener) getActivity();
    }

    /**
     * Defines a custom event listener to be implemented by activities using this class.
     *
     */
    public interface OnUpdateAppointmentReadinessListener {
        void onUpdateAppointmentReadinessResponse(AppointmentReadiness appointmentReadiness);
        void onUpdateAppointmentReadinessError();
    }
}
