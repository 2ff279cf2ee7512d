/*
 * Posts an appointment request for the signed-in member and reports back to the hosting activity.
 * newInstance turns the practice, provider, optional dependent, phone, time, reminder and
 * byProvider flag into the fragment's arguments. sendRequest later posts that whole arguments
 * bundle as the request fields, using the account key and device token from MemberAppData. Only a
 * 201 answer reaches the listener; any other code goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * Requests an appointment with a provider of a practice at the chosen time, for the member or a
 * dependent.
 */
public class RequestAppointmentResponderFragment extends RestClientResponderFragment {

    public static final String TAG = RequestAppointmentResponderFragment.class.getSimpleName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String APPOINTMENT_REQUEST_PATH = "/appointmentRequest";

    // argument keys, and the request field names
    private static final String PRACTICE_ID = "practiceId";
    private static final String PROVIDER_ID = "providerId";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String MINUTES_BEFORE_REMINDER = "minutesBeforeReminder";
    private static final String BY_PROVIDER = "byProvider";

    public interface OnRequestAppointmentListener {
        void onAppointmentRequestComplete();
    }

    /**
     * The dependent is null when the appointment is for the member. The date is sent in ISO form
     * in its own time zone.
     */
    public static RequestAppointmentResponderFragment newInstance(final Practice practice, final Provider provider,
                                                                  final Dependent dependent, final String phoneNumber,
                                                                  final Calendar appointmentDate,
                                                                  final int minutesBeforeReminder,
                                                                  final boolean byProvider) {
        RequestAppointmentResponderFragment fragment = new RequestAppointmentResponderFragment();
        Bundle args = new Bundle();
        // Every id is stored as its encrypted form, since that is what the request sends.
        args.putString(PRACTICE_ID, practice.getId().getEncryptedId());
        args.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        // For the member's own appointment no dependentId key is written, so the field is left out
        // of the request rather than sent empty.
        if (dependent != null) {
            args.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        args.putString(PHONE_NUMBER, phoneNumber);
        args.putString(APPOINTMENT_DATE, Utils.formatISODateTime(appointmentDate.getTime(), appointmentDate.getTimeZone()));
        args.putInt(MINUTES_BEFORE_REMINDER, minutesBeforeReminder);
        args.putBoolean(BY_PROVIDER, byProvider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnRequestAppointmentListener getListener() {
        return (OnRequestAppointmentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only 201 counts as success, so a plain 200 goes to the error handler.
        if (responseCode == 201) {
            getListener().onAppointmentRequestComplete();
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        // With no account key no request is made, and neither the listener nor the error handler
        // runs.
        if (user != null) {
            // The path needs member info already stored in MemberAppData, as
            // GetAccountInfoResponderFragment does. For a member id "abc" it becomes
            // "/restws/api/member/abc/appointmentRequest".
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + APPOINTMENT_REQUEST_PATH;
            // The arguments are the request fields.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                    RestClientService.POST, user, memberAppData.getDeviceToken(), getArguments());
        }
    }
}
