/*
 * Loads the appointment list of the member held by MemberAppData and hands it to the hosting
 * activity. sendRequest builds the member's appointments path from the member's encrypted id and
 * sends a GET, but only when an account key is present. handleRestClientResult parses a 200 body
 * into Appointments, and the activity is cast to the listener when the activity is created.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointments.Appointments;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fetches the signed-in member's appointments.
 */
public class AppointmentsResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = AppointmentsResponderFragment.class.getName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    /**
     * Together with MEMBER_PATH this gives, for example, /restws/api/member/<encrypted
     * id>/appointments.
     */
    private static final String APPOINTMENTS_PATH = "/appointments";

    public interface OnAppointmentsUpdatedListener {
        void onAppointmentsUpdated(Appointments appointments);
    }

    /**
     * Takes no arguments. The member id is read from MemberAppData when the request is sent, not
     * when the fragment is created.
     */
    public static AppointmentsResponderFragment newInstance() {
        return new AppointmentsResponderFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnAppointmentsUpdatedListener getListener() {
        return (OnAppointmentsUpdatedListener) getActivity();
    }

    /**
     * The listener has no error method, so anything but a 200 with a body goes to the standard
     * error handling.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            getListener().onAppointmentsUpdated(new Gson().fromJson(responseBody, Appointments.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String userName = memberAppData.getAccountKey();
        // With no account key the method returns without a request, so neither the listener nor
        // the error handler runs.
        if (userName != null) {
            // getMemberInfo is read only inside the check, so it must be non-null whenever an
            // account key is set.
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + APPOINTMENTS_PATH;
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET, userName,
                    memberAppData.getDeviceToken(), null);
        }
    }
}
