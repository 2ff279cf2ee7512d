package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Posts a matchmaker command asking for an on-demand provider in a specialty. It reports whether
 * the request is queued, a provider is already available, or it conflicts.
 */
public class MatchmakerCreateRequestResponderFragment extends RestClientResponderFragment {

    public static final String MATCHMAKER_CREATE_REQUEST_RESPONDER_TAG = "matchmakerCreateRequestResponder";
    /**
     * The only matching mode this fragment ever sends.
     */
    private static final String CONTACT_POLICY_AUTOMATIC = "AUTOMATIC";

    protected static final String LOG_TAG = MatchmakerCreateRequestResponderFragment.class.getName();

    private static final String MATCHMAKER_CREATE_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/createRequest";

    /**
     * These are the field names in the POST body.
     */
    private static final String CONTACT_POLICY = "matchingMode";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";
    /**
     * Used both as the argument key and as the body field name. Renaming it changes what the
     * server receives.
     */
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
    private static final String DEPENDENT_ID = "dependentId";

    private static final String ENGAGEMENT = "engagement";

    // provides the interface used by other parts of the hierarchy to
    // interface with the parent component
    public interface OnMatchmakerCreateRequestListener {

        // called when a matchmaker request has been created (but not resulted in a provider yet)
        public void onMatchmakerRequestCreated(String firstAvailSearchStartTm);

        // called when a matchmaker request has been created and resulted in a provider immediately
        public void onMatchmakerRequestProviderAvailable(Provider provider,
                                                         ProviderInfo providerInfo,
                                                         String providerSearchType,
                                                         String firstAvailSearchStartTm,
                                                         String firstAvailSearchEndTm);

        // called when the matchmaker request resulted in an error
        public void onMatchmakerRequestCreateError(int resultCode);
    }

    // returns the host Activity as the OnMatchmakerCreateRequestListener
    public OnMatchmakerCreateRequestListener getListener() {

        // get a reference to the callback
        OnMatchmakerCreateRequestListener listener =
                (OnMatchmakerCreateRequestListener) getActivity();

        // return the object
        return listener;
    }

    // called to handle the result of a successful matchmaker request create
    // and then pass on the result through the listener
    public void handleCreateResponse(String inputJson) {

        // Only CREATED and PROVIDER_AVAILABLE reach the listener. Any other status is logged and
        // dropped without a callback.
        LogUtil.d(LOG_TAG, "handlingCreateResponse");

        // get a GSON instance
        Gson gson = new Gson();

        // parse the object
        MatchmakerStatus matchmakerStatus = gson.fromJson(
                inputJson, MatchmakerStatus.class);

        // obtain the callback listener of the calling component
        OnMatchmakerCreateRequestListener listener =
                getListener();

        // was the listener created?
        if (listener != null) {

            // log the status from the matchmaker
            if (matchmakerStatus.getMatchmakerStatus() != null) {
                LogUtil.i(LOG_TAG, "Matchmaker create response: " +
                        matchmakerStatus.getMatchmakerStatus().toString());
            }
            // The provider is logged only when present. A CREATED status normally arrives without
            // one.
            if (matchmakerStatus.getProvider() != null) {
                LogUtil.i(LOG_TAG, "Matchmaker create response provider: " +
                        matchmakerStatus.getProvider().getFirstName() + " " +
                        matchmakerStatus.getProvider().getLastName());
            }

            if (matchmakerStatus.getMatchmakerStatus() == null) {
                return;
            }

            // based on the matchmaker result
            switch (matchmakerStatus.getMatchmakerStatus()) {

                case CREATED:

                    // notify the listener that the matchmaker request has been created
                    listener.onMatchmakerRequestCreated(matchmakerStatus.getFirstAvailSearchStartTm());
                    break;

                case PROVIDER_AVAILABLE:

                    // notify the listener that a provider has been matched
                    listener.onMatchmakerRequestProviderAvailable(
                            matchmakerStatus.getProvider(),
                            matchmakerStatus.getProviderInfo(),
                            matchmakerStatus.getProviderSearchType(),
                            matchmakerStatus.getFirstAvailSearchStartTm(),
                            matchmakerStatus.getFirstAvailSearchEndTm());
                    break;
            }
        }
    }

    /**
     * A 200 with a body is parsed. A 409 goes to the listener. Any other code shows a dialog but
     * never calls the listener.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // based on the HTTP response code
        if ((responseCode == 200) && (responseBody != null)) {

            // a 200 OK result was received
            Log.d(LOG_TAG, "Got back 200/OK from matchmaker create request");

            // handle the matchmaker request
            handleCreateResponse(responseBody);

        } else if (responseCode == 409) {

            // a 409 conflict was returned
            Log.d(LOG_TAG, "Got back 409/CONFLICK from matchmaker create request");

            // notify the listener of the error
            getListener().onMatchmakerRequestCreateError(responseCode);

        } else {

            // an unexpected result was received
            Log.e(LOG_TAG, "Did not get back a 200/OK from matchmaker create request.  Code = " + responseCode +
                    ". Result = \n" + responseBody);

            // show an error
            final Activity activity = getActivity();
            // The dialog needs an attached Activity. If the fragment is detached, the error is
            // only logged.
            if (activity != null) {
                CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                        "matchmaker_create_error",
                        getString(R.string.matchmaker_create_error));
            }
        }

    }

    // this helper method will actually send and construct the REST web service request to
    // create the matchmaker request
    public void sendRequest() {

        // cache a reference to the member data
        MemberAppData memberAppData = MemberAppData.getInstance();

        // get the base URL of the service
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());

        // ensure that an account key exists
        String user = memberAppData.getAccountKey();
        if (user != null) {

            // check for authentication credentials
            String password = memberAppData.getDeviceToken();

            // The engagement argument must be present, since it is dereferenced below.
            Bundle args = getArguments();
            EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT);

            // Language is sent only when the member has a non-empty language key. Otherwise the
            // field is left out.
            String languageKey = memberAppData.getLanguageKey(true);
            String onDemandSpecialtyId = args.getString(ONDEMAND_SPECIALTY_ID);

            Bundle fields = new Bundle();
            fields.putString(CONTACT_POLICY, CONTACT_POLICY_AUTOMATIC);
            if (!TextUtils.isEmpty(languageKey)) {
                fields.putString(LANGUAGE_SPOKEN, languageKey);
            }
            fields.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialtyId);
            // The request is made for the dependent only when the engagement has one. Otherwise it
            // is for the member.
            if (engagementInfo.getDependent() != null) {
                String dependentId = engagementInfo.getDependent().getId().getEncryptedId();
                fields.putString(DEPENDENT_ID,dependentId);
            }

            // send the REST request (2 = POST)
            Log.d(LOG_TAG, "Sending matchmaker create request");
            // With no account key, this branch is skipped and no request or callback happens.
            requestData(baseUrl, MATCHMAKER_CREATE_REQUEST_PATH,
                    RestClientService.POST,
                    user, password, fields);
        }
    }

    /**
     * specialty must be non-null, because its encrypted id is read immediately.
     */
    public static MatchmakerCreateRequestResponderFragment newInstance(final EngagementInfo engagementInfo,
                                                                       final OnDemandSpecialty specialty) {

        // the fragment instance to return
        MatchmakerCreateRequestResponderFragment fragment = new MatchmakerCreateRequestResponderFragment();

        // set the arguments
        Bundle args = new Bundle();

        args.putParcelable(ENGAGEMENT, engagementInfo);
        // Only the encrypted id string is kept, and it is later sent unchanged as the body field.
        args.putString(ONDEMAND_SPECIALTY_ID, specialty.getId().getEncryptedId());

        fragment.setArguments(args);

        // retain the component instance for when the device is rotated
        fragment.setRetainInstance(true);

        // return it
        return fragment;
    }
}
