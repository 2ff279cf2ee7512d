/*
 * Creates a new visit by copying a previous one, either with a chosen provider or through an
 * on-demand specialty. A newInstance factory stores the target, the previous visit id and optional
 * details from an EngagementResource in the fragment arguments. sendRequest turns these into POST
 * parameters, and handleRestClientResult maps the reply, by HTTP status, onto the host activity's
 * OnCreateSpeedPassEngagementListener. Both success and the handled errors pass an EngagementInfo
 * filled from the arguments by addRequestDataToEngagementInfo, which also stores any callback
 * number on the shared member record. The hosting activity must implement the listener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A fragment with no user interface that is responsible for creating a visit using the provider specified by
 * {@link #PROVIDER} or the on demand specialty specified by {@link #ONDEMAND_SPECIALTY_ID}.
 *
 */
public class CreateSpeedPassEngagementResponderFragment
        extends RestClientResponderFragment {

    protected static final String LOG_TAG = CreateSpeedPassEngagementResponderFragment.class.getName();

    public static final String CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG = "CreateSpeedPassEngagementResponderFragment";

    /**
     * Every request posts to this one path. Provider and specialty visits differ only in the
     * parameters they send.
     */
    private static final String CREATE_SPEED_PASS_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/speedPassCopyEngagement";

    /**
     * These keys name request parameters. ONDEMAND_SPECIALTY_ID, PROVIDER_SEARCH_TYPE and
     * ENGAGEMENT_ID also serve as argument keys, so those values go out under the same names they
     * were stored with.
     */
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
    private static final String PROVIDER_SEARCH_TYPE = "providerSearchType";
    private static final String PROVIDER_ID = "providerId";
    private static final String ENGAGEMENT_ID = "prevEngagementId";
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";

    /**
     * These keys are for arguments only. Their values are never sent and are read back only to
     * fill the EngagementInfo passed to the listener.
     */
    private static final String PROVIDER = "provider";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String DEPENDENT = "dependent";
    private static final String CALLBACK = "callback";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";

    /**
     * Also an argument-only key, copied onto the EngagementInfo as the first-available flag.
     */
    private static final String FIRST_AVAILABLE_FLOW = "firstAvailableFlow";


    /**
     * Create a new instance of the CreateSpeedPassEngagementResponderFragment.
     *
     * @param provider              The provider that the user has requested
     * @param encryptedEngagementId The previous visit identifier
     * @param engagement            An engagement that copies details from the previous engagement
     * @return A new instance of fragment CreateSpeedPassEngagementResponderFragment.
     */
    public static CreateSpeedPassEngagementResponderFragment newInstance(final Provider provider, final String encryptedEngagementId, final EngagementResource engagement) {
        final CreateSpeedPassEngagementResponderFragment fragment = new CreateSpeedPassEngagementResponderFragment();
        final Bundle args = new Bundle();
        // Stored even when provider is null, in which case sendRequest leaves out providerId.
        args.putParcelable(PROVIDER, provider);
        args.putString(ENGAGEMENT_ID, encryptedEngagementId);
        // Without an engagement, only the provider and the visit id are stored. The booleans then
        // read back as false, callback and dependent as null, and the search type is put as null.
        if (engagement != null) {
            args.putParcelable(DEPENDENT, engagement.getDependent());
            args.putString(CALLBACK, engagement.getPhoneNumber());
            args.putBoolean(SHARE_HEALTH_SUMMARY, engagement.isShareHealthSummary());
            args.putBoolean(FIRST_AVAILABLE_FLOW, engagement.isFirstAvailableFlow());
            args.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagement.isOtherProvidersAvailable());
            if (engagement.getProviderSearchType() != null) {
                args.putString(PROVIDER_SEARCH_TYPE, engagement.getProviderSearchType());
            } else {
                // When the engagement has no search type, it defaults to DIRECT.
                args.putString(PROVIDER_SEARCH_TYPE, "DIRECT");
            }
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Specialty variant: stores the specialty's encrypted id instead of a Provider, so the
     * listener's EngagementInfo gets a null provider. onDemandSpecialty and its id must be
     * non-null.
     */
    public static CreateSpeedPassEngagementResponderFragment newInstance(final OnDemandSpecialty onDemandSpecialty, final String encryptedEngagementId, final EngagementResource engagement) {
        final CreateSpeedPassEngagementResponderFragment fragment = new CreateSpeedPassEngagementResponderFragment();
        final Bundle args = new Bundle();
        args.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialty.getId().getEncryptedId());
        args.putString(ENGAGEMENT_ID, encryptedEngagementId);
        if (engagement != null) {
            args.putParcelable(DEPENDENT, engagement.getDependent());
            args.putString(CALLBACK, engagement.getPhoneNumber());
            args.putBoolean(SHARE_HEALTH_SUMMARY, engagement.isShareHealthSummary());
            args.putBoolean(FIRST_AVAILABLE_FLOW, engagement.isFirstAvailableFlow());
            args.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagement.isOtherProvidersAvailable());
            if (engagement.getProviderSearchType() != null) {
                args.putString(PROVIDER_SEARCH_TYPE, engagement.getProviderSearchType());
            } else {
                args.putString(PROVIDER_SEARCH_TYPE, "DIRECT");
            }
        }
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Required empty public constructor
     */
    public CreateSpeedPassEngagementResponderFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails early if the activity does not implement the listener
        getListener();
    }

    /**
     * Retrieve an instance of the OnCreateSpeedPassEngagementListener.
     *
     * @return an instance of the OnCreateSpeedPassEngagementListener
     */
    public OnCreateSpeedPassEngagementListener getListener() {
        // Throws ClassCastException when the activity does not implement the listener, which
        // onActivityCreated relies on to fail as soon as the activity is created. Returns null
        // once the fragment is detached.
        return (OnCreateSpeedPassEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int code, final String result) {
        // A 201 means the visit was created. The response body is parsed into the EngagementInfo,
        // and argument data is added before the listener receives it.
        if (code == 201) {
            final Gson gson = new Gson();
            final EngagementInfo engagementInfo = gson.fromJson(result, EngagementInfo.class);
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onSpeedPassEngagementCreated(engagementInfo);
        } else if (code == 400 && result != null) {
            final Gson gson = new Gson();
            final RestClientError error = gson.fromJson(result, RestClientError.class);
            if (error != null && (error.getOlcError() != null)) {
                final EngagementInfo engagementInfo = new EngagementInfo();
                RestClientErrorReason reason = error.getOlcError();
                addRequestDataToEngagementInfo(engagementInfo);

                getListener().onSpeedPassEngagementCreatedError(engagementInfo, reason);
            } else {
                // A 400 without a reason falls back to the inherited generic error handling.
                handleRestClientError(code, result);
            }

        } else if (code == 410 && result != null) {
            final Gson gson = new Gson();
            final RestClientError error = gson.fromJson(result, RestClientError.class);
            if (error != null) {
                // On 410 only MATCHMAKER_NO_TICKET_AVAILABLE reaches the listener, with an
                // EngagementInfo parsed from the same error body. Any other reason goes to the
                // generic error handling.
                if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == error.getOlcError()) {
                    final EngagementInfo engagementInfo = gson.fromJson(result, EngagementInfo.class);
                    addRequestDataToEngagementInfo(engagementInfo);
                    getListener().onSpeedPassEngagementCreatedError(engagementInfo, error.getOlcError());
                } else {
                    handleRestClientError(code, result);
                }
            } else {
                handleRestClientError(code, result);
            }
        } else {
            // Every other status, and a 400 or 410 with a null body, goes to the inherited handler
            // without calling this listener.
            handleRestClientError(code, result);
        }
    }

    /**
     * Missing arguments read back as null or false. For the specialty variant, provider is always
     * null here. The values set below overwrite any that the server returned.
     */
    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {
        Bundle args = getArguments();
        Provider provider = args.getParcelable(PROVIDER);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        Dependent dependent = args.getParcelable(DEPENDENT);
        boolean otherProvidersAvailable = args.getBoolean(OTHER_PROVIDERS_AVAILABLE);
        boolean isFirstAvailableFlow = args.getBoolean(FIRST_AVAILABLE_FLOW);

        // A blank callback leaves the stored member phone number untouched. A non-blank one
        // replaces it on the shared MemberAppData member, which must be non-null.
        if (!Utils.isBlank(callback)) {
            MemberAppData memAppData = MemberAppData.getInstance();
            Member member = memAppData.getMemberInfo();
            member.setPhoneNumber(callback);
        }

        engagementInfo.setProvider(provider);
        engagementInfo.setDependent(dependent);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setOtherProvidersAvailable(otherProvidersAvailable);
        engagementInfo.setFirstAvailableFlow(isFirstAvailableFlow);
    }

    @Override
    public void sendRequest() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        final String userName = memberAppData.getAccountKey();
        // Without an account key, no request is sent and the listener is never called.
        if (userName != null) {
            // The device token serves as the password, paired with the account key as the user
            // name.
            final String password = memberAppData.getDeviceToken();
            final String path = CREATE_SPEED_PASS_ENGAGEMENT_PATH;
            final Bundle args = getArguments();
            final Bundle params = new Bundle();
            // providerId is sent only when a provider with a non-null id was stored, and the
            // specialty variant never stores one.
            if (args.containsKey(PROVIDER)) {
                final Provider provider = args.getParcelable(PROVIDER);
                if (provider != null) {
                    if (provider.getId() != null) {
                        params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
                    }
                }
            }
            if (args.containsKey(ENGAGEMENT_ID)) {
                final String engagementId = args.getString(ENGAGEMENT_ID);
                if (engagementId != null) {
                    params.putString(ENGAGEMENT_ID, engagementId);
                }
            }
            // Only the specialty factory stores this key, so the shown factories never send a
            // provider id and a specialty id together.
            if (args.containsKey(ONDEMAND_SPECIALTY_ID)) {
                params.putString(ONDEMAND_SPECIALTY_ID, args.getString(ONDEMAND_SPECIALTY_ID));
            }
            // The account key is sent as a parameter as well as being used as the user name.
            params.putString(ACCOUNT_KEY, userName);

            // Null when the factory received no engagement.
            String providerSearchType = args.getString(PROVIDER_SEARCH_TYPE);
            String languageKey = memberAppData.getLanguageKey(true);
            if (!TextUtils.isEmpty(languageKey)) {
                // Strips LANGUAGE_KEY_PREFIX, so a key made of that prefix followed by es sends es
                // as the visit language. The key must be at least as long as the prefix.
                String locale = languageKey.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
                params.putString(ENGAGEMENT_LANGUAGE, locale);
            }
            // Put even when null, unlike providerId and prevEngagementId, which are skipped when
            // null.
            params.putString(PROVIDER_SEARCH_TYPE, providerSearchType);
            requestData(baseUrl, path, RestClientService.POST, userName, password, params);
        }
    }

    /**
     * The listener that will be notified when the engagement has been created.
     */
    public interface OnCreateSpeedPassEngagementListener {
        /**
         * Called when an engagement with a provider has been created.
         *
         * @param engagementInfo The engagement (aka Visit) that has been created
         */
        void onSpeedPassEngagementCreated(EngagementInfo engagementInfo);

        /**
         * Called when the engagement could not be created.
         *
         * @param engagementInfo        the engagement context.
         * @param restClientErrorReason the reason the create engagement call failed.
         */
        void onSpeedPassEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason restClientErrorReason);
    }



}
