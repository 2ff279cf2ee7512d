/*
 * Fetches the providers of one practice, filtered by location, language, device camera, search
 * text and appointment date, and hands them to the hosting activity. A factory stores the practice
 * and filters in the fragment arguments. sendRequest reads them back, builds the query parameters
 * and sends an authenticated GET to a path ending in the practice's encrypted id.
 * handleRestClientResult attaches the same practice to the parsed providers before calling the
 * listener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * Fragment for requesting a Practice's providers.
 * 
 */

public class PracticeProvidersResponderFragment extends RestClientResponderFragment {

	/** The tag for this class. */
	private static final String TAG = PracticeProvidersResponderFragment.class .getName();

	/** Query parameter for language spoken filter. */
	private static final String LANGUAGE_SPOKEN = "languageSpoken";

	/** Query parameter for country. */
	private static final String COUNTRY = "country";

	/** Query parameter for state. */
	private static final String STATE = "state";

	/** Query parameter to get image URLs instead of raw image data. */
	private static final String USE_IMAGE_URLS = "useImageURLs";

	/** Query parameter filter. */
	private static final String FILTER = "filter";
	/** Query parameter search text. */
	private static final String SEARCH_TEXT = "searchText";

	/**
	 * The practice's encrypted id is appended directly, so an id "abc" gives
	 * "/restws/mem/entities/providers/practice/abc".
	 */
	private static final String PRACTICE_PROVIDERS_PATH = "/restws/mem/entities/providers/practice/";
	private static final String PRACTICE = "practice";
	private static final String NOTIFY_LINK_DEPENDENT = "notifyLinkDependent";
	private static final String APPOINTMENT_DATE = "appointmentDate";
	private static final String USER_CURRENT_TIME = "currentTime";
	private static final String USER_TIME_ZONE = "timeZone";
	private static final String IN_SCHEDULING_CONTEXT = "inSchedulingContext";

	/**
	 * Leaves search text, date and scheduling flag out of the arguments; sendRequest then omits
	 * searchText and appointmentDate and sends inSchedulingContext as false, because getBoolean
	 * defaults to false.
	 */
	public static PracticeProvidersResponderFragment newInstance(Practice practice,
			String country, String state) {
		PracticeProvidersResponderFragment fragment = new PracticeProvidersResponderFragment();

		// arguments passed to the fragment when it is created
		Bundle args = new Bundle();
		args.putParcelable(PRACTICE, practice);
		args.putString(COUNTRY, country);
		args.putString(STATE, state);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A null or empty searchText or date is stored but later skipped by the TextUtils.isEmpty
	 * checks in sendRequest.
	 */
	public static PracticeProvidersResponderFragment newInstance(Practice practice, String country, String state, String searchText, String date, boolean isScheduleContext)
	{
		PracticeProvidersResponderFragment fragment = new PracticeProvidersResponderFragment();

		Bundle args = new Bundle();
		args.putParcelable(PRACTICE, practice);
		args.putString(COUNTRY, country);
		args.putString(STATE, state);
        args.putString(SEARCH_TEXT,searchText);
        args.putString(APPOINTMENT_DATE,date);
        args.putBoolean(IN_SCHEDULING_CONTEXT,isScheduleContext);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only for its cast, which throws ClassCastException early if the activity does not
		// implement OnPracticeProvidersUpdatedListener.
		getListener(); // creating to check for listener
	}

	public OnPracticeProvidersUpdatedListener getListener() {
		return (OnPracticeProvidersUpdatedListener) getActivity();
	}

	@Override
	public boolean cacheResult(Integer resultCode) {
		// Only a 200 result is cacheable; a null code returns false instead of throwing.
		return (resultCode != null && resultCode.equals(HttpURLConnection.HTTP_OK));
	}

	@Override
	public void handleRestClientResult(int resultCode, String jsonResponse) {
		if (resultCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {
			Gson gson = new Gson();
			Bundle args = getArguments();
			// The practice comes from the fragment arguments and is set on the parsed providers,
			// so the listener receives the same practice object that was requested.
			Practice practice = args.getParcelable(PRACTICE);
			PracticeProviders practiceProviders = gson.fromJson(jsonResponse, PracticeProviders.class);
			practiceProviders.setPractice(practice);
			// The search text from the arguments is echoed back, null when the three-argument
			// factory was used, letting the listener tell which query the result belongs to.
			getListener().onPracticeProvidersUpdated( practiceProviders, args.getString(SEARCH_TEXT));
		} else {
			// Covers both non-200 codes and a 200 with a null body.
			getListener().onPracticeProvidersError();
		}
	}

	@Override
	public void sendRequest() {
		Bundle args = getArguments();
		Practice practice = args.getParcelable(PRACTICE);

		// Without a practice id there is no path to build, so nothing is sent and no listener
		// method is called.
		if (practice == null || practice.getId() == null) {
			LogUtil.d(TAG, "Request not sent. Practice ID is null or empty");
			return;
		}
		String encryptedId = practice.getId().getEncryptedId();

		String country = args.getString(COUNTRY);
		String state = args.getString(STATE);

		// params object to hold request query parameters
		Bundle params = new Bundle();
		MemberAppData memberAppData = MemberAppData.getInstance();
		
		// grab member information
		String accountKey = memberAppData.getAccountKey(); // user key
		String deviceToken = memberAppData.getDeviceToken(); // password
		
		// put location information in the query parameters
		params.putString(COUNTRY, country);
		params.putString(STATE, state);

        // When this resource flag is false, the camera check is skipped and no filter parameter is
        // sent at all.
        if (getResources().getBoolean(R.bool.limitVidyoConversationToFrontFacingCamera)) {
            // if the device doesn't have a front facing camera, then set a filter
            // that will cause Visit by self to be suppressed.
            if (!Utils.checkForFrontCamera(getActivity().getPackageManager())) {
                params.putString(FILTER, "3");
            }
        }
		String language = memberAppData.getLanguageKey(true);
		// The language filter is added only when a non-empty key is available.
		if (!TextUtils.isEmpty(language)) {
			params.putString(LANGUAGE_SPOKEN, language);
		}

        String searchText = args.getString(SEARCH_TEXT);
        if(!TextUtils.isEmpty(searchText)) params.putString(SEARCH_TEXT,searchText);

        boolean isScheduling = args.getBoolean(IN_SCHEDULING_CONTEXT);
        params.putBoolean(IN_SCHEDULING_CONTEXT,isScheduling);
		
		// alwyays indicate we want images to get the URL rather than the actual contents
		params.putBoolean(USE_IMAGE_URLS, true);


        String date = args.getString(APPOINTMENT_DATE);
        if(!TextUtils.isEmpty(date)) params.putString(APPOINTMENT_DATE,date);

        // The current time is formatted in the member's time zone, and that zone's ID is sent
        // separately as timeZone, so both parameters always describe the same zone.
        params.putString(USER_CURRENT_TIME,Utils.formatISODateTime(Calendar.getInstance().getTime(),Utils.getMemberTimeZone(getContext())));
        params.putString(USER_TIME_ZONE,Utils.getMemberTimeZone(getContext()).getID());
		// construct the path
		String path = PRACTICE_PROVIDERS_PATH + encryptedId;

		// All parameters are built first, but the request is only sent with an account key;
		// otherwise the method ends silently.
		if (accountKey != null) {
			String serviceHost = Utils.getOnlineCareBaseUrl(getActivity());
			String user = accountKey;
			String password = deviceToken;
			requestData(serviceHost, path, RestClientService.GET, user, password, params);
		}
	}

	public interface OnPracticeProvidersUpdatedListener {
		public void onPracticeProvidersUpdated(PracticeProviders practiceProviders, String searchText);
		public void onPracticeProvidersError();
	}

}
