package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.entities.wrapper.ProviderSearchResultsWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Responder fragment to get provider search result.
 */
public class ProviderSearchResultResponderFragment extends RestClientResponderFragment {

    /**
     * Log tag is the fully qualified class name.
     */
    private static final String LOG_TAG = ProviderSearchResultResponderFragment.class.getName();

    public static final String PROVIDER_SEARCH_RESULT_RESPONDER_TAG = "ProviderSearchResultResponder";

    private static final String GET_PROVIDERS_WITH_SEARCH_TERM_PATH = "/restws/api/providerSearch";

    private static final String MEMBER_ID = "memberId";
    private static final String SEARCH_TERM = "searchTerm";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";

    private String searchTerm;

    /**
     * Interface implemented by those wishing to receive a response from a provider search.
     */
    public interface OnProviderSearchResultListener {
        void onProviderSearchResultResponse(final List<ProviderSearchResult> providerSearchResult, final String searchTerm);

        void onProviderSearchResultError();
    }

    public ProviderSearchResultResponderFragment() {
        super();
    }

    /**
     * The language code is forwarded as given; a null code is still put under languageSpoken.
     */
    public static ProviderSearchResultResponderFragment newInstance(final String searchTerm, final String languageCode) {
        ProviderSearchResultResponderFragment fragment = new ProviderSearchResultResponderFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_TERM, searchTerm);
        args.putString(LANGUAGE_SPOKEN, languageCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded; the call only forces the cast, so a host activity without
        // OnProviderSearchResultListener fails here with ClassCastException.
        this.getListener();
    }

    /**
     * @return gets the listener for this fragment 'Result' callbacks
     */
    public OnProviderSearchResultListener getListener() {
        // Returns null while the fragment is detached from its activity.
        return (OnProviderSearchResultListener) getActivity();
    }

    /**
     * Cache only successful (200) results.
     *
     * @param statusCode - status code of response from server.
     * @return boolean - returns true if it would like to cache result of this rest client. false otherwise.
     */
    @Override
    public boolean cacheResult(final Integer statusCode) {
        // Checks for null first, since equals would throw on null. Only exactly 200 is cached.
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

            final Gson gson = new Gson();
            final ProviderSearchResultsWrapper providerSearchResultsWrapper = gson.fromJson(resultString, ProviderSearchResultsWrapper.class);
            if (providerSearchResultsWrapper == null) {
                LogUtil.i(LOG_TAG, "Empty provider search result");
                ProviderSearchResultResponderFragment.this.getListener().onProviderSearchResultError();
                return;
            }
            // Echoes the term stored in sendRequest so the listener can match the results to its
            // query.
            ProviderSearchResultResponderFragment.this.getListener().onProviderSearchResultResponse(providerSearchResultsWrapper.getProviderSearchResults(), searchTerm);
        } else {

            // Else, post unknown error.
            LogUtil.i(LOG_TAG, "HTTP Error on getting provider search result");
            // Reached for any non-200 status, or for a 200 with a null body.
            ProviderSearchResultResponderFragment.this.getListener().onProviderSearchResultError();
        }
    }

    /**
     * This method will make an HTTP call to get the providers for a given search term.
     */
    @Override
    public void sendRequest() {

        // Set up strings for logic.
        final MemberAppData memberAppData = MemberAppData.getInstance();

        final String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        final String username = memberAppData.getAccountKey();

        // Without an account key nothing is sent and no listener callback happens.
        if (username != null) {
            final String password = memberAppData.getDeviceToken();
            final Bundle arguments = getArguments();
            final String path = GET_PROVIDERS_WITH_SEARCH_TERM_PATH;
            final Bundle urlParams = new Bundle();
            // Requires member info and its id to be loaded.
            urlParams.putString(MEMBER_ID, memberAppData.getMemberInfo().getId().getEncryptedId());
            // Captured for the result callback before the request goes out.
            searchTerm = arguments.getString(SEARCH_TERM);
            urlParams.putString(SEARCH_TERM, arguments.getString(SEARCH_TERM));
            urlParams.putString(LANGUAGE_SPOKEN, arguments.getString(LANGUAGE_SPOKEN));
            requestData(baseUrl, path, RestClientService.GET, username, password, urlParams);
        }
    }
}
