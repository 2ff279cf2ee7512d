/*
 * Builds and sends a POST that creates a video engagement, then turns the server's reply into
 * callbacks on the host activity. There are two factories, one for a chosen Provider and one for
 * an on-demand specialty. Each copies the request fields out of an EngagementResource into the
 * fragment's argument Bundle, which is the only state the later steps share. sendRequest reads
 * those arguments back, adds account, language and device details from the MemberAppData
 * singleton, and hands the result to requestData. handleRestClientResult parses the JSON reply by
 * status code, merges the stored arguments back into it, and calls
 * OnVidyoEngagementCreatedListener or falls back to the base error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Subclass of {@link RestClientResponderFragment} used for creating an
 * Engagement.
 */
public class VidyoEngagementResponderFragment extends RestClientResponderFragment {

    /**
     * Interface for listening to the result of this request
     */
    public interface OnVidyoEngagementCreatedListener {

        /**
         * Called for an HTTP 201 with the parsed body, after addRequestDataToEngagementInfo has
         * overlaid the request's own values.
         */
        public void onVidyoEngagementCreated(EngagementInfo engagementInfo);

        /**
         * Called for a 400 whose body carries an error reason, with an otherwise empty
         * EngagementInfo. Also called for a 410 reporting MATCHMAKER_NO_TICKET_AVAILABLE, with the
         * same body parsed as EngagementInfo. In both cases the request values are merged in
         * first.
         */
        public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason restClientErrorReason);

    }

    protected static final String LOG_TAG = VidyoEngagementResponderFragment.class.getName();

    /**
     * The create request posts to this path as it is, with no engagement id appended.
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    /**
     * Most of these strings serve twice: as keys in the argument Bundle and again as keys in the
     * entities Bundle passed to requestData. Renaming one therefore changes the request as well as
     * the stored state.
     */
    private static final String PRACTICE =  "practice";
    private static final String DEPENDENT = "dependent";
    private static final String PROVIDER = "provider";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String PROVIDER_ID = "providerId";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String ENGAGEMENT_TOPIC = "engagementTopic";
    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";
    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";
    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";
    private static final String DISCLAIMER_IDS = "disclaimerIds";
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";
    private static final String CALLBACK = "callback";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String DEVICE_OS = "deviceOS";
    private static final String DEVICE_CONNECTION = "connectionType";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String GUEST_EMAILS = "guestEmails";
    private static final String FIRST_AVAILABLE_FLOW = "firstAvailableFlow";
    private static final String PROVIDER_SEARCH_TYPE = "providerSearchType";
    private static final String SPEED_PASS_OFFERED = "speedPassOffered";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";

    /**
     * Sent under connectionType; whenever Utils.isWifiConnected returns false, the request reports
     * Cellular.
     */
    private static final String CONNECTION_TYPE_WIFI = "WiFi";
    private static final String CONNECTION_TYPE_CELLULAR = "Cellular";

    /**
     * Creates a responder fragment, which will send a request to create a
     * {@link EngagementResource} with a {@link Provider}
     *
     * @param provider               The selected Provider
     * @param engagementInfo         All info pertaining to this EngagementResource
     * @return The {@link Fragment} responsible for sending the request
     */
    public static VidyoEngagementResponderFragment newInstance(final Provider provider,
                                                               final EngagementResource engagementInfo) {
        VidyoEngagementResponderFragment f = new VidyoEngagementResponderFragment();
        Bundle args = new Bundle();
        // Practice, Dependent and Provider are stored as Parcelables in the arguments, which the
        // framework keeps with the fragment. addRequestDataToEngagementInfo reads these stored
        // values again after the reply arrives.
        args.putParcelable(PRACTICE, engagementInfo.getPractice());
        args.putString(DEPENDENT_ID, engagementInfo.getDependentId());
        args.putParcelable(DEPENDENT, engagementInfo.getDependent());
        args.putParcelable(PROVIDER, provider);
        args.putString(CALLBACK, engagementInfo.getPhoneNumber());
        args.putBoolean(SHARE_HEALTH_SUMMARY, engagementInfo.isShareHealthSummary());
        args.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagementInfo.isOtherProvidersAvailable());
        args.putBoolean(SPEED_PASS_OFFERED, engagementInfo.isSpeedPassOffered());
        // Only a transferred engagement has a prior identity. When it is absent the key is never
        // set, so sendRequest reads null and sends null under transferFromEngagementId.
        if(engagementInfo.getTransferFromEngagementIdentity() != null) {
            args.putString(TRANSFER_FROM_ENGAGEMENT_ID, engagementInfo.getTransferFromEngagementIdentity().getEncryptedId());
        }

        // Only topics the member selected are kept, as encrypted ids. For example, topics A
        // (selected) and B (not selected) give the list [A's id]. With none selected an empty list
        // is stored and still passed on.
        ArrayList<String> topicIds = new ArrayList<String>();
        for(Topic topic : engagementInfo.getTopics()) {
            if(topic.isSelected()) {
                topicIds.add(topic.getId().getEncryptedId());
            }
        }
        args.putStringArrayList(ENGAGEMENT_TOPIC_IDS, topicIds);

        // The intake id and its answers are stored only as a pair. sendRequest sends them only
        // when both are non-null, so a null answer list also drops the intake id from the request.
        Intake intake = engagementInfo.getTriageIntake();
        if(intake != null && intake.getId() != null) {
            args.putString(TRIAGE_INTAKE_ID, intake.getId().getEncryptedId());
            args.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagementInfo.getTriageAnswers());
        }
        args.putString(ENGAGEMENT_TOPIC, engagementInfo.getOtherTopic());
        args.putBoolean(FIRST_AVAILABLE_FLOW, engagementInfo.isFirstAvailableFlow());
        // A privacy disclaimer id is stored only when there is no legal entity. In that case
        // getPrivacyDisclaimer must return a disclaimer with an id, or this line throws a
        // NullPointerException.
        if(engagementInfo.getLegalEntity() == null) {
            String[] disclaimers = {engagementInfo.getPrivacyDisclaimer().getId().getEncryptedId()};
            args.putStringArray(DISCLAIMER_IDS, disclaimers);
        }
        args.putStringArrayList(GUEST_EMAILS, engagementInfo.getInviteEmails());

        // When the resource has no provider search type, the request sends DIRECT.
        if (null != engagementInfo.getProviderSearchType()) {
            args.putString(PROVIDER_SEARCH_TYPE, engagementInfo.getProviderSearchType());
        } else {
            args.putString(PROVIDER_SEARCH_TYPE, "DIRECT");
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Creates a responder fragment, which will send a request to create a
     * {@link EngagementResource} with an
     * {@link OnDemandSpecialty}
     *
     * @param ods                    The selected OnDemandSpecialty
     * @param engagementInfo         All info pertaining to this EngagementResource
     * @return The {@link Fragment} responsible for sending the request
     */
    public static VidyoEngagementResponderFragment newInstance(final OnDemandSpecialty ods,
                                                               final EngagementResource engagementInfo) {

        // Same argument layout as the Provider factory, except that the specialty's encrypted id
        // replaces the Provider. PROVIDER stays unset, so sendRequest sends no providerId and the
        // listener receives an EngagementInfo with a null provider.
        VidyoEngagementResponderFragment f = new VidyoEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, engagementInfo.getPractice());
        args.putString(DEPENDENT_ID, engagementInfo.getDependentId());
        args.putParcelable(DEPENDENT, engagementInfo.getDependent());
        // ods and its id must be non-null; this is the only argument that marks the request as an
        // on-demand specialty engagement.
        args.putString(ONDEMAND_SPECIALTY_ID, ods.getId().getEncryptedId());
        args.putString(CALLBACK, engagementInfo.getPhoneNumber());
        args.putBoolean(SHARE_HEALTH_SUMMARY, engagementInfo.isShareHealthSummary());
        args.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagementInfo.isOtherProvidersAvailable());
        args.putBoolean(SPEED_PASS_OFFERED, engagementInfo.isSpeedPassOffered());
        if(engagementInfo.getTransferFromEngagementIdentity() != null) {
            args.putString(TRANSFER_FROM_ENGAGEMENT_ID, engagementInfo.getTransferFromEngagementIdentity().getEncryptedId());
        }

        ArrayList<String> topicIds = new ArrayList<String>();
        for(Topic topic : engagementInfo.getTopics()) {
            if(topic.isSelected()) {
                topicIds.add(topic.getId().getEncryptedId());
            }
        }
        args.putStringArrayList(ENGAGEMENT_TOPIC_IDS, topicIds);

        Intake intake = engagementInfo.getTriageIntake();
        if(intake != null && intake.getId() != null) {
            args.putString(TRIAGE_INTAKE_ID, intake.getId().getEncryptedId());
            args.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagementInfo.getTriageAnswers());
        }
        args.putString(ENGAGEMENT_TOPIC, engagementInfo.getOtherTopic());
        args.putBoolean(FIRST_AVAILABLE_FLOW, engagementInfo.isFirstAvailableFlow());
        if(engagementInfo.getLegalEntity() == null) {
            String[] disclaimers = {engagementInfo.getPrivacyDisclaimer().getId().getEncryptedId()};
            args.putStringArray(DISCLAIMER_IDS, disclaimers);
        }
        args.putStringArrayList(GUEST_EMAILS, engagementInfo.getInviteEmails());
        if (null != engagementInfo.getProviderSearchType()) {
            args.putString(PROVIDER_SEARCH_TYPE, engagementInfo.getProviderSearchType());
        } else {
            args.putString(PROVIDER_SEARCH_TYPE, "DIRECT");
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    /**
     * @return Returns the parent Activity
     */
    public OnVidyoEngagementCreatedListener getListener() {
        // Throws ClassCastException if the host activity does not implement the listener, and
        // returns null while the fragment is detached.
        return (OnVidyoEngagementCreatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String message) {

        // based on status code - invoke callback
        if (statusCode == HttpURLConnection.HTTP_CREATED) {
            Gson gson = new Gson();
            // The parsed reply is then overlaid with the request's stored values, which replace
            // anything the server returned for those fields.
            EngagementInfo response = gson.fromJson(message, EngagementInfo.class);
            // add request info to returned response
            addRequestDataToEngagementInfo(response);

            getListener().onVidyoEngagementCreated(response);
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && message != null) {
            Gson gson = new Gson();
            RestClientError response = gson.fromJson(message, RestClientError.class);
            // The body is routed to the listener only when it parses and names an error reason.
            // Otherwise the base handler decides what the user sees.
            if (response != null
                    && response.getOlcError() != null) {
                // An error reply carries no engagement, so an empty EngagementInfo is built just
                // to bring the request values back to the listener.
                final EngagementInfo engagementInfo = new EngagementInfo();
                final RestClientErrorReason restClientErrorReason = response.getOlcError();
                // add request info to returned response
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementCreatedError(engagementInfo, restClientErrorReason);
            } else {
                super.handleRestClientError(statusCode, message);
            }
        } else if (statusCode == HttpURLConnection.HTTP_GONE && message != null) {
            Gson gson = new Gson();
            RestClientError response = gson.fromJson(message, RestClientError.class);
            if (response != null) {
                final RestClientErrorReason restClientErrorReason = response.getOlcError();
                // This is the only reason a 410 forwards to the listener. Any other reason,
                // including null, goes to handleRestClientError.
                if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == restClientErrorReason) {
                    // add request info to returned response
                    final EngagementInfo engagementInfo = gson.fromJson(message, EngagementInfo.class);

                    // The body already parsed as an error is parsed again as EngagementInfo, so
                    // engagement fields sent along with the error reach the listener.
                    addRequestDataToEngagementInfo(engagementInfo);
                    getListener().onVidyoEngagementCreatedError(engagementInfo,
                            restClientErrorReason);
                } else {
                    super.handleRestClientError(statusCode, message);
                }
            } else {
                super.handleRestClientError(statusCode, message);
            }

        } else {
            super.handleRestClientError(statusCode, message);
        }

    }

    @Override
    public void sendRequest() {
        // Requires a fragment built by one of the factories; without arguments, the reads below
        // throw a NullPointerException.
        final Bundle args = getArguments();

        String dependentId = args.getString(DEPENDENT_ID);
        Provider provider = args.getParcelable(PROVIDER);
        String[] disclaimerIds = args.getStringArray(DISCLAIMER_IDS);
        boolean confirmedRelationship = args.getBoolean(CONFIRMED_RELATIONSHIP);
        String engagementTopic = args.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> engagementTopicIds = args.getStringArrayList(ENGAGEMENT_TOPIC_IDS);
        String triageIntakeId = args.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> triageIntakeAnswers = args
                .getStringArrayList(TRIAGE_INTAKE_ANSWERS);
        String callback = args.getString(CALLBACK);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String transferFromEngagementId = args.getString(TRANSFER_FROM_ENGAGEMENT_ID);
        boolean firstAvailableFlow = args.getBoolean(FIRST_AVAILABLE_FLOW);
        String providerSearchType = args.getString(PROVIDER_SEARCH_TYPE);
        boolean speedPassOffered = args.getBoolean(SPEED_PASS_OFFERED);
        // Set only for an on-demand specialty engagement:
        String odid = args.getString(ONDEMAND_SPECIALTY_ID);

        // The account key is used twice: as the credential passed to requestData and as the
        // accountKey field of the body. The device token serves as the password.
        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        Bundle entities = new Bundle();
        // Optional values are added only when present, so the request omits the key instead of
        // sending null.
        if (dependentId != null) {
            entities.putString(DEPENDENT_ID, dependentId);
        }
        if (provider != null && provider.getId() != null) {
            entities.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        }
        entities.putString(ACCOUNT_KEY, memberAppData.getAccountKey());
        // Empty when the factory found a legal entity and stored no disclaimer; in that case the
        // key is left out.
        if (disclaimerIds != null && disclaimerIds.length > 0) {
            entities.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        }
        entities.putString(ENGAGEMENT_TOPIC, engagementTopic);
        entities.putStringArray(ENGAGEMENT_TOPIC_IDS, Utils.stringArrayListToArray(engagementTopicIds));

        // Both halves of the intake must be present, matching how the factories store them.
        if (triageIntakeId != null && triageIntakeAnswers != null) {
            entities.putString(TRIAGE_INTAKE_ID, triageIntakeId);
            entities.putStringArray(TRIAGE_INTAKE_ANSWERS, Utils.stringArrayListToArray(triageIntakeAnswers));
        }
        entities.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        entities.putString(CALLBACK, callback);
        entities.putBoolean(SHARE_HEALTH_SUMMARY, shareHealthSummary);
        // The language key includes LANGUAGE_KEY_PREFIX, which is cut off. For example, the prefix
        // followed by a language code leaves just the code. An empty or null key sends no
        // engagementLanguage.
        String language = memberAppData.getLanguageKey(true);
        if (!TextUtils.isEmpty(language)) {
            language = language.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            entities.putString(ENGAGEMENT_LANGUAGE, language);
        }
        entities.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        entities.putString(DEVICE_MODEL, Utils.getDeviceModel());
        entities.putString(DEVICE_OS, Utils.getDeviceOS());
        // Device details are collected at send time, not when the fragment is built.
        entities.putString(DEVICE_CONNECTION, Utils.isWifiConnected(getActivity()) ? CONNECTION_TYPE_WIFI : CONNECTION_TYPE_CELLULAR);
        entities.putBoolean(FIRST_AVAILABLE_FLOW, firstAvailableFlow);
        entities.putString(PROVIDER_SEARCH_TYPE, providerSearchType);
        entities.putBoolean(SPEED_PASS_OFFERED, speedPassOffered);
        // Present only for fragments built by the OnDemandSpecialty factory.
        if(odid != null){
            entities.putString(ONDEMAND_SPECIALTY_ID, odid);
        }

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_ENGAGEMENT_PATH, RestClientService.POST, accountKey, password, entities);
    }

    /**
     * Add the request data (this fragment's arguments) to {@link EngagementInfo}
     *
     * @param engagementInfo
     */
    private void addRequestDataToEngagementInfo(final EngagementInfo engagementInfo) {
        // Reads the arguments, not the reply, so the values sent in the request always win over
        // the server's.
        Bundle args = getArguments();
        Practice practice = args.getParcelable(PRACTICE);
        // The practice is read here but not set on the EngagementInfo.
        Provider provider = args.getParcelable(PROVIDER);        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        Dependent dependent = args.getParcelable(DEPENDENT);
        boolean otherProvidersAvailable = args.getBoolean(OTHER_PROVIDERS_AVAILABLE);
        boolean firstAvailableFlow = args.getBoolean(FIRST_AVAILABLE_FLOW);
        ArrayList<String> guestEmails = args.getStringArrayList(GUEST_EMAILS);

        // Side effect on shared state: a non-blank callback number becomes the phone number of the
        // Member held by MemberAppData. getMemberInfo must return a member, or this throws a
        // NullPointerException.
        if (!Utils.isBlank(callback)) {
            // update Member with phone number
            MemberAppData mad = MemberAppData.getInstance();
            Member member = mad.getMemberInfo();
            member.setPhoneNumber(callback);
        }
        // Provider is null for the on-demand specialty flow, because that factory stores none.
        engagementInfo.setProvider(provider);
        engagementInfo.setDependent(dependent);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setOtherProvidersAvailable(otherProvidersAvailable);
        engagementInfo.setInviteEmails(guestEmails);
        engagementInfo.setFirstAvailableFlow(firstAvailableFlow);
    }

}
