/*
 * Collects a member's choices for an upcoming visit and hands them to the host activity: the
 * pharmacy, visit topics and free-text topic, triage answers, health-summary and email-summary
 * opt-ins, the privacy acknowledgement, an optional feedback answer and photo attachments.
 * onCreate reads the engagement and flow flags from the arguments and then restores photos and
 * pharmacy from saved state. onCreateView binds the views and runs the setup methods, and onResume
 * rebuilds the topic rows. The continue button runs validateAndContinue, which stops at the first
 * unmet requirement; otherwise continueAfterValidate passes everything to YourVisitListener.
 * Photos go from TakePhotoActivity through an upload fragment to onPhotoUploadSuccess or
 * onPhotoUploadFailure, and photoUris stays index-aligned with the rows of
 * photoAttachmentContainer.
 */
package com.taldavo.android.member.activity.engagement;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.WebViewActivity;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.UploadDocumentResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PharmacyUtils;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.CheckableRelativeLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The host activity is expected to implement YourVisitListener and HealthSummaryListener, because
 * onAttach takes both listeners from it and the continue button and health summary controls call
 * them directly. Instances should come from newInstance, since onCreate reads its flags and
 * engagement from the argument bundle.
 */
public class YourVisitFragment extends TrackingFragment {

    /**
     * Request codes that onActivityResult compares to tell the pharmacy chooser, the photo capture
     * screen and the photo editor apart.
     */
    private static final int SELECT_PHARMACY_REQUEST_CODE = 1001;
    private static final int ADD_PHOTO_REQUEST_CODE = 1003;
    private static final int EDIT_PHOTO_REQUEST_CODE = 1004;

    /**
     * Argument-bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ENGAGEMENT = "engagement";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String IVR_FLOW = "ivrFlow";
    private static final String IGNORE_FORMULARY = "ignoreFormulary";
    /**
     * Used both as the saved-state key for the chosen pharmacy and as the extra name read from the
     * pharmacy chooser's result intent.
     */
    private static final String PHARMACY = "pharmacy";
    /**
     * Fragment tags for the dialogs, so an existing copy can be found or replaced by tag.
     */
    private static final String SELECT_PHARMACY_DIALOG_TAG = "selectPharmacyDialog";
    private static final String PHARMACY_END_DATED_DIALOG_TAG = "pharmacyEndDatedDialog";
    private static final String SHOW_DISCLAIMERS_DIALOG_TAG = "showDisclaimersDialog";
    private static final String SHOW_SHARE_HEALTH_SUMMARY = "showShareHealthSummary";

    /**
     * Tags for the photo dialogs and saved-state keys for the photo list and the upload map.
     */
    private static final String DIALOG_PHOTO_ALREADY_ADDED = "PHOTO_ALREAD_ADDED";
    private static final String DIALOG_UPLOAD_FAILED = "UPLOAD_FAILED";
    private static final String PHOTO_URIS = "photoUris";
    private static final String UPLOADED_PHOTO_IDS = "uploadedImageIds";

    /**
     * Request code for the camera and storage permission request, checked in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 10;

    protected static final String TAG = YourVisitFragment.class.getName();

    /**
     * Currently chosen pharmacy; null means none is chosen yet. It starts from the engagement,
     * saved state replaces it, and a chooser result replaces it again.
     */
    private Pharmacy pharmacy;
    /**
     * The Topic objects themselves carry the selection: row click listeners flip their selected
     * flag, and the same list is passed on at continue.
     */
    private List<Topic> topics;
    private String otherTopic;
    private Dependent dependent;
    /**
     * When true and no pharmacy is set, setupPharmacy shows a dialog explaining that the previous
     * pharmacy is end-dated.
     */
    private boolean hasEndDatedPharmacy;
    private boolean ignoreFormulary;
    /**
     * Set in newInstance when a specialty is given; it changes the timeline image, the disclaimer
     * titles and the section visibility rules.
     */
    private boolean matchMakerFlow;
    /**
     * True when the provider's mobile availability is PHONE_AVAILABLE; it turns on the
     * email-summary section and lets the feedback question appear.
     */
    private boolean ivrFlow;
    /**
     * False hides the pharmacy section and skips the missing-pharmacy prompt at continue.
     */
    private boolean providerCanPrescribe;
    /**
     * True only when the engagement asks for feedback and the flow is the phone flow.
     */
    private boolean isFeedbackShown;
    private boolean showShareHealthSummary;

    private String feedbackQuestion;
    private String[] feedbackResponses;
    /**
     * Stays null until a real response is picked in the spinner; validateAndContinue refuses to go
     * on while it is null and feedback is shown.
     */
    private String feedbackAnswer;

    private Disclaimer disclaimer;
    private LegalEntity legalEntity;

    private Button continueButton;

    private TextView disclaimerText;
    private ImageView disclaimerImage;
    private CheckBox disclaimerCheckBox;

    private View pharmacyView;
    private View pharmacyInfoView;
    private View pharmacyLayout;
    private View mailOrderSection;
    private TextView pharmacyNameText;
    private TextView pharmacyAddress1Text;
    private TextView pharmacyCityStateZipText;
    private TextView pharmacyPhoneText;
    private TextView pharmacyFaxText;
    private TextView pharmacyEmailText;

    private TextView topicsLabel;
    private LinearLayout topicsLayout;
    private LinearLayout topicsList;

    private LinearLayout triageQuestionList;
    /**
     * One answer field per triage question, in question order, so continueAfterValidate can read
     * the answers by position. It is cleared and refilled by setupTriageQuestions.
     */
    private List<EditText> triageAnswerEditTextList = new ArrayList<>();

    private CheckableRelativeLayout otherTopicLayout;
    private EditText otherTopicText;
    private View otherTopicCheck;

    private CheckBox shareHealthSummaryCheckBox;
    private TextView shareHealthSummaryText;
    private ImageView shareHealthSummaryImage;

    private CheckBox emailSummaryCheckBox;

    private LinearLayout photoAttachmentContainer;
    private TextView attachPhotoText;
    private LinearLayout attachPhotoButtonContainer;
    private LinearLayout attachmentUploadingContainer;
    /**
     * Kept in the same order as the child rows of photoAttachmentContainer, so a URI's index here
     * is also its row index. It is saved and restored across recreation.
     */
    private ArrayList<Uri> photoUris = new ArrayList<>();
    /**
     * Holds only photos whose upload succeeded, keyed by their local URI. Membership decides
     * whether a row opens the editor and whether a re-added photo counts as a duplicate. A HashMap
     * is used so it can go into the saved-state bundle as a Serializable.
     */
    private HashMap<Uri, DocumentRecord> uploadedPhotos = new HashMap<>();

    private View yourVisitLayout;
    private View shareHealthSummaryView;
    private View emailSummaryView;
    private View disclaimerSection;
    private View mailOrderDivider;
    private TextView pharmacyTypeText;
    private View disclaimerDivider;
    private View healthSummaryDivider;
    private View emailSummaryDivider;

    /**
     * Source of the triage questions. Null or an empty question list hides the triage section.
     */
    private Intake triageIntake;

    private TextView consumerFeedbackText;
    private View consumerFeedbackLayout;
    private View consumerFeedbackView;
    private View consumerFeedbackErrorView;

    /**
     * Builds the argument bundle from the inputs. A null provider gives false for both
     * ignoreFormulary and ivrFlow, and matchMakerFlow is true exactly when a specialty is passed.
     * For example, a provider whose availability is PHONE_AVAILABLE and a null specialty give
     * ivrFlow true and matchMakerFlow false.
     */
    public static YourVisitFragment newInstance(EngagementResource engagement, Provider provider, OnDemandSpecialty specialty,
            boolean showShareHealthSummary) {
        YourVisitFragment f = new YourVisitFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT, engagement);
        args.putBoolean(IGNORE_FORMULARY, provider != null ? provider.isIgnoresFormularySetting() : false);
        args.putBoolean(MATCH_MAKER_FLOW, specialty != null);
        args.putBoolean(SHOW_SHARE_HEALTH_SUMMARY, showShareHealthSummary);
        args.putBoolean(IVR_FLOW, provider != null ? MobileAvailability.PHONE_AVAILABLE.equals(provider
                .getMobileAvailability()) : false);
        f.setArguments(args);

        return f;
    }

    /**
     * Copies the engagement fields into this fragment first, then applies saved state. The order
     * matters: a pharmacy picked before recreation has to win over the engagement's original
     * pharmacy. If the engagement is null, every engagement-derived field keeps its default, so
     * providerCanPrescribe is false and feedback is hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        EngagementResource engagement = args.getParcelable(ENGAGEMENT);
        matchMakerFlow = args.getBoolean(MATCH_MAKER_FLOW);
        ivrFlow = args.getBoolean(IVR_FLOW);
        ignoreFormulary = args.getBoolean(IGNORE_FORMULARY);
        showShareHealthSummary = args.getBoolean(SHOW_SHARE_HEALTH_SUMMARY);

        if (engagement != null) {
            pharmacy = engagement.getPharmacy();
            topics = engagement.getTopics();
            otherTopic = engagement.getOtherTopic();
            disclaimer = engagement.getPrivacyDisclaimer();
            dependent = engagement.getDependent();
            providerCanPrescribe = engagement.isProviderCanPrescribe();
            // comsumer feedback question should only be shown for ivr
            isFeedbackShown = engagement.isFeedbackShown() && ivrFlow;
            feedbackQuestion = engagement.getFeedbackQuestion();
            feedbackResponses = engagement.getFeedbackResponses();
            triageIntake = engagement.getTriageIntake();
            hasEndDatedPharmacy = engagement.hasEndDatedPharmacy();
            legalEntity = engagement.getLegalEntity();
        }

        // Restores the photo list, the upload map and the pharmacy. These are the values
        // onSaveInstanceState writes, and setupPhotoStuff and setupPharmacy later rebuild their
        // rows from them.
        if (savedInstanceState != null) {
            photoUris = savedInstanceState.getParcelableArrayList(PHOTO_URIS);
            // The map was stored as a Serializable, so it comes back untyped and is cast to the
            // concrete HashMap.
            uploadedPhotos = (HashMap<Uri, DocumentRecord>) savedInstanceState.getSerializable(UPLOADED_PHOTO_IDS);
            pharmacy = savedInstanceState.getParcelable(PHARMACY);
        }
    }

    /**
     * Continue callback. The two Boolean arguments are null when their section was not offered, so
     * a receiver can tell "not shown" apart from "unchecked".
     */
    interface YourVisitListener {
        void onYourVisitContinue(Pharmacy pharmacy, List<Topic> topics, String otherTopic, ArrayList<String> triageAnswers, Boolean showShareHealthSummary, Boolean
                showEmailSummary, String feedbackAnswer);
    }

    YourVisitListener yourVisitListener;
    HealthSummaryListener healthSummaryListener;

    /**
     * Each cast is tried on its own, and a failed cast is swallowed. The matching listener then
     * stays null and the features that use it have nothing to call.
     */
    @Override
    public void onAttach(Context context) {
        LogUtil.d(TAG, "onAttach");
        super.onAttach(context);

        try {
            yourVisitListener = (YourVisitListener) context;
        }
        catch (ClassCastException ce) {
            // activity does not implement your visit listener
        }

        try {
            healthSummaryListener = (HealthSummaryListener) context;
        }
        catch (ClassCastException ce) {
            // activity does not implement health summary listener
        }
    }

    /**
     * Rebuilds the topic rows on every resume. Each Topic keeps its own selected flag, so earlier
     * picks come back checked.
     */
    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
        setupTopics();
    }

    /**
     * Saves the photo list, the upload map and the pharmacy, which onCreate reads back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putParcelableArrayList(PHOTO_URIS, photoUris);
            outState.putSerializable(UPLOADED_PHOTO_IDS, uploadedPhotos);
            outState.putParcelable(PHARMACY, pharmacy);
        }
    }

    /**
     * Binds every view first and then runs the setup methods, because each setup method touches
     * several of these fields. Topics are not set up here; onResume, which runs after the view
     * exists, handles them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");

        getActivity().setTitle(R.string.your_visit_title);

        View view = inflater.inflate(R.layout.your_visit_fragment, container, false);

        // The on-call timeline image replaces the layout's default image in the match-maker flow.
        if (matchMakerFlow) {
            ImageView engagementTimeLineImage = (ImageView) view.findViewById(R.id.engagement_timeline_image);
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step2);
        }

        yourVisitLayout = view.findViewById(R.id.your_visit_layout);

        pharmacyLayout = view.findViewById(R.id.your_visit_pharmacy_section);
        pharmacyView = view.findViewById(R.id.your_visit_choose_pharmacy);
        pharmacyInfoView = view.findViewById(R.id.your_visit_pharmacy_info);

        pharmacyNameText = (TextView) view.findViewById(R.id.your_visit_pharmacy_name);
        pharmacyAddress1Text = (TextView) view.findViewById(R.id.your_visit_pharmacy_address1);
        pharmacyCityStateZipText = (TextView) view.findViewById(R.id.your_visit_pharmacy_cityStateZip);
        pharmacyPhoneText = (TextView) view.findViewById(R.id.your_visit_pharmacy_phone);
        pharmacyFaxText = (TextView) view.findViewById(R.id.your_visit_pharmacy_fax);
        pharmacyEmailText = (TextView) view.findViewById(R.id.your_visit_pharmacy_email);
        topicsLabel = (TextView) view.findViewById(R.id.your_visit_topics_label);
        topicsLayout = (LinearLayout) view.findViewById(R.id.your_visit_topics_layout);
        topicsList = (LinearLayout) view.findViewById(R.id.your_visit_topics_list);
        triageQuestionList = (LinearLayout) view.findViewById(R.id.your_visit_triage_question_list);
        otherTopicLayout = (CheckableRelativeLayout) view.findViewById(R.id.your_visit_other_topic);
        otherTopicText = (EditText) view.findViewById(R.id.your_visit_other_topic_text);
        otherTopicCheck = view.findViewById(R.id.your_visit_other_topic_check);
        shareHealthSummaryView = view.findViewById(R.id.share_health_summary_section);
        shareHealthSummaryCheckBox = (CheckBox) view.findViewById(R.id.share_health_summary_checkbox);
        shareHealthSummaryText = (TextView) view.findViewById(R.id.share_health_summary_checkbox_text);
        shareHealthSummaryImage = (ImageView) view.findViewById(R.id.share_health_summary_image);
        emailSummaryView = view.findViewById(R.id.your_visit_email_summary_section);
        emailSummaryCheckBox = (CheckBox) view.findViewById(R.id.your_visit_email_summary_checkbox);

        disclaimerCheckBox = (CheckBox) view.findViewById(R.id.your_visit_disclaimer_checkbox);
        disclaimerImage = (ImageView) view.findViewById(R.id.your_visit_disclaimer_image);
        disclaimerText = (TextView) view.findViewById(R.id.your_visit_disclaimer_checkbox_text);
        consumerFeedbackLayout = view.findViewById(R.id.your_visit_consumer_feedback_layout);
        consumerFeedbackText = (TextView) view.findViewById(R.id.your_visit_consumer_feedback_text);
        consumerFeedbackView = view.findViewById(R.id.your_visit_consumer_feedback_view_filter);
        consumerFeedbackErrorView = view.findViewById(R.id.your_visit_consumer_feedback_error);

        continueButton = (Button) view.findViewById(R.id.your_visit_continue_btn);

        disclaimerSection = view.findViewById(R.id.your_visit_disclaimer_section);
        disclaimerDivider = view.findViewById(R.id.your_visit_disclaimer_divider);
        mailOrderDivider = view.findViewById(R.id.your_visit_pharmacy_mail_order_divider);
        mailOrderSection = view.findViewById(R.id.your_visit_pharmacy_mail_order_section);
        // mailOrderAddress is declared further down, next to setupPharmacy.
        mailOrderAddress = (TextView) view.findViewById(R.id.your_visit_pharmacy_mailorder_address);
        pharmacyTypeText = (TextView) view.findViewById(R.id.your_visit_pharmacy_type);
        healthSummaryDivider = view.findViewById(R.id.your_visit_health_summary_divider);
        emailSummaryDivider = view.findViewById(R.id.your_visit_email_summary_divider);

        // Triage questions are built first. setupPharmacy runs before setupShareHealthSummary
        // because both change yourVisitLayout's visibility, so the later call decides.
        // setupPhotoStuff recreates the rows for any restored photos.
        setupTriageQuestions();

        setupPharmacy();
        setupShareHealthSummary();
        setupEmailSummary();
        setupDisclaimer();
        setupFeedback();
        setupContinueButton();
        setupPhotoStuff(view);


        return view;
    }

    /**
     * A chooser result replaces the pharmacy and redraws its section. An editor result with
     * RESULT_OK is treated as a deletion of the returned URI. Any other result code leaves the
     * state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_PHARMACY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            pharmacy = data.getParcelableExtra(PHARMACY);
            setupPharmacy();
        }

        if (requestCode == ADD_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            onPhotoAdded(uri);
        } else if (requestCode == EDIT_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            onPhotoDeleted(uri);
        }
    }

    /**
     * Clears and refills the topic list from topics. With no topics, the free-text field either
     * becomes the only input, with a no-topics hint and no label or check, or the whole topic area
     * is hidden when the installation disables other topics. With topics present, each row is
     * checked from its Topic; for example, topics A (selected) and B give two rows at positions 0
     * and 1 with only A checked.
     */
    private synchronized void setupTopics() {
        LogUtil.d(TAG, "setupTopics");

        topicsList.removeAllViews();

        // Installation-wide switch that decides whether the free-text "other topic" field is
        // offered at all.
        boolean otherVisitTopicsEnabled = MemberAppData.getInstance().getInstallationConfiguration()
                .getEnableOtherVisitTopic();
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If no Topics, show hint with No Topics String

        int position = 0;

        if (topics == null || topics.isEmpty()) {

            if (otherVisitTopicsEnabled) {
                topicsLabel.setVisibility(View.GONE);
                otherTopicCheck.setVisibility(View.GONE);
                otherTopicText.setHint(R.string.your_visit_no_topics);
            } else {
                topicsLayout.setVisibility(View.GONE);
            }

        } else {

            for (final Topic topic : topics) {
                View view = vi.inflate(R.layout.topics_list_item, topicsList, false);
                TextView title = (TextView) view.findViewById(R.id.topic_name);
                title.setText(topic.getTitle());
                view.setOnClickListener(getTopicOnClickListener(topic));
                if (topic.isSelected()) {
                    ((Checkable) view).setChecked(true);
                }
                topicsList.addView(view, position);
                position++;
            }

            if (otherVisitTopicsEnabled) {

                // The watcher keeps the other-topic row checked only while the field has text.
                otherTopicText.addTextChangedListener(otherTopicTextWatcher);

                // Clearing the text makes the watcher uncheck the other-topic row, so tapping the
                // check mark deselects the free-text topic.
                otherTopicCheck.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // if user clicks the checkbox, clear and allow selection
                        otherTopicText.setText(null);

                    }

                });

            } else {
                otherTopicCheck.setVisibility(View.GONE);
                otherTopicText.setVisibility(View.GONE);
            }

        }

        // This listener is set in every case, including the no-topics case. It hides the soft
        // keyboard once the free-text field loses focus.
        otherTopicText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }

            }

        });

    }

    /**
     * Mirrors the field's content onto otherTopicLayout: empty text unchecks the row and any text
     * checks it. For example, typing "rash" checks it and deleting the last letter unchecks it.
     */
    private TextWatcher otherTopicTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (TextUtils.isEmpty(s)) {
                otherTopicLayout.setChecked(false);

            } else {
                otherTopicLayout.setChecked(true);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}

    };

    /**
     * Toggles the row and flips the model flag together, so the checked state and the Topic stay
     * in step. The row view is cast to Checkable, so the topic row layout's root has to implement
     * it.
     */
    View.OnClickListener getTopicOnClickListener(final Topic topic) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Checkable) v).toggle();
                topic.setSelected(!topic.isSelected());
            }
        };
    }

    /**
     * Rebuilds one row per triage question. Each answer field gets its question's index as its
     * view id, so three questions give fields with ids 0, 1 and 2 in triageAnswerEditTextList.
     * Question text is rendered as HTML so links inside it can be tapped.
     */
    private synchronized void setupTriageQuestions() {
        LogUtil.d(TAG, "setupTriageQuestions");

        triageQuestionList.removeAllViews();

        triageAnswerEditTextList.clear();

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int position = 0;

        if (triageIntake == null || triageIntake.getQuestions() == null || triageIntake.getQuestions().isEmpty()) {
            triageQuestionList.setVisibility(View.GONE);
        } else {
            for (String intakeQuestion : triageIntake.getQuestions()) {

                View view = vi.inflate(R.layout.triage_question_list_item, triageQuestionList, false);

                TextView questionTextView = (TextView) view.findViewById(R.id.triage_question_text);
                EditText answerEditText = (EditText) view.findViewById(R.id.triage_question_answer_text);
                answerEditText.setId(position);
                setTextViewHTML(questionTextView, intakeQuestion);
                triageAnswerEditTextList.add(answerEditText);
                triageQuestionList.addView(view, position);
                LogUtil.d(TAG, "adding view at position " + position + " question " + intakeQuestion);

                position++;
            }
        }
    }

    /**
     * Parses the HTML and swaps every URLSpan for a span that opens the link in WebViewActivity.
     * LinkMovementMethod is set so that taps on the text reach those spans.
     */
    protected void setTextViewHTML(TextView text, String html) {

        CharSequence sequence = fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * The new span reuses the original span's start, end and flags, so it covers exactly the same
     * text. Removing the original leaves the new span as the only link over that range.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {

            public void onClick(View view) {

                // Skips the launch if the fragment is detached or its activity is finishing, when
                // there is no usable activity to start from.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Intent newIntent = WebViewActivity.makeIntent(getActivity(), span.getURL(), false);
                    startActivity(newIntent);
                }
            }

        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);

    }

    /**
     * From API 24 the flag-taking overload is used with legacy mode; older releases only have the
     * single-argument form, which is why the deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String source) {
        Spanned result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(source);
        }

        return result;
    }

    private TextView mailOrderAddress;

    /**
     * Shows one of three states. A provider who cannot prescribe gets no pharmacy section, and in
     * the match-maker flow the whole layout is hidden. With no pharmacy, a chooser row is shown.
     * Otherwise the chosen pharmacy's details are shown, and tapping them reopens the chooser. It
     * runs again whenever the chooser returns a pharmacy.
     */
    private void setupPharmacy() {

        if (!providerCanPrescribe) {

            pharmacyLayout.setVisibility(View.GONE);

            if (matchMakerFlow) {
                // setupShareHealthSummary runs afterwards and sets this layout visible again when
                // the health summary is offered.
                yourVisitLayout.setVisibility(View.GONE);
            }

        } else if (pharmacy == null) {

            yourVisitLayout.setVisibility(View.VISIBLE);

            pharmacyLayout.setVisibility(View.VISIBLE);
            pharmacyView.setVisibility(View.VISIBLE);
            pharmacyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChoosePharmacy();
                }
            });
            pharmacyInfoView.setVisibility(View.GONE);

            // Only reached when no pharmacy is set, so the notice appears in place of details for
            // a pharmacy that is no longer valid.
            if (hasEndDatedPharmacy) {
                CustomAlertDialogFragment.showSimpleDialog(getActivity(), PHARMACY_END_DATED_DIALOG_TAG,
                        R.string.your_visit_end_dated_pharmacy);
            }

        } else {
            yourVisitLayout.setVisibility(View.VISIBLE);

            pharmacyLayout.setVisibility(View.VISIBLE);
            pharmacyView.setVisibility(View.GONE);
            pharmacyInfoView.setVisibility(View.VISIBLE);

            pharmacyNameText.setText(pharmacy.getName());

            // Joins the two address lines with a comma when both exist. For example, "12 Main St"
            // and "Suite 4" give "12 Main St, Suite 4". Only the second line gives "Suite 4", and
            // neither gives an empty string.
            String address = "";
            if (pharmacy.getAddress1() != null) {
                if (pharmacy.getAddress2() != null) {
                    address = pharmacy.getAddress1() + ", " + pharmacy.getAddress2();
                } else {
                    address = pharmacy.getAddress1();
                }
            } else {
                if (pharmacy.getAddress2() != null) {
                    address = pharmacy.getAddress2();
                }
            }

            pharmacyAddress1Text.setText(address);
            pharmacyCityStateZipText.setText(
                    pharmacy.getCity() + ", " + pharmacy.getState() + " " + pharmacy.getZipCode());

            pharmacyInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChoosePharmacy();
                }
            });

            // For a mail-order pharmacy, the member's formatted shipping address is shown. Tapping
            // that section opens the chooser with the current pharmacy passed in.
            if (pharmacy.isMailOrder()) {

                String moaddress = PharmacyUtils.getFormattedShippingAddress(getActivity(),
                        MemberAppData.getInstance().getMemberInfo());
                mailOrderAddress.setText(moaddress);
                mailOrderSection.setVisibility(View.VISIBLE);
                mailOrderDivider.setVisibility(View.VISIBLE);
                mailOrderSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoosePharmacy(pharmacy);
                    }
                });

            } else {
                mailOrderSection.setVisibility(View.GONE);
                mailOrderDivider.setVisibility(View.GONE);
            }

            // The specialty label is shown in upper case, for example "retail" becomes "RETAIL".
            pharmacyTypeText.setText(pharmacy.getSpecialitiesToDisplaystr().toUpperCase());

            // One formatter for the app's supported locale formats both the phone and the fax
            // digits. Each of phone, fax and email is hidden when it is null or empty.
            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(
                    Utils.getSupportedLocale(getContext()));
            // only show if numbers are available
            if (pharmacy.getPhone() != null && !pharmacy.getPhone().equals("")) {
                String formattedPhone = phoneFormatter.displayStringForDigits(pharmacy.getPhone());
                pharmacyPhoneText.setText(formattedPhone);
                pharmacyPhoneText.setVisibility(View.VISIBLE);
            } else {
                pharmacyPhoneText.setVisibility(View.GONE);
            }

            if (pharmacy.getFax() != null && !pharmacy.getFax().equals("")) {
                String formattedFax = phoneFormatter.displayStringForDigits(pharmacy.getFax());
                pharmacyFaxText.setText(formattedFax);
                pharmacyFaxText.setVisibility(View.VISIBLE);
            } else {
                pharmacyFaxText.setVisibility(View.GONE);
            }

            if (pharmacy.getEmail() != null && !pharmacy.getEmail().equals("")) {
                pharmacyEmailText.setText(pharmacy.getEmail());
                pharmacyEmailText.setVisibility(View.VISIBLE);
            } else {
                pharmacyEmailText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * When offered, picks one of four texts: a dependent gets the dependent wording, and
     * electronic prescribing adds medication-history wording. For example, a dependent with
     * electronic prescribing gets the medication-history dependent text. The image asks the
     * listener for the summary, and unchecking the box reports the checkbox to the listener.
     */
    private void setupShareHealthSummary() {
        if (showShareHealthSummary) {

            yourVisitLayout.setVisibility(View.VISIBLE);

            shareHealthSummaryView.setVisibility(View.VISIBLE);

            String shareHealthSummaryString;
            boolean electronicRxEnabled = MemberAppData.getInstance().getInstallationConfiguration()
                    .isElectronicRxEnabled();

            if (dependent != null) {
                if (electronicRxEnabled) {
                    shareHealthSummaryString = getString(R.string.share_health_summary_medication_history_dependent_text);
                } else {
                    shareHealthSummaryString = getString(R.string.share_health_summary_dependent_text);
                }
            } else {
                if (electronicRxEnabled) {
                    shareHealthSummaryString = getString(R.string.share_health_summary_medication_history_text);
                } else {
                    shareHealthSummaryString = getString(R.string.share_health_summary_text);
                }
            }
            shareHealthSummaryText.setText(shareHealthSummaryString);

            shareHealthSummaryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    healthSummaryListener.requestHealthSummary();
                }
            });

            shareHealthSummaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        healthSummaryListener.onHealthSummaryUnChecked(buttonView);
                    }
                }
            });

            // The divider is dropped in the match-maker flow when the provider cannot prescribe,
            // because setupPharmacy has already hidden the pharmacy section.
            if (matchMakerFlow && !providerCanPrescribe) {
                healthSummaryDivider.setVisibility(View.GONE);
            } else {
                healthSummaryDivider.setVisibility(View.VISIBLE);
            }
        } else {
            shareHealthSummaryView.setVisibility(View.GONE);
            healthSummaryDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The email-summary opt-in exists only in the phone flow; continueAfterValidate reads it under
     * the same condition.
     */
    private void setupEmailSummary() {
        if (ivrFlow) {
            emailSummaryView.setVisibility(View.VISIBLE);
            emailSummaryDivider.setVisibility(View.VISIBLE);
        } else {
            emailSummaryView.setVisibility(View.GONE);
            emailSummaryDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The disclaimer section is always shown. The title is legal_entity_nopps_title in the
     * match-maker flow and legal_entity_nopp_title otherwise, and validateAndContinue repeats the
     * same choice for its warning.
     */
    private void setupDisclaimer() {
        String policyTitle = matchMakerFlow ?
                getString(R.string.legal_entity_nopps_title) :
                getString(R.string.legal_entity_nopp_title);
        disclaimerSection.setVisibility(View.VISIBLE);
        disclaimerDivider.setVisibility(View.VISIBLE);
        disclaimerText.setText(getString(R.string.your_visit_privacy_policy, policyTitle));

        disclaimerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDisclaimers();
            }
        });
    }

    /**
     * With feedback off, the whole block is hidden, so validateAndContinue never checks the
     * answer.
     */
    private void setupFeedback() {
        if (isFeedbackShown) {
            consumerFeedbackText.setText(feedbackQuestion);
            buildConsumerFeedbackDropDown(consumerFeedbackView);
        } else {
            consumerFeedbackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The passed view is cast to Spinner, so the feedback view in the layout must be one. Index 0
     * holds a placeholder, so spinner position n maps to feedbackResponses[n - 1].
     */
    private void buildConsumerFeedbackDropDown(View view) {
        Spinner spinner = (Spinner) view;

        List<String> spinnerData = new ArrayList<>();
        // Placeholder first, then the responses in their order. For example, responses "Yes" and
        // "No" give placeholder, "Yes", "No".
        spinnerData.add(getResources().getString(R.string.wrapup_consumer_feedback_question_placeholderText));
        Collections.addAll(spinnerData, feedbackResponses);

        spinner.setAdapter(new SpinnerAdapter(getActivity(), spinnerData));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Position 0 is the placeholder and gives null. For the example above, position 2
                // gives "No". Any selection also clears the error shown by validateAndContinue.
                if (pos >= 1 && pos <= feedbackResponses.length) {
                    feedbackAnswer = feedbackResponses[pos - 1];
                } else {
                    feedbackAnswer = null;
                }
                consumerFeedbackErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                //do nothing here
            }
        });
        view.setVisibility(View.VISIBLE);
    }


    /**
     * All checks and the hand-off to the host happen in validateAndContinue.
     */
    private void setupContinueButton() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndContinue();
            }
        });
    }

    /**
     * Checks run in a fixed order, and the first one that fails decides the outcome. A missing
     * feedback answer shows the inline error. A mail-order pharmacy with no shipping address, or
     * an unchecked disclaimer, shows a dialog. A prescribing provider with no pharmacy gets a
     * yes/no prompt. Only when all pass does it continue directly.
     */
    private void validateAndContinue() {
        // The shipping address is computed up front, and its emptiness is checked only for a
        // mail-order pharmacy.
        String moaddress = PharmacyUtils.getFormattedShippingAddress(getActivity(),
                MemberAppData.getInstance().getMemberInfo());


        if (isFeedbackShown && feedbackAnswer == null) {
            consumerFeedbackErrorView.setVisibility(View.VISIBLE);
            return;
        } else if (moaddress.isEmpty() && pharmacy != null && pharmacy.isMailOrder()) {
            String message = getString(R.string.your_visit_shipping_address_unavailable);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else if (!disclaimerCheckBox.isChecked()) {
            String policyTitle = matchMakerFlow ?
                    getString(R.string.legal_entity_nopps_title) :
                    getString(R.string.legal_entity_nopp_title);
            String message = getString(R.string.your_visit_privacy_policy_unchecked, policyTitle);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else if (providerCanPrescribe && pharmacy == null) {
            // Any earlier copy of the prompt is removed in the same transaction, so only one
            // prompt is showing. Adding to the back stack lets back navigation dismiss it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(SELECT_PHARMACY_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            CustomAlertDialogBuilderParams builderParams = new CustomAlertDialogBuilderParams();
            // The prompt is built as a two-button dialog with yes and no.
            builderParams.buildTwoButtonDialog(getString(R.string.your_visit_choose_pharmacy_text), R.string.misc_yes,
                    R.string.misc_no, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(builderParams);
            // Yes opens the chooser, whose result returns through onActivityResult. No continues
            // without a pharmacy.
            dialogFragment.setListener(new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    dialogFragment.dismiss();
                    showChoosePharmacy();
                }

                @Override
                public void onNegativeClick(int id) {
                    dialogFragment.dismiss();
                    continueAfterValidate();
                }
            });

            // Showing the dialog with this transaction commits it under the prompt's tag.
            dialogFragment.show(ft, SELECT_PHARMACY_DIALOG_TAG);

        } else {
            continueAfterValidate();
        }
    }

    /**
     * Collects the values and calls the listener. Each Boolean stays null when its section is not
     * offered. The other topic is read whenever its field is enabled, so an empty field gives ""
     * rather than null.
     */
    private void continueAfterValidate() {

        Boolean showShareHealthSummary = null;

        if (this.showShareHealthSummary) {
            showShareHealthSummary = shareHealthSummaryCheckBox.isChecked();
        }

        Boolean showEmailSummary = null;

        if (ivrFlow) {
            showEmailSummary = emailSummaryCheckBox.isChecked();
        }

        if (otherTopicText.isEnabled()) {
            otherTopic = otherTopicText.getText().toString();
        } else {
            otherTopic = null;
        }
        ArrayList<String> triageAnswers = null;
        // Answers are read in the order of triageAnswerEditTextList, which is question order. With
        // no questions the list is null rather than empty.
        if (!triageAnswerEditTextList.isEmpty()) {
            triageAnswers = new ArrayList<>();
            for (EditText triageAnswer : triageAnswerEditTextList) {
                triageAnswers.add(triageAnswer.getText().toString());
            }
        }

        // topics goes out as the same list, with selected flags set by the row listeners.
        yourVisitListener.onYourVisitContinue(pharmacy, topics, otherTopic, triageAnswers, showShareHealthSummary,
                showEmailSummary, feedbackAnswer);
    }

    /**
     * The result comes back to onActivityResult under SELECT_PHARMACY_REQUEST_CODE.
     * ignoreFormulary comes from the provider passed to newInstance.
     */
    private void showChoosePharmacy() {
        Intent nextIntent = ChoosePharmacyActivity.makeIntent(getActivity(), ignoreFormulary);
        startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
    }

    /**
     * Same as the other overload, but it also passes the current pharmacy; the mail-order section
     * uses this form.
     */
    private void showChoosePharmacy(Pharmacy pharmacy) {
        Intent nextIntent = ChoosePharmacyActivity.makeIntent(getActivity(), ignoreFormulary, pharmacy);
        startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
    }

    /**
     * Does nothing if a disclaimer dialog with this tag already exists, so repeated taps open one
     * dialog.
     */
    private void showDisclaimers() {
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag(SHOW_DISCLAIMERS_DIALOG_TAG);
        if (prev == null) {
            if (matchMakerFlow) {
                String title = getString(R.string.legal_entity_first_available_title);
                // In the match-maker flow, the dialog gets one block of content: the legal
                // entity's content if it is present, otherwise the disclaimer's content, otherwise
                // null.
                ShowDisclaimerDialogFragment.newInstance(title, (legalEntity != null) ? legalEntity.getContent() :
                        (disclaimer != null) ? disclaimer.getContent() :
                            null)
                        .show(fm, SHOW_DISCLAIMERS_DIALOG_TAG);
            } else {
                // Outside the match-maker flow, both objects go to the dialog as they are,
                // including nulls.
                ShowDisclaimerDialogFragment.newInstance(disclaimer, legalEntity).show(fm, SHOW_DISCLAIMERS_DIALOG_TAG);
            }
        }
    }

    /**
     * Binds the attachment views and wires the info and attach buttons. It then recreates a row
     * for each restored URI in list order, which keeps row indexes aligned with photoUris. Only
     * rows whose URI is in uploadedPhotos get the edit click; other restored rows get none.
     */
    @SuppressWarnings("JavaDoc")
    /* Start of Photo Attachment Code */
    private void setupPhotoStuff(View view) {
        photoAttachmentContainer = (LinearLayout) view.findViewById(R.id.photo_attachment_container);
        attachPhotoText = (TextView) view.findViewById(R.id.attach_photo_text);
        attachPhotoButtonContainer = (LinearLayout) view.findViewById(R.id.attach_photo_container);

        // Start photo info button
        ImageView btn_photoInfo = (ImageView) view.findViewById(R.id.btn_attachment);
        btn_photoInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the attachment notice dialog.
                showAddPhotoDisclaimer();
            }
        });

        attachmentUploadingContainer = (LinearLayout) view.findViewById(R.id.attachment_uploading_container);
        attachPhotoButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Photo capture starts only after the permission check.
                checkPermissions();
            }
        });


        for (final Uri photoUri : photoUris) {
            View row = addPhotoRow(photoUri);
            if (uploadedPhotos.containsKey(photoUri)) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editPhoto(photoUri);
                    }
                });
            }
        }

    }

    /**
     * Shows a single OK dialog with the add-photo notice under the tag "photo_disclaimer".
     */
    public void showAddPhotoDisclaimer() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.add_photo_disclaimer_intake, R.string.misc_ok, true);
        CustomAlertDialogFragment.showDialog(getActivity(), "photo_disclaimer", params, null);
    }

    /**
     * Collects camera and storage permissions that are not yet granted. With none missing, it goes
     * straight to capture; otherwise it asks for just the missing ones.
     */
    public void checkPermissions() {
        List<String> deniedPermissions = new ArrayList<>(2);
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!deniedPermissions.isEmpty()) {
            requestPermissions(deniedPermissions);
        } else {
            addPhoto();
        }
    }

    /**
     * Turns the list into an array and asks for the permissions under REQUEST_PERMISSIONS, so the
     * answer comes back to onRequestPermissionsResult.
     */
    private void requestPermissions(List<String> permissions) {
        if (permissions != null && !permissions.isEmpty()) {
            String permissionsToRequest[] = new String[permissions.size()];
            requestPermissions(permissions.toArray(permissionsToRequest), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Finds the first denied permission. An empty result array with permissions named is treated
     * as denied. Capture starts only when nothing was denied; a denial does nothing further.
     * Results for other request codes are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.d(TAG, "onRequestPermissionsResult");
        String deniedPermission = null;
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (i < permissions.length) {
                            deniedPermission = permissions[i];
                            break;
                        }
                    }
                }
            } else if (permissions.length > 0) {
                deniedPermission = permissions[0];
            }

            if (deniedPermission == null) {
                LogUtil.d(TAG, "onRequestPermissionsResult - all granted");
                addPhoto();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The captured photo's URI comes back through onActivityResult under ADD_PHOTO_REQUEST_CODE.
     */
    public void addPhoto() {
        Intent nextIntent = new Intent(getActivity(), TakePhotoActivity.class);
        startActivityForResult(nextIntent, ADD_PHOTO_REQUEST_CODE);
    }

    /**
     * The editor gets the URI and the record stored for it. Rows only get this click after an
     * upload succeeds, so the record is present.
     */
    public void editPhoto(Uri uri) {
        // Edit photo Data - delete or send to Photo Attachment Activity
        DocumentRecord documentRecord = uploadedPhotos.get(uri);
        Intent nextIntent = EditPhotoActivity.makeIntent(getActivity(), uri, documentRecord);
        startActivityForResult(nextIntent, EDIT_PHOTO_REQUEST_CODE);
    }

    private void onPhotoAdded(final Uri photoUri) {
        // A URI that already has an upload record is rejected with a dialog and is not added
        // again.
        if (uploadedPhotos.containsKey(photoUri)) {
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), DIALOG_PHOTO_ALREADY_ADDED,
                    R.string.attachment_already_added);
        } else {
            photoUris.add(photoUri);
            attachmentUploadingContainer.setVisibility(View.VISIBLE);
            attachPhotoButtonContainer.setVisibility(View.GONE);
            // The new row is appended at the end, the same place as the URI in photoUris. It stays
            // dimmed to 0.4 alpha until the upload succeeds.
            addPhotoRow(photoUri).setAlpha(0.4f);
            uploadPhoto(photoUri);
        }
    }

    /**
     * Starts the upload by adding a tagged UploadDocumentResponderFragment with no UI. When the
     * visit is for a dependent, the dependent's encrypted id goes with it. Navigation stays
     * disabled until success or until a failure is handled.
     */
    private void uploadPhoto(final Uri photoUri) {
        Fragment f = UploadDocumentResponderFragment.newInstance(photoUri, dependent == null ? null :
                dependent.getId().getEncryptedId());
        getFragmentManager().beginTransaction().add(f, UploadDocumentResponderFragment.TAG).commit();
        disableNavigationButtons();
    }

    /**
     * Restores the attach button and records the upload. It finds the row by the URI's index in
     * photoUris, sets it to full opacity and makes it open the editor. If the URI is no longer
     * listed, only the record is kept.
     */
    public void onPhotoUploadSuccess(final Uri photoUri, DocumentRecord documentRecord) {
        attachmentUploadingContainer.setVisibility(View.GONE);
        attachPhotoButtonContainer.setVisibility(View.VISIBLE);
        uploadedPhotos.put(photoUri, documentRecord);
        int photoIndex = photoUris.indexOf(photoUri);
        if (photoIndex >= 0) {
            View row = photoAttachmentContainer.getChildAt(photoIndex);
            row.setAlpha(1.0f);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPhoto(photoUri);
                }
            });
        }
        enableNavigationButtons();
    }

    /**
     * Maps the failure reason to a message. NETWORK and UNKNOWN get Retry and Cancel: Retry
     * uploads the same URI again, and Cancel drops the photo. The other reasons get a single OK
     * that drops the photo. Reasons not listed keep the generic message and the single button.
     */
    public void onPhotoUploadFailure(final Uri photoUri,
            UploadDocumentResponderFragment.UploadDocumentFailureReason failureReason) {

        int errorResId = R.string.attachment_upload_failed_message_generic;
        boolean isNeutralButton = false;
        switch (failureReason) {
            case FILE_TYPE_INVALID:
                errorResId = R.string.attachment_upload_failed_message_file_invalid;
                break;
            case CONFLICT:
                errorResId = R.string.attachment_upload_failed_message_generic;
                break;
            case FILE_VIRUS_SCAN_FAILED:
                errorResId = R.string.attachment_upload_failed_message_virus;
                break;
            case DEPENDENT_NOT_FOUND:
                errorResId = R.string.attachment_upload_failed_message_generic;
                break;
            case NETWORK:
                errorResId = R.string.attachment_upload_failed_message_connectivity;
                isNeutralButton = true;
                break;
            case UNKNOWN:
                errorResId = R.string.attachment_upload_failed_message_generic;
                isNeutralButton = true;
                break;
        }

        String message = getString(errorResId);

        CustomAlertDialogBuilderParams builderParams = new CustomAlertDialogBuilderParams();
        builderParams.setTitleResId(R.string.attachment_upload_failed_title);
        // On retry, the row stays dimmed, and uploadPhoto disables navigation again.
        if (isNeutralButton) {
            builderParams.buildTwoButtonDialog(message, R.string.attachment_upload_failed_retry,
                    R.string.misc_cancel, false);
            CustomAlertDialogFragment.showDialog(getActivity(), DIALOG_UPLOAD_FAILED, builderParams, new
                    CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int dialogId) {
                            uploadPhoto(photoUri);
                        }

                        @Override
                        public void onNegativeClick(int dialogId) {
                            handleUploadFailure(photoUri);
                        }
                    });
        } else {
            // A single OK is the only choice here, and pressing it removes the failed photo.
            builderParams.buildOneButtonDialog(message, R.string.misc_ok, false);
            CustomAlertDialogFragment.showDialog(getActivity(), DIALOG_UPLOAD_FAILED, builderParams, new
                    CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int dialogId) {
                            handleUploadFailure(photoUri);
                        }

                        @Override
                        public void onNegativeClick(int dialogId) {
                            //do nothing here
                        }
                    });
        }

    }

    /**
     * Removes the failed photo's row and list entry and puts the attach controls back. It then
     * re-enables the buttons that uploadPhoto disabled.
     */
    private void handleUploadFailure(final Uri photoUri) {
        removePhotoRow(photoUri);
        attachmentUploadingContainer.setVisibility(View.GONE);
        attachPhotoButtonContainer.setVisibility(View.VISIBLE);
        enableNavigationButtons();
    }

    /* Add a horizontal row to container in view for the uploaded photo */
    private View addPhotoRow(Uri photoUri) {
        // Appends a row at the end of the container, so callers must add rows in the same order as
        // photoUris. It loads a fitted, center-cropped thumbnail, shows the file name from the
        // content resolver, and relabels the attach text to "add another image".
        LogUtil.i(TAG, "photo uri" + photoUri.toString());

        Activity context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.photo_attachment_row, photoAttachmentContainer, false);

        photoAttachmentContainer.addView(view);
        ImageView attachmentImage = (ImageView) view.findViewById(R.id.photo_attachment_image);
        Picasso.with(context).load(photoUri).fit().centerCrop().into(attachmentImage);

        TextView attachmentText = (TextView) view.findViewById(R.id.photo_attachment_name);
        attachmentText.setText(Utils.getNameFromUri(photoUri, context.getContentResolver()));

        attachPhotoText.setText(R.string.add_another_image);
        return view;
    }

    /**
     * Drops both the upload record and the row, so the URI can be attached again later.
     */
    private void onPhotoDeleted(Uri photoUri) {
        uploadedPhotos.remove(photoUri);
        removePhotoRow(photoUri);
    }

    /**
     * Removes the child view and the list entry at the same index, which keeps them aligned. For
     * example, removing b from a, b, c removes row 1 and leaves a, c. The label goes back to "add
     * image" once no photos remain.
     */
    private void removePhotoRow(Uri photoUri) {
        int photoIndex = photoUris.indexOf(photoUri);
        if (photoIndex >= 0) {
            photoAttachmentContainer.removeViewAt(photoIndex);
            photoUris.remove(photoIndex);
            attachPhotoText.setText(photoUris.isEmpty() ? R.string.add_image : R.string.add_another_image);
        }
    }


    /* prevent edit while uploading */
    private void disableNavigationButtons() {
        // Disables the continue button and every view that opens the pharmacy chooser.
        // enableNavigationButtons reverses this after a successful upload or once a failure is
        // handled.
        continueButton.setEnabled(false);
        pharmacyView.setEnabled(false);
        pharmacyInfoView.setEnabled(false);
        mailOrderSection.setEnabled(false);
    }

    private void enableNavigationButtons() {
        continueButton.setEnabled(true);
        pharmacyView.setEnabled(true);
        pharmacyInfoView.setEnabled(true);
        mailOrderSection.setEnabled(true);
    }


    /**
     * Spinner adapter whose first item is a placeholder that cannot be picked. The closed spinner
     * uses the adapter's default view with the multiline layout passed to super.
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {

        private final List<String> spinnerData;

        SpinnerAdapter(Context context, List<String> spinnerData) {
            super(context, R.layout.multiline_consumer_feedback_spinner, spinnerData);
            this.spinnerData = spinnerData;
        }

        /**
         * Only position 0, the placeholder, is disabled.
         */
        @Override
        public boolean isEnabled(int position) {

            // Disable the first item from Spinner. First item will be use for hint.
            return position >= 1;
        }

        /**
         * Returning false makes the list check isEnabled for each position, which keeps the
         * placeholder disabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Views are inflated fresh each time without reusing convertView. The placeholder gets an
         * empty row so it does not appear as an option, and the other rows show their text in
         * android.R.id.text1.
         */
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (position == 0) {
                view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
            } else {
                view = vi.inflate(R.layout.multiline_consumer_feedback_dropdown_item, parent, false);
                TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position));
            }
            return view;
        }
    }

}
