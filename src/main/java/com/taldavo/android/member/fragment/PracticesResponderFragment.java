/*
 * Fetches the list of practices available to the signed-in member, optionally narrowed by a search
 * term, and hands it to the hosting activity. sendRequest reads the term from the arguments into
 * the searchTerm field and sends an authenticated GET to a member-specific path.
 * handleRestClientResult unwraps the response, records in MemberAppData whether the member has
 * more than one practice, and uses the same field to pick the listener method. sendRequest must
 * therefore run before a result is handled.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.PracticeList;
import com.taldavo.android.member.entities.wrapper.PracticeListWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Fragment for requesting the list of Practices.
 */

public class PracticesResponderFragment extends RestClientResponderFragment {

	// log tag
	protected static final String LOG_TAG = PracticesResponderFragment.class.getName();
	private static final String SEARCH_TERM = "searchTerm";
	private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String NOTIFY_LINK_DEPENDENT = "notifyLinkDependent";
	private static final String PRACTICES = "/practiceList";
	/**
	 * Set only in sendRequest; stays null when the fragment has no arguments, which routes results
	 * to onPracticesUpdated.
	 */
	String searchTerm = null;

	public static PracticesResponderFragment newInstance(String searchTerm) {
		PracticesResponderFragment fragment = new PracticesResponderFragment();

		// arguments passed to the fragment when it is created
		Bundle args = new Bundle();
		args.putString(SEARCH_TERM, searchTerm);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sets no arguments, so getArguments returns null and sendRequest adds no searchTerm
	 * parameter.
	 */
	public static PracticesResponderFragment newInstance() {
		PracticesResponderFragment fragment = new PracticesResponderFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener(); // creating to check for listener
	}

	public OnPracticesUpdatedListener getListener() {
		return (OnPracticesUpdatedListener) getActivity();
	}

	@Override
	public boolean cacheResult(Integer resultCode) {
		// Only a 200 result is cacheable; a null code returns false.
		return (resultCode != null && resultCode.equals(HttpURLConnection.HTTP_OK));
	}

	@Override
	public void handleRestClientResult(int resultCode, String jsonResponse) {
		// A non-200 code or a null body produces no listener call and no error handling here.
		if (resultCode == HttpURLConnection.HTTP_OK) {
			if (jsonResponse != null) {
				
				Gson gson = new Gson();
				PracticeListWrapper practiceListWrapper = gson.fromJson(jsonResponse, PracticeListWrapper.class);
                PracticeList result = practiceListWrapper.getWrapped();

                if (result != null) {
                    List<Practice> practices = result.getPractices();
					// For example, one practice stores false and two or more store true.
					MemberAppData.getInstance().setHasMultiplePractices(practices.size() > 1);
					// An empty term from the one-argument factory is still sent to the server, but
					// its result goes to onPracticesUpdated, the same as having no term.
					if (TextUtils.isEmpty(searchTerm))
						getListener().onPracticesUpdated(result);
					else
						getListener().onPracticeSearchResultResponse(result, searchTerm);
				} else {
					LogUtil.e(LOG_TAG, "Error while fetching PracticeList");
					// A 200 whose wrapper holds no list is passed to the base error handling with
					// the original code and body.
					handleRestClientError(resultCode, jsonResponse);
				}
			}
		}
	}

	@Override
	public void sendRequest() {
		// params object to hold request query parameters
		Bundle params = new Bundle();

		MemberAppData memberAppData = MemberAppData.getInstance();
		String serviceHost = Utils.getOnlineCareBaseUrl(getActivity());
		// grab member information
		String accountKey = memberAppData.getAccountKey(); // user key
		String deviceToken = memberAppData.getDeviceToken(); // password

		
		// Extracting searchTerm from the arguments
		Bundle bundle = this.getArguments();
		// containsKey is checked, so a term stored as null is still read and sent as a null
		// parameter value.
		if (bundle != null && bundle.containsKey(SEARCH_TERM)) {
			searchTerm = bundle.getString(SEARCH_TERM);
			params.putString(SEARCH_TERM, searchTerm);
		}

		// grab memberId and construct the path
		if (accountKey != null) {
			String user = accountKey;
			String password = deviceToken;
			String memberId = memberAppData.getMemberInfo().getId().getEncryptedId();
			// For a member id "m1" the path is "/restws/api/member/m1/practiceList".
			String path = MEMBER_PATH + memberId + PRACTICES;
			requestData(serviceHost, path, RestClientService.GET, user, password, params);
		}
	}

	public interface OnPracticesUpdatedListener {
		public void onPracticeSearchResultResponse(PracticeList practiceList, String searchTerm);

		public void onPracticesUpdated(PracticeList practiceList);
	}

}
