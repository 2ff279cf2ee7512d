/*
 * Sends a PUT with the subscription as a JSON body to the member's subscription path. A query
 * string says whether to perform the eligibility check and, for a dependent, which one.
 * newInstance parcels the subscription, the dependent (null for the member) and the flag into the
 * arguments, and sendRequest reads them back to build the query. handleRestClientResult maps the
 * status to one of four listener methods, passing back the subscription that was sent when a check
 * is needed or an enrollment error comes back. Any other status goes to the base class error
 * dialog.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Updates the health plan subscription of the member, or of a dependent. The subscription goes as
 * JSON; the dependent id and whether to check eligibility go in the query.
 */
public class UpdateHealthPlanResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = UpdateHealthPlanResponderFragment.class.getName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String SUBSCRIPTION_PATH = "/subscription";

    /**
     * Argument keys. Only PERFORM_ELIGIBILITY_CHECK and DEPENDENT_ID are also sent, as query
     * parameter names.
     */
    private static final String SUBSCRIPTION = "subscription";
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String PERFORM_ELIGIBILITY_CHECK = "performEligibilityCheck";

    /**
     * Implemented by the hosting activity. getListener casts to it, and onActivityCreated calls it
     * early so that a wrong activity fails at once.
     */
    public interface OnHealthPlanUpdatedListener {
        void onHealthPlanUpdated(Subscription subscription);
        void onHealthPlanNotModified();
        void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError error);
        void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription, EligibilityRequest eligibilityRequest);
    }

    public static UpdateHealthPlanResponderFragment newInstance(final Subscription subscription, final Dependent dependent,
                                                                final boolean performEligibilityCheck) {
        UpdateHealthPlanResponderFragment fragment = new UpdateHealthPlanResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(SUBSCRIPTION, subscription);
        // May be null, and sendRequest then leaves dependentId out of the query.
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(PERFORM_ELIGIBILITY_CHECK, performEligibilityCheck);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnHealthPlanUpdatedListener getListener() {
        return (OnHealthPlanUpdatedListener) getActivity();
    }

    /**
     * 200: updated; 304: not modified; 202: an eligibility check is needed first; 400: enrollment
     * error. Everything else goes to the standard error handling.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        Gson gson = new Gson();
        // The subscription that was sent, read back from the arguments, so the 202 and 400
        // listeners get both it and the server's reply.
        Subscription subscription = getArguments().getParcelable(SUBSCRIPTION);
        if (responseCode == 200 && responseBody != null) {
            getListener().onHealthPlanUpdated(gson.fromJson(responseBody, Subscription.class));
        } else if (responseCode == 304) {
            getListener().onHealthPlanNotModified();
        } else if (responseCode == 202 && responseBody != null) {
            getListener().onHealthPlanUpdatedPerformEligibilityCheck(subscription,
                    gson.fromJson(responseBody, EligibilityRequest.class));
        } else if (responseCode == 400 && responseBody != null) {
            getListener().onHealthPlanUpdatedError(subscription,
                    gson.fromJson(responseBody, RestClientEnrollmentError.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        // Without an account key nothing is sent and the listener is not called.
        if (user != null) {
            Bundle args = getArguments();
            Dependent dependent = args.getParcelable(DEPENDENT);
            // The flag is written as Java's boolean text, for example
            // ".../subscription?performEligibilityCheck=true".
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + SUBSCRIPTION_PATH
                    + "?" + PERFORM_ELIGIBILITY_CHECK + "=" + args.getBoolean(PERFORM_ELIGIBILITY_CHECK);
            if (dependent != null) {
                // Encoded so that reserved characters in the id cannot break the query, for
                // example "...=true&dependentId=" followed by the encoded id.
                path += "&" + DEPENDENT_ID + "=" + Uri.encode(dependent.getId().getEncryptedId());
            }
            Subscription subscription = args.getParcelable(SUBSCRIPTION);
            // This requestData overload turns the subscription into JSON with Gson and sends no
            // params bundle.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                    RestClientService.PUT_JSON, user, memberAppData.getDeviceToken(), subscription);
        }
    }
}
