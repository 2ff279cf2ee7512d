/*
 * Builds and sends a GET request for providers' future availability, then turns the JSON reply
 * into a listener callback on the host activity. A factory method stores the practice or practice
 * subcategory id, the search term and the appointment date in the fragment's arguments. When
 * sendRequest runs, it reads those arguments, adds member, time and language data, and calls
 * requestData. The response comes back through handleRestClientResult, which echoes the search
 * term and date that sendRequest saved in fields, so sendRequest must run first.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.ProviderFutureAvailabilitySearchResult;
import com.taldavo.android.member.entities.wrapper.ProviderFutureAvailabilitySearchResultWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Responder fragment to get provider future availability search result.
 */
public class ProviderFutureAvailaibilitySearchResponderFragment extends RestClientResponderFragment {

    /**
     * The fully qualified class name, used as the tag for log lines from this fragment.
     */
    private static final String LOG_TAG = ProviderFutureAvailaibilitySearchResponderFragment.class.getName();

    public static final String PROVIDER_FUTURE_AVAILABIITY_SEARCH_RESPONDER_TAG = "ProviderFutureAvailaibilitySearchResponder";

    /**
     * Relative path that sendRequest joins to the base URL from Utils.getOnlineCareBaseUrl.
     */
    private static final String PROVIDER_FUTURE_AVAILABILITY_SEARCH_PATH = "/restws/api/providerFutureAvailabilitySearch";

    /**
     * Keys used both in the arguments bundle and as request parameter names, so each value keeps
     * its key on the way from a factory to the request.
     */
    private static final String MEMBER_ID = "memberId";
    private static final String PRACTICE_ID = "practiceId";
    private static final String PRACTICE_SUBCATEGORY_ID = "practiceSubCategoryId";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String SEARCH_TERM = "searchTerm";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";
    private static final String USER_CURRENT_TIME = "currentTime";
    private static final String USER_TIME_ZONE = "timeZone";
    private static final String MAX_RESULTS = "limit";

    /**
     * Filled in by sendRequest and handed back with the parsed result, so the listener gets the
     * term and date this request was made with.
     */
    private String searchTerm;
    private String appointmentDateString;

    /**
     * Interface implemented by those wishing to receive a response from a provider future available search.
     */
    public interface OnProviderFutureAvailabilitySearchResultListener {
        /**
         * Receives the parsed result along with the search term and appointment date that
         * sendRequest read from the arguments.
         */
        void onProviderFutureAvailabilitySearchResultResponse(final ProviderFutureAvailabilitySearchResult futureAvailableProviders,
                                                              final String searchTerm, final String appointmentDate);

        /**
         * Called on a non-200 status or a null body; no details of the failure are passed.
         */
        void onProviderFutureAvailabilitySearchResultError();
    }

    /**
     * Android rebuilds fragments through this public no-argument constructor, which is why the
     * factories keep all input in the arguments bundle rather than in fields.
     */
    public ProviderFutureAvailaibilitySearchResponderFragment() {
        super();
    }

    public static ProviderFutureAvailaibilitySearchResponderFragment newInstance(final PracticeSubCategory practiceSubCategory,
                                                                                 final String searchTerm, final String
                                                                                         appointmentDateString) {
        ProviderFutureAvailaibilitySearchResponderFragment fragment = new ProviderFutureAvailaibilitySearchResponderFragment();
        Bundle args = new Bundle();
        // The subcategory id is stored only when both the object and its id are non-null. With no
        // practice id stored either, sendRequest sends null for both id parameters.
        if (practiceSubCategory != null && practiceSubCategory.getId() != null) {
            args.putString(PRACTICE_SUBCATEGORY_ID, practiceSubCategory.getId().getEncryptedId());
        }
        args.putString(SEARCH_TERM, searchTerm);
        args.putString(APPOINTMENT_DATE, appointmentDateString);
        fragment.setArguments(args);
        return fragment;
    }

    public static ProviderFutureAvailaibilitySearchResponderFragment newInstance(final Practice practice, final String searchTerm, final String
            appointmentDateString) {
        ProviderFutureAvailaibilitySearchResponderFragment fragment = new ProviderFutureAvailaibilitySearchResponderFragment();
        Bundle args = new Bundle();
        // Only a practice id is stored here, so the subcategory key stays absent and sendRequest
        // sends null for it.
        if (practice != null && practice.getId() != null) {
            args.putString(PRACTICE_ID, practice.getId().getEncryptedId());
        }
        args.putString(SEARCH_TERM, searchTerm);
        args.putString(APPOINTMENT_DATE, appointmentDateString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded; the call runs the cast early, so a host activity that does not
        // implement the listener fails here and not when a response comes back.
        this.getListener();
    }

    /**
     * @return gets the listener for this fragment 'Result' callbacks
     */
    public OnProviderFutureAvailabilitySearchResultListener getListener() {
        // The listener is always the host activity, looked up again on every call and not stored.
        return (OnProviderFutureAvailabilitySearchResultListener) getActivity();
    }

    /**
     * Cache only successful (200) results.
     *
     * @param statusCode - status code of response from server.
     * @return boolean - returns true if it would like to cache result of this rest client. false otherwise.
     */
    @Override
    public boolean cacheResult(final Integer statusCode) {
        // The null check comes first because statusCode is a boxed Integer; the int constant is
        // autoboxed for equals, so only 200 returns true.
        return statusCode != null && statusCode.equals(HttpURLConnection.HTTP_OK);
    }

    /**
     * This method will handle the result data and pass it to the listener, or report an error.
     *
     * @param statusCode   The status code of response from server.
     * @param resultString The result data of rest client.
     */
    @Override
    public void handleRestClientResult(final int statusCode, final String resultString) {

        // If the result RestClient responds with is valid.
        if (statusCode == HttpURLConnection.HTTP_OK && resultString != null) {

            // Gson maps the JSON body onto the wrapper class, and the listener gets only the inner
            // result object.
            final Gson gson = new Gson();
            final ProviderFutureAvailabilitySearchResultWrapper futureAvailableProvidersWrapper = gson.fromJson(resultString, ProviderFutureAvailabilitySearchResultWrapper.class);
            ProviderFutureAvailaibilitySearchResponderFragment.this.getListener().onProviderFutureAvailabilitySearchResultResponse(futureAvailableProvidersWrapper.getProviderFutureAvailabilitySearchResult(), searchTerm, appointmentDateString);
        } else {

            // Else, post unknown error.
            LogUtil.i(LOG_TAG, "HTTP Error on getting provider search result");
            // The search term and date are not passed on the error path.
            ProviderFutureAvailaibilitySearchResponderFragment.this.getListener().onProviderFutureAvailabilitySearchResultError();
        }
    }

    /**
     * This method will make an HTTP call to get the future availability of providers for a given search term.
     */
    @Override
    public void sendRequest() {

        // Set up strings for logic.
        final MemberAppData memberAppData = MemberAppData.getInstance();

        // The base URL comes from the activity, and the account key and device token serve as the
        // credentials.
        final String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        final String username = memberAppData.getAccountKey();

        // With no account key, no request is made and no listener method is called.
        if (username != null) {
            final String password = memberAppData.getDeviceToken();
            final Bundle arguments = getArguments();
            final String path = PROVIDER_FUTURE_AVAILABILITY_SEARCH_PATH;
            final Bundle urlParams = new Bundle();
            // The member id comes from the shared MemberAppData instance.
            urlParams.putString(MEMBER_ID, memberAppData.getMemberInfo().getId().getEncryptedId());
            urlParams.putString(PRACTICE_ID, arguments.getString(PRACTICE_ID));
            urlParams.putString(PRACTICE_SUBCATEGORY_ID, arguments.getString(PRACTICE_SUBCATEGORY_ID));
            searchTerm = arguments.getString(SEARCH_TERM);
            urlParams.putString(SEARCH_TERM, searchTerm);

            // The time zone is taken from the member's settings, so the current time sent in the
            // request is formatted for that zone.
            final TimeZone memberTimeZone = Utils.getMemberTimeZone(getContext());
            // The date is sent exactly as the factory stored it, with no parsing.
            appointmentDateString = arguments.getString(APPOINTMENT_DATE);
            urlParams.putString(APPOINTMENT_DATE, appointmentDateString);

            // Send the current date and time in the member's time zone.
            urlParams.putString(USER_CURRENT_TIME, Utils.formatISODateTime(Calendar.getInstance().getTime(), memberTimeZone));
            // The zone's ID is sent alongside the formatted time, so the server can read that time
            // in the same zone.
            urlParams.putString(USER_TIME_ZONE, memberTimeZone.getID());
            String languageKey = memberAppData.getLanguageKey(true);
            // The language parameter is added only when the key is neither null nor empty.
            if (!TextUtils.isEmpty(languageKey)) {
                urlParams.putString(LANGUAGE_SPOKEN, languageKey);
            }
            // Bundle.getInt returns 0 when the key is absent, and neither factory stores a limit,
            // so 0 is sent unless the arguments were changed elsewhere.
            urlParams.putInt(MAX_RESULTS, arguments.getInt(MAX_RESULTS));

            // The request is sent with HTTP GET, and its result reaches handleRestClientResult.
            requestData(baseUrl, path, RestClientService.GET, username, password, urlParams);
        }
    }

}
