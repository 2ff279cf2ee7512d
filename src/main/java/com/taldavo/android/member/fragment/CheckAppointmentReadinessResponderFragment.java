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
 * A fragment with no user interface that is responsible for fetching a consumer's appointment readiness. The result
 * is delivered to the activity using {@link OnAppointmentReadinessListener#onAppointmentReadinessResponse(AppointmentReadiness)}.
 *
 */
public class CheckAppointmentReadinessResponderFragment
        extends RestClientResponderFragment {

    private static final String LOG_TAG = CheckAppointmentReadinessResponderFragment.class.getName();

    private static final String CHECK_APPOINTMENT_READINESS_PATH = "/restws/api/member/";
    private static final String APPOINTMENT_READINESS = "/appointmentReadiness";

    public static final String CHECK_APPOINTMENT_READINESS_RESPONDER_TAG = "CheckAppointmentReadinessResponder";

    /**
     * Create a new instance of the check appointment readiness fragment.
     *
     * @return A new instance of fragment CheckAppointmentReadinessResponderFragment.
     */
    public static CheckAppointmentReadinessResponderFragment newInstance() {
        CheckAppointmentReadinessResponderFragment fragment = new CheckAppointmentReadinessResponderFragment();
        return fragment;
    }

    /**
     * Required empty public constructor
     */
    public CheckAppointmentReadinessResponderFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails early if the activity does not implement the listener
        getListener();
    }

    /**
     * Retrieve an instance of the OnAppointmentReadinessListener listener.
     *
     * @return an instance of the OnAppointmentReadinessListener listener
     */
    public OnAppointmentReadinessListener getListener() {
        // Throws ClassCastException if the host activity does not implement
        // OnAppointmentReadinessListener. Returns null while the fragment is detached.
        return (OnAppointmentReadinessListener)getActivity();
    }

    @Override
    public void handleRestClientResult(final int code, final String result) {
        // A 200 with a null body falls through to the error callback like any other failure.
        if(code == 200 && result != null) {
            Gson gson = new Gson();
            // A plain Gson is used, so the wrapper field is filled whether or not it carries
            // @Expose. The readiness passed on is null if the key is missing.
            AppointmentReadinessWrapper wrapper = gson.fromJson(result, AppointmentReadinessWrapper.class);
            getListener().onAppointmentReadinessResponse(wrapper.getAppointmentReadiness());

        } else {
            LogUtil.i(LOG_TAG, "HTTP Error on appointment readiness check");
            getListener().onAppointmentReadinessError();
        }

    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        String userName = memberAppData.getAccountKey();
        // Without an account key nothing is sent and the listener is never called.
        if (userName != null) {
            final String password = memberAppData.getDeviceToken();
            getArguments();
            // Member info must already be loaded. The encrypted member id becomes a path segment,
            // giving /restws/api/member/{id}/appointmentReadiness.
            String memberId = memberAppData.getMemberInfo().getId().getEncryptedId();

            String path = CHECK_APPOINTMENT_READINESS_PATH + memberId + APPOINTMENT_READINESS;
            requestData(baseUrl, path, RestClientService.GET, userName, password, null);
        }
    }

    public interface OnAppointmentReadinessListener {
        public void onAppointmentReadinessResponse(AppointmentReadiness appointmentReadiness);
        public void onAppointmentReadinessError();
    }

}
