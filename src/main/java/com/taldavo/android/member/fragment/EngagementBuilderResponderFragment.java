/*
 * Requests a new engagement's template from the builder endpoint, either for a provider or for an
 * on-demand specialty. One of two factories chooses the target. Both factories share newArguments,
 * which stores the get-started choices that are not sent to the server. sendRequest sends the
 * target id, plus the dependent id when there is a dependent. On a 200 reply,
 * handleRestClientResult parses the engagement, copies the stored choices onto it, and then hands
 * it to the host activity.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Fetches the template of a new engagement (topics, intake, disclaimers, enabled health sections)
 * for a provider or an on demand specialty, and adds to it what the member chose on the get
 * started step.
 */
public class EngagementBuilderResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = EngagementBuilderResponderFragment.class.getName();

    private static final String ENGAGEMENT_BUILDER_PATH = "/restws/mem/entities/vidyoEngagement/builder";

    /**
     * These three names are request parameters; the argument bundle also reuses the first two as
     * keys.
     */
    private static final String PROVIDER_ID = "providerId";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
    private static final String DEPENDENT_ID = "dependentId";

    /**
     * These keys live only in the arguments. They never go into the request; they are written onto
     * the returned engagement instead.
     */
    private static final String DEPENDENT = "dependent";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String GUEST_EMAILS = "guestEmails";
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";

    public interface OnEngagementBuilderListener {
        void onEngagementRetrieved(EngagementResource engagement);
    }

    /**
     * The specialty variant stores no provider id, transfer id or availability flag. Later reads
     * of those return null or false.
     */
    public static EngagementBuilderResponderFragment newInstance(final OnDemandSpecialty onDemandSpecialty,
                                                                 final Dependent dependent, final String phoneNumber,
                                                                 final ArrayList<String> guestEmails) {
        EngagementBuilderResponderFragment fragment = new EngagementBuilderResponderFragment();
        Bundle args = newArguments(dependent, phoneNumber, guestEmails);
        args.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialty.getId().getEncryptedId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The provider variant stores the provider's encrypted id, plus the engagement being
     * transferred from and whether other providers are available.
     */
    public static EngagementBuilderResponderFragment newInstance(final Provider provider, final Dependent dependent,
                                                                 final Identity transferFromEngagementId,
                                                                 final String phoneNumber,
                                                                 final boolean otherProvidersAvailable,
                                                                 final ArrayList<String> guestEmails) {
        EngagementBuilderResponderFragment fragment = new EngagementBuilderResponderFragment();
        Bundle args = newArguments(dependent, phoneNumber, guestEmails);
        args.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        // A null identity is stored as null and is read back as null when it is copied onto the
        // engagement.
        args.putParcelable(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        args.putBoolean(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the choices common to both variants. A null dependent or guest list is stored as null,
     * and the later null check on the dependent relies on this.
     */
    private static Bundle newArguments(final Dependent dependent, final String phoneNumber,
                                       final ArrayList<String> guestEmails) {
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putString(PHONE_NUMBER, phoneNumber);
        args.putStringArrayList(GUEST_EMAILS, guestEmails);
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnEngagementBuilderListener getListener() {
        return (OnEngagementBuilderListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            EngagementResource engagement = new Gson().fromJson(responseBody, EngagementResource.class);
            // The request data is attached before the listener is called, so the listener always
            // receives the engagement with the member's choices filled in.
            addRequestDataToEngagement(engagement);
            getListener().onEngagementRetrieved(engagement);
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    /**
     * The engagement creation reads these back from the engagement.
     */
    private void addRequestDataToEngagement(final EngagementResource engagement) {
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        engagement.setDependent(dependent);
        // With no dependent, setDependent receives null and the dependent id keeps whatever the
        // parsed response held.
        if (dependent != null) {
            engagement.setDependentId(dependent.getId().getEncryptedId());
        }
        engagement.setPhoneNumber(args.getString(PHONE_NUMBER));
        engagement.setInviteEmails(args.getStringArrayList(GUEST_EMAILS));
        engagement.setTransferFromEngagementIdentity(args.getParcelable(TRANSFER_FROM_ENGAGEMENT_ID));
        // Defaults to false for the specialty variant, which never stores this flag.
        engagement.setOtherProvidersAvailable(args.getBoolean(OTHER_PROVIDERS_AVAILABLE));
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);

        Bundle params = new Bundle();
        // Each factory sets only one of these two ids, so one of the two parameter values is
        // always null.
        params.putString(PROVIDER_ID, args.getString(PROVIDER_ID));
        params.putString(ONDEMAND_SPECIALTY_ID, args.getString(ONDEMAND_SPECIALTY_ID));
        // The dependent id is sent only when there is a dependent; otherwise the parameter is left
        // out entirely.
        if (dependent != null) {
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        // A GET that uses the stored account key and device token as credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), ENGAGEMENT_BUILDER_PATH, RestClientService.GET,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
