package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * A fragment with no user interface that is responsible for handling a request to cancel an appointment.
 */
public class CancelAppointmentResponderFragment
        extends RestClientResponderFragment {

    private static final String LOG_TAG = CancelAppointmentResponderFragment.class.getName();

    private static final String APPOINTMENT_PATH = "/restws/api/appointment/";
    private static final String CANCEL_APPOINTMENT_PATH = "/cancel";

    public static final String CANCEL_APPOINTMENT_RESPONDER_TAG = "CancelAppointmentResponder";

    /**
     * Bundle key for the engagement id. The id is appended to the request path as given.
     */
    private static final String ENGAGEMENT_ID = "encyptedEngagementId";

    /**
     * Create a new instance of the cancel appointment fragment.
     *
     * @return A new instance of fragment CancelAppointmentResponderFragment.
     */
    public static CancelAppointmentResponderFragment newInstance(final String encyptedEngagementId) {
        CancelAppointmentResponderFragment fragment = new CancelAppointmentResponderFragment();
        final Bundle args = new Bundle();
        args.putString(ENGAGEMENT_ID, encyptedEngagementId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required empty public constructor
     */
    public CancelAppointmentResponderFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails early if the activity does not implement the listener
        getListener();
    }

    /**
     * Retrieve an instance of the cancel appointment listener.
     *
     * @return an instance of the cancelAppointment listener
     */
    public onCancelAppointmentListener getListener() {
        // Throws ClassCastException if the host activity does not implement
        // onCancelAppointmentListener. Returns null while the fragment is detached.
        return (onCancelAppointmentListener)getActivity();
    }

    @Override
    public void handleRestClientResult(final int code, final String result) {
        // Only 204 counts as success. Any other code, 200 included, reports an error with no
        // details.
        if (code == 204) {
            getListener().onCancelAppointmentResponse();
        } else {
            getListener().onCancelAppointmentErrorResponse();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        String userName = memberAppData.getAccountKey();
        // Without an account key no request is made, and neither listener method is ever called.
        if (userName != null) {
            final String password = memberAppData.getDeviceToken();
            final String encyptedEngagementId = getArguments().getString(ENGAGEMENT_ID);
            // For id "abc" this gives /restws/api/appointment/abc/cancel.
            String path = APPOINTMENT_PATH + encyptedEngagementId + CANCEL_APPOINTMENT_PATH;
            requestData(baseUrl, path, RestClientService.POST, userName, password, null);
        }
    }

    public interface onCancelAppointmentListener {
        public void onCancelAppointmentResponse();
        public void onCancelAppointmentErrorResponse();
    }


}
