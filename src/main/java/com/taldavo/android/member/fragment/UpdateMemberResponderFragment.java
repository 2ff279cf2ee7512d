package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * The API responder fragment that Updates the member's information.
 */
public class UpdateMemberResponderFragment extends RestClientResponderFragment {

    private static final String LOG_TAG = UpdateMemberResponderFragment.class.getName();
    // path to have our Member details sent to
    private static final String UPDATE_MEMBER_PATH = "/restws/api/member/";
    // tag to use when finding this fragment in the fragment manager
    public static final String UPDATE_MEMBER_RESPONDER_TAG = "UpdateMemberResponder";

    // request parameter keys
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String APPOINTMENT_REMINDER_TEXTS_ENABLED = "appointmentReminderTextsEnabled";

    /**
     * Defines listener methods that an activity hosting this fragment should implement.
     */
    public interface onUpdateMemberListener {

        /**
         * Callback method indicating a successful Update Member reply was received
         */
        void onUpdateMemberResponse();

        /**
         * Callback method that this is invoked when an error occurs with an Update Member reply
         */
        void onUpdateMemberResponseError();
    }

    // flag to indicate if appointment text reminders are enabled
    boolean sendAppointmentTextReminders = false;

    // phone number sent with the request.
    String phoneNumber = null;

    /**
     * Android recreates fragments through this public no-argument constructor, so all request
     * input travels in the arguments bundle instead.
     */
    public UpdateMemberResponderFragment() {
    }

    /**
     * Creates a new instance of this task, passing along the info we'll need to make the API request
     *
     * @param phoneNumbe         phone number in the member record
     * @param sendTextReminders indicates if text message reminders for appointments should be on
     * @return a new instance of UpdateMemberResponderFragment
     */
    public static UpdateMemberResponderFragment newInstance(String phoneNumbe, boolean sendTextReminders) {
        // The values go into the arguments bundle so they survive the fragment being destroyed and
        // recreated.
        UpdateMemberResponderFragment fragment = new UpdateMemberResponderFragment();
        Bundle args = new Bundle();

        // phone number passed in by the user.
        args.putString(PHONE_NUMBER, phoneNumbe);
        // determine if reminder should be on
        args.putBoolean(APPOINTMENT_REMINDER_TEXTS_ENABLED, sendTextReminders);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The result is discarded. The call only performs the cast, so a host activity that does
        // not implement onUpdateMemberListener fails here with a ClassCastException, not later
        // when the reply arrives.
        getListener();
    }

    /**
     * Casts hosting activity as a onUpdateMemberListener.
     *
     * @return the hosting activity as an onUpdateMemberListener
     */
    public onUpdateMemberListener getListener() {
        return (onUpdateMemberListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String responseBody) {
        // A 200 with a null body is treated as an error, not a success.
        if ((resultCode == HttpURLConnection.HTTP_OK) && (null != responseBody)) {
            MemberAppData memAppData = MemberAppData.getInstance();
            // update cached member data
            Member member =  memAppData.getMemberInfo();
            // These fields are filled in sendRequest, so the cached member matches what was sent
            // only when sendRequest ran on this same instance before the reply.
            member.setAppointmentReminderTextsEnabled(sendAppointmentTextReminders);
            member.setPhoneNumber(phoneNumber);

            onUpdateMemberListener listener = getListener();
            listener.onUpdateMemberResponse();
        } else {
            // Just forward along any error
            getListener().onUpdateMemberResponseError();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();

        String onlineCareBaseUrl = Utils.getOnlineCareBaseUrl(getActivity());

        String user = memberAppData.getAccountKey();
        // Without an account key no request is made, so neither listener callback fires.
        if(null != user) {
            String password = memberAppData.getDeviceToken();

            // Parameter values
            String encryptedMemberId = memberAppData.getMemberInfo().getId().getEncryptedId();

            Bundle arguments = getArguments();
            String path = UPDATE_MEMBER_PATH;

            Bundle params = new Bundle();

            if(arguments.containsKey(PHONE_NUMBER)) {
                // send in the phone number from the arguments
                phoneNumber = arguments.getString(PHONE_NUMBER);
                // A null phone number is left out of the params instead of being sent.
                if(null != phoneNumber) {
                    params.putString(PHONE_NUMBER, phoneNumber);
                }
            }
            if(arguments.containsKey(APPOINTMENT_REMINDER_TEXTS_ENABLED)) {
                sendAppointmentTextReminders = arguments.getBoolean(APPOINTMENT_REMINDER_TEXTS_ENABLED);
                params.putBoolean(APPOINTMENT_REMINDER_TEXTS_ENABLED, sendAppointmentTextReminders);
            }

            // For example, an encrypted id "abc" gives the path "/restws/api/member/abc".
            path += encryptedMemberId;

            requestData(onlineCareBaseUrl, path, RestClientService.PUT, user, password, params);
        }
    }
}
