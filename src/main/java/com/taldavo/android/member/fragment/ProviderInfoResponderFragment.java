/*
 * Sends one GET for a provider's info on behalf of the signed-in member and turns the JSON reply
 * into a ProviderInfo for the hosting activity. newInstance stores the caller's choices in the
 * arguments bundle. The base class later calls sendRequest, which copies those choices into
 * request parameters, together with the member's time zone and the current time in that zone. The
 * reply comes back through handleRestClientResult, which either hands the parsed object to the
 * activity, cast to OnProviderInfoUpdatedListener, or falls back to the base class error dialog.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fetches a provider's info, with the appointment time slots of a date when availability is asked for.
 */
public class ProviderInfoResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = ProviderInfoResponderFragment.class.getName();

    /**
     * The provider's encrypted id goes between these two parts, giving PROVIDERS_PATH + id +
     * "/info".
     */
    private static final String PROVIDERS_PATH = "/restws/mem/entities/providers/";
    private static final String INFO_PATH = "/info";

    /**
     * Argument keys; INCLUDE_AVAILABILITY and APPOINTMENT_DATE are also used as request parameter
     * names in sendRequest.
     */
    private static final String PROVIDER = "provider";
    private static final String INCLUDE_AVAILABILITY = "includeAvailability";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String USER_TIME_ZONE = "timeZone";
    private static final String USER_CURRENT_TIME = "currentTime";
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";

    public interface OnProviderInfoUpdatedListener {
        void onProviderInfoUpdated(ProviderInfo providerInfo);
    }

    /**
     * @param appointmentDate ISO date of the slots wanted, or "" for none
     */
    public static ProviderInfoResponderFragment newInstance(final Provider provider, final boolean includeAvailability,
                                                            final String appointmentDate, final boolean showProgressDialog) {
        ProviderInfoResponderFragment fragment = new ProviderInfoResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, provider);
        args.putBoolean(INCLUDE_AVAILABILITY, includeAvailability);
        args.putString(APPOINTMENT_DATE, appointmentDate);
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnProviderInfoUpdatedListener getListener() {
        return (OnProviderInfoUpdatedListener) getActivity();
    }

    /**
     * Read from the arguments, so the base class shows the progress dialog in requestData, and
     * dismisses it when the result is processed, only when the caller asked for it.
     */
    @Override
    public boolean showProgressDialog() {
        return getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only a 200 with a body is parsed. A 200 with a null body, code 0 and every other status
        // go to handleRestClientError, which shows the no-connection or generic error dialog.
        if (responseCode == 200 && responseBody != null) {
            getListener().onProviderInfoUpdated(new Gson().fromJson(responseBody, ProviderInfo.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String userName = memberAppData.getAccountKey();
        // Without an account key no request is made, and the listener is not called.
        if (userName != null) {
            Bundle args = getArguments();
            Provider provider = args.getParcelable(PROVIDER);
            // The member's time zone decides both the timeZone parameter and the zone that the
            // current time is formatted in, so the two values sent always agree.
            TimeZone timeZone = Utils.getMemberTimeZone(getContext());

            Bundle params = new Bundle();
            params.putBoolean(INCLUDE_AVAILABILITY, args.getBoolean(INCLUDE_AVAILABILITY));
            params.putString(APPOINTMENT_DATE, args.getString(APPOINTMENT_DATE));
            params.putString(USER_TIME_ZONE, timeZone.getID());
            // The present instant is written as an ISO date time in the same zone whose id was put
            // just above.
            params.putString(USER_CURRENT_TIME, Utils.formatISODateTime(Calendar.getInstance().getTime(), timeZone));

            // Needs the provider that newInstance parcelled into the arguments; its encrypted id
            // becomes a path segment.
            String path = PROVIDERS_PATH + provider.getId().getEncryptedId() + INFO_PATH;
            // Authenticated with the account key as user and the device token as password; the
            // parameters bundle is handed to RestClientService with the GET.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET, userName,
                    memberAppData.getDeviceToken(), params);
        }
    }
}
