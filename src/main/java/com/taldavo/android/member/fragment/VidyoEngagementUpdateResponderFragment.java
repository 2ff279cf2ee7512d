/*
 * Sends a POST that updates the engagement of an existing Appointment and reports the result to
 * the host activity. The factory copies callback, health-summary, topic, feedback, disclaimer and
 * intake values from an EngagementResource, plus the Appointment, into the argument Bundle.
 * sendRequest builds the request body from those arguments and MemberAppData, then posts it to a
 * path built from the appointment's engagement id. handleRestClientResult parses the reply, merges
 * the request values back in, and calls OnVidyoEngagementUpdatedListener, passing other outcomes
 * to the base error handler.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Member;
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
 * Subclass of {@link RestClientResponderFragment} used for updating the
 * Engagement of an {@link Appointment}.
 */
public class VidyoEngagementUpdateResponderFragment extends RestClientResponderFragment {

    /**
     * Interface for listening to the result of this request
     */
    public interface OnVidyoEngagementUpdatedListener {

        /**
         * Called for HTTP 200 with the parsed body after the request values have been overlaid.
         */
        public void onVidyoEngagementUpdated(EngagementInfo engagementInfo);

        /**
         * Called for a 400 or 410 whose body names an error reason; the EngagementInfo holds only
         * the request values.
         */
        public void onVidyoEngagementUpdatedError(EngagementInfo engagementInfo, RestClientErrorReason restClientErrorReason);

    }

    protected static final String LOG_TAG = VidyoEngagementUpdateResponderFragment.class.getName();

    /**
     * Appended after the engagement id, as in sendRequest's path.
     */
    private static final String UPDATE_ENGAGEMENT_PATH = "/updateEngagement";

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    /**
     * Apart from APPOINTMENT, these strings are also the keys of the body sent to the server.
     */
    private static final String APPOINTMENT = "appointment";
    private static final String ENGAGEMENT_TOPIC = "engagementTopic";
    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";
    private static final String DISCLAIMER_IDS = "disclaimerIds";
    private static final String FEEDBACK_QUESTION = "feedbackQuestion";
    private static final String FEEDBACK_ANSWER = "feedbackAnswer";
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";
    private static final String CALLBACK = "callback";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";
    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";
    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";
    private static final String ACCOUNT_KEY = "accountKey";

    /**
     * Creates a responder fragment, which will send a request to update a
     * {@link EngagementResource}
     *
     * @param provider
     * @param engagementInfo   All info pertaining to this EngagementResource
     * @return The {@link Fragment} responsible for sending the request
     */
    public static VidyoEngagementUpdateResponderFragment newInstance(final Provider provider,
                                                               final EngagementResource engagementInfo,
                                                               final Appointment appointment) {
        VidyoEngagementUpdateResponderFragment f = new VidyoEngagementUpdateResponderFragment();
        Bundle args = new Bundle();
        // Both later steps depend on the Appointment: sendRequest builds the path from its
        // engagement id, and addRequestDataToEngagementInfo takes the provider from it.
        args.putParcelable(APPOINTMENT, appointment);
        args.putString(CALLBACK, engagementInfo.getPhoneNumber());
        args.putBoolean(SHARE_HEALTH_SUMMARY, engagementInfo.isShareHealthSummary());
        args.putString(ENGAGEMENT_TOPIC, engagementInfo.getOtherTopic());
        args.putString(FEEDBACK_QUESTION, engagementInfo.getFeedbackQuestion());
        args.putString(FEEDBACK_ANSWER, engagementInfo.getFeedbackAnswer());
        // Unlike the create flow, a disclaimer is always stored here, so getPrivacyDisclaimer must
        // return a disclaimer with an id.
        String[] disclaimers = {engagementInfo.getPrivacyDisclaimer().getId().getEncryptedId()};
        args.putStringArray(DISCLAIMER_IDS, disclaimers);
        // Only selected topics are kept; an empty list is stored when none are selected.
        ArrayList<String> topicIds = new ArrayList<String>();
        for(Topic topic : engagementInfo.getTopics()) {
            if(topic.isSelected()) {
                topicIds.add(topic.getId().getEncryptedId());
            }
        }
        args.putStringArrayList(ENGAGEMENT_TOPIC_IDS, topicIds);
        // Id and answers are stored only as a pair, and sendRequest sends them only when both are
        // non-null.
        Intake intake = engagementInfo.getTriageIntake();
        if(intake != null && intake.getId() != null) {
            args.putString(TRIAGE_INTAKE_ID, intake.getId().getEncryptedId());
            args.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagementInfo.getTriageAnswers());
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
    public OnVidyoEngagementUpdatedListener getListener() {
        // Throws ClassCastException if the host activity does not implement the listener.
        return (OnVidyoEngagementUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String message) {

        // based on status code - invoke callback
        if (statusCode == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            EngagementInfo response = gson.fromJson(message, EngagementInfo.class);
            // add request info to returned response
            addRequestDataToEngagementInfo(response);

            getListener().onVidyoEngagementUpdated(response);
        } else if ( (statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HttpURLConnection.HTTP_GONE)
                && message != null) {
            Gson gson = new Gson();
            RestClientError response = gson.fromJson(message, RestClientError.class);
            if (response != null
                    && response.getOlcError() != null) {
                // The error body has no engagement, so an empty one carries the request values to
                // the listener.
                final EngagementInfo engagementInfo = new EngagementInfo();
                final RestClientErrorReason restClientErrorReason = response.getOlcError();
                // add request info to returned response
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementUpdatedError(engagementInfo, restClientErrorReason);
            } else {
                super.handleRestClientError(statusCode, message);
            }

        } else {
            super.handleRestClientError(statusCode, message);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();

        final Bundle args = getArguments();
        // Must be non-null, because the path below is built from its engagement id.
        Appointment appointment = args.getParcelable(APPOINTMENT);
        String[] disclaimerIds = args.getStringArray(DISCLAIMER_IDS);
        boolean confirmedRelationship = args.getBoolean(CONFIRMED_RELATIONSHIP);
        String engagementTopic = args.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> engagementTopicIds = args.getStringArrayList(ENGAGEMENT_TOPIC_IDS);

        String callback = args.getString(CALLBACK);
        String feedbackQuestion = args.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = args.getString(FEEDBACK_ANSWER);

        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);

        String triageIntakeId = args.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> triageIntakeAnswers = args
                .getStringArrayList(TRIAGE_INTAKE_ANSWERS);

        String accountKey = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        // The account key appears both in the body and as the requestData credential, with the
        // device token as the password.
        Bundle entities = new Bundle();
        entities.putString(ACCOUNT_KEY, memberAppData.getAccountKey());

        // Added without a check, because the factory always stores one disclaimer id.
        entities.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        entities.putString(ENGAGEMENT_TOPIC, engagementTopic);
        entities.putStringArray(ENGAGEMENT_TOPIC_IDS, Utils.stringArrayListToArray(engagementTopicIds));
        entities.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        entities.putString(CALLBACK, callback);
        entities.putString(FEEDBACK_QUESTION, feedbackQuestion);
        entities.putString(FEEDBACK_ANSWER, feedbackAnswer);
        entities.putBoolean(SHARE_HEALTH_SUMMARY, shareHealthSummary);
        // The language key includes LANGUAGE_KEY_PREFIX, which is cut off before sending; an empty
        // key sends no engagementLanguage.
        String language = memberAppData.getLanguageKey(true);
        if (!TextUtils.isEmpty(language)) {
            language = language.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            entities.putString(ENGAGEMENT_LANGUAGE, language);
        }
        entities.putString(ENGAGEMENT_TOPIC, engagementTopic);
        // Sent only when both the intake id and the answers are non-null.
        if (triageIntakeId != null && triageIntakeAnswers != null) {
            entities.putString(TRIAGE_INTAKE_ID, triageIntakeId);
            entities.putStringArray(TRIAGE_INTAKE_ANSWERS, Utils.stringArrayListToArray(triageIntakeAnswers));
        }

        // For example, an engagement id E gives
        // /restws/mem/entities/vidyoEngagement/E/updateEngagement.
        String path = VIDYO_ENGAGEMENT_PATH + appointment.getEngagementId().getEncryptedId() + UPDATE_ENGAGEMENT_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.POST, accountKey, password, entities);
    }


    /**
     * Add the request data (this fragment's arguments) to {@link EngagementInfo}
     *
     * @param engagementInfo
     */
    private void addRequestDataToEngagementInfo(final EngagementInfo engagementInfo) {
        // The provider comes from the stored Appointment, because the factory keeps no separate
        // Provider.
        Bundle args = getArguments();
        Appointment appointment = args.getParcelable(APPOINTMENT);
        Provider provider = appointment.getProvider();
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        String feedbackQuestion = args.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = args.getString(FEEDBACK_ANSWER);
        // A non-blank callback number also becomes the phone number of the Member in
        // MemberAppData, which must hold member info.
        if (!Utils.isBlank(callback)) {
            // update Member with phone number
            MemberAppData mad = MemberAppData.getInstance();
            Member member = mad.getMemberInfo();
            member.setPhoneNumber(callback);
        }
        // These setters replace whatever the server's reply held for the same fields.
        engagementInfo.setProvider(provider);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setFeedbackQuestion(feedbackQuestion);
        engagementInfo.setFeedbackAnswer(feedbackAnswer);
    }

}
