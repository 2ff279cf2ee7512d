/*
 * Loads a single appointment for the engagement id given to newInstance and reports it, or a
 * failure, to the hosting activity. The id is kept in the fragment arguments and appended to the
 * appointment path when sendRequest builds a GET. handleRestClientResult parses a 200 body
 * straight into an Appointment, and every other outcome calls onAppointmentError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fetches one appointment by its encrypted engagement id.
 */
public class AppointmentResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = AppointmentResponderFragment.class.getName();

    private static final String APPOINTMENT_PATH = "/restws/api/appointment/";

    /**
     * Argument key under which newInstance keeps the encrypted engagement id for sendRequest.
     */
    private static final String ENGAGEMENT_ID = "encryptedEngagementId";

    public interface OnAppointmentUpdatedListener {
        void onAppointmentUpdated(Appointment appointment);
        void onAppointmentError();
    }

    public static AppointmentResponderFragment newInstance(final String encryptedEngagementId) {
        AppointmentResponderFragment fragment = new AppointmentResponderFragment();
        Bundle args = new Bundle();
        args.putString(ENGAGEMENT_ID, encryptedEngagementId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnAppointmentUpdatedListener getListener() {
        return (OnAppointmentUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // A 204, or a 200 with a null body, both end in onAppointmentError rather than in the
        // inherited error handler.
        if (responseCode == 200 && responseBody != null) {
            getListener().onAppointmentUpdated(new Gson().fromJson(responseBody, Appointment.class));
        } else {
            getListener().onAppointmentError();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String userName = memberAppData.getAccountKey();
        // Without an account key no request is made, and no listener method is called.
        if (userName != null) {
            // For an id abc the path is /restws/api/appointment/abc. The id is appended as stored.
            String path = APPOINTMENT_PATH + getArguments().getString(ENGAGEMENT_ID);
            // The account key is passed in the user name position, and this GET sends no
            // parameters.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET, userName,
                    memberAppData.getDeviceToken(), null);
        }
    }
}
