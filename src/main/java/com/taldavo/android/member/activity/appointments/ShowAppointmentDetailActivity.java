/*
 * Shows the details of one appointment and lets the member start the visit or cancel it. The
 * activity hosts an AppointmentFragment and a headless MemberUpdatesPollingResponderFragment, and
 * each copy keeps its own appointment. A start-visit click in the fragment reaches the activity
 * through OnStartAppointmentClickListener, which requests provider info; onProviderInfoUpdated
 * then launches StartVisitActivity. The refreshOnResume flag makes the activity re-fetch the
 * appointment when it comes back, and onAppointmentUpdated pushes the result into the fragment. A
 * cancel request adds a CancelAppointmentResponderFragment, and the activity's cancel callbacks
 * then navigate away or show an error dialog.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.AppointmentResponderFragment;
import com.taldavo.android.member.fragment.CancelAppointmentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * <p>
 * {@link Activity} to show details of an existing {@link Appointment}. This screen is constructed using
 * a single {@link AppointmentFragment}. Buttons are provided to initiate a new engagement or to cancel
 * the existing appointment where applicable.
 * </p>
 * <p>
 * Parameters:<br/>
 * <code>appointment</code> The appointment to be shown.<br/>
 * <code>fromEmailLink</code> Indicates if this activity was launched from an email link.<br/>
 * <code>showUpcomingAppointment</code> Indicates if the appointment is shown as an upcoming appointment.
 * </p>
 * @see android.app.Activity
 * @see android.support.v4.app.Fragment
 */
public class ShowAppointmentDetailActivity extends BaseApplicationFragmentActivity implements AppointmentResponderFragment
        .OnAppointmentUpdatedListener, MemberUpdatesPollingResponderFragment.OnMemberUpdatesPollingListener,
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener, OnStartAppointmentClickListener,
        CancelAppointmentResponderFragment.onCancelAppointmentListener {

    /**
     * Tag for LogUtil calls, built from the fully qualified class name.
     */
    private static final String LOG_TAG = ShowAppointmentDetailActivity.class.getName();

    /**
     * Used only by AppointmentFragment.newInstance and getShownIndex; makeIntent never writes it,
     * so a fragment built from the intent extras reports index 0.
     */
    private static final String INDEX = "index";
    /**
     * These keys are shared by the intent extras, the fragment arguments and the saved state, so a
     * renamed key must change for every reader at once.
     */
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String SHOW_UPCOMING_APPOINTMENT = "showUpcomingAppointment";
    private static final String APPOINTMENT = "appointment";
    private static final String REFRESH_ON_RESUME = "refreshOnResume";

    /**
     * Tags for headless responder fragments, which are added with
     * FragmentTransaction.add(fragment, tag) and have no container view.
     */
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponder";
    private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    private static final String CANCEL_APPOINTMENT_RESPONDER_TAG = "CancelAppointmentResponder";

    /**
     * Current appointment: set from the intent in onCreate and replaced in onAppointmentUpdated.
     * It stays null when onCreate takes the login branch.
     */
    Appointment appointment;
    boolean fromEmailLink;
    boolean showUpcomingAppointment;
    /**
     * Set when a visit is started and consumed once in onResumeFragments. It is saved in
     * onSaveInstanceState so it survives activity recreation.
     */
    boolean refreshOnResume = false;

    /**
     * Creates an {@link android.content.Intent} for starting this activity. When {@code fromEmailLink} is set, this
     * method expects that the {@link com.taldavo.android.member.entities.member.MemberInfo} has already been
     * loaded and stored in {@link MemberAppData}.
     * @param context The context to use
     * @param appointment The {@link Appointment} to be shown
     * @param fromEmailLink Indicates if the activity is opened from an email link.
     * @return an {@link android.content.Intent} suitable for starting this {@link android.app.Activity}
     */
    public static Intent makeIntent(final Context context, final Appointment appointment, final boolean fromEmailLink) {

        // This overload writes no SHOW_UPCOMING_APPOINTMENT extra, so onCreate reads false: the
        // header is shown and back navigation returns to ShowAppointmentsActivity.
        Intent intent = new Intent(context, ShowAppointmentDetailActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        return intent;
    }

    /**
     * Creates an {@link android.content.Intent} for starting this activity. When {@code fromEmailLink} is set, this
     * method expects that the {@link com.taldavo.android.member.entities.member.MemberInfo} has already been
     * loaded and stored in {@link MemberAppData}.
     * @param context The context to use
     * @param appointment The {@link Appointment} to be shown
     * @param fromEmailLink Indicates if the activity is opened from an email link.
     * @param showUpcomingAppointment {@code true} hides the header and uses the default back navigation
     * @return an {@link android.content.Intent} suitable for starting this {@link android.app.Activity}
     */
    public static Intent makeIntent(final Context context, final Appointment appointment, final boolean fromEmailLink,
    		final boolean showUpcomingAppointment) {

    	// Unlike the three-argument overload, this one writes all three extras, letting the caller
    	// choose upcoming mode explicitly.
    	Intent intent = new Intent(context, ShowAppointmentDetailActivity.class);
    	intent.putExtra(APPOINTMENT, appointment);
    	intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
    	intent.putExtra(SHOW_UPCOMING_APPOINTMENT, showUpcomingAppointment);
    	return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The login check below decides whether anything else in onCreate runs at all.
        super.onCreate(savedInstanceState);

        MemberAppData memberAppData = MemberAppData.getInstance();
        // Without a device token or an account key the member must log in first. The layout, the
        // fields and the fragments are then left unset.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        }
        else {

            // The layout must contain the appointment_detail_content container that the details
            // fragment is added to and later looked up by.
            setContentView(R.layout.appointment_details);

            // these arguments depend on what was passed in makeIntent
            final Intent intent = getIntent();
            // The parcelable extra put in makeIntent; it is null if the extra is absent.
            appointment = intent.getParcelableExtra(APPOINTMENT);
            fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);
            showUpcomingAppointment = intent.getBooleanExtra(SHOW_UPCOMING_APPOINTMENT, false);

            // Fragments are added only on first creation; after recreation the FragmentManager
            // restores the ones already added, and adding them again would duplicate them.
            if (savedInstanceState == null) {
                AppointmentFragment details = new AppointmentFragment();
                // The whole extras bundle becomes the fragment's arguments. The fragment therefore
                // reads the same APPOINTMENT, FROM_EMAIL_LINK and SHOW_UPCOMING_APPOINTMENT keys,
                // while INDEX is absent.
                details.setArguments(getIntent().getExtras());
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.appointment_detail_content, details);

                // Add the polling responder to receive member updates
                final MemberUpdatesPollingResponderFragment memberUpdatesResponderFragment = new MemberUpdatesPollingResponderFragment();
                // Headless responder added by tag; its member-update callbacks (reminders,
                // modified appointments) arrive at this activity.
                ft.add(memberUpdatesResponderFragment, "memberUpdatesPollingResponder");
                ft.commit();
            }
            else {
                // Restore whether the appointment should be refreshed on resume
                refreshOnResume = savedInstanceState.getBoolean(REFRESH_ON_RESUME);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The action-bar up button is routed through the same logic as the hardware back
            // button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // The superclass result is returned for every item, including home after it has been
        // handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");

        // Outside upcoming mode, back reopens the appointment list. FLAG_ACTIVITY_CLEAR_TOP brings
        // an existing list instance forward and finishes the activities above it, and finish()
        // then removes this screen. In upcoming mode the default back behaviour applies.
        if (!showUpcomingAppointment) {
            final Intent intent = ShowAppointmentsActivity.makeIntent(this, null, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResumeFragments() {
        // onResumeFragments runs once the fragments are resumed, so the transaction in
        // refreshAppointment is committed while the fragment state is live. The flag is cleared so
        // the refresh happens once per return.
        super.onResumeFragments();
        if (refreshOnResume) {
            LogUtil.d(LOG_TAG, "onResume - refreshing appointment");
            refreshAppointment();
            refreshOnResume = false;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a pending refresh alive if the activity is destroyed while StartVisitActivity is
        // in front.
        outState.putBoolean(REFRESH_ON_RESUME, refreshOnResume);
    }

    @Override
    public void onStartAppointmentClicked() {

        // Refresh the appointment when this activity resumes
        refreshOnResume = true;

        // Retrieve the provider info needed to start the visit
        Utils.fetchProviderInfo(appointment.getProvider(), this, PROVIDER_INFO_RESPONDER_TAG);
    }

    /**
     * Fetches the appointment again by its encrypted engagement id; the result arrives in
     * onAppointmentUpdated or onAppointmentError.
     */
    public void refreshAppointment() {
        // Uses the id of the currently held appointment, so the activity must have got past the
        // login branch of onCreate.
        String engagementId = appointment.getEngagementId().getEncryptedId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AppointmentResponderFragment responder = AppointmentResponderFragment.newInstance(engagementId);
        ft.add(responder, APPOINTMENT_RESPONDER_TAG);
        // commitAllowingStateLoss does not throw if the state has already been saved, because this
        // runs from callbacks such as reminder dismissal and polling.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onAppointmentUpdated(final Appointment updatedAppointment) {
        // The engagement id is read only for logging.
        String engagementId = updatedAppointment.getEngagementId().getEncryptedId();
        LogUtil.d(LOG_TAG, "retrieved appointment for engagemetId=" + engagementId);
        // The activity's copy is replaced first, so a later start-visit or refresh uses the new
        // data even if the fragment is gone.
        appointment = updatedAppointment;
        // The fragment is found by its container id; it is null if it has not been created yet,
        // and then only the activity copy is updated.
        AppointmentFragment appointmentFragment = (AppointmentFragment) getSupportFragmentManager().findFragmentById(R.id.appointment_detail_content);
        if (appointmentFragment != null) {
            appointmentFragment.updateAppointment(updatedAppointment);
        }
        else {
            LogUtil.d(LOG_TAG, "Fragment not found");
        }
    }

    @Override
    public void onAppointmentError() {
        // Logs the id of the appointment that was being fetched; the held appointment is left
        // unchanged.
        String engagementId = appointment.getEngagementId().getEncryptedId();
        LogUtil.e(LOG_TAG, "error trying to get appointment for engagemetId=" + engagementId);
    }

    @Override
    public boolean canShowAppointmentReminder(final AppointmentReminder appointmentReminder) {

        LogUtil.d(LOG_TAG, "canShowAppointmentReminder called");
        final String reminderPersistentId = appointmentReminder.getEngagementId().getPersistentId();
        // Returns true, allowing the reminder, when no appointment is held, when the reminder's
        // persistent id belongs to another engagement, or when this appointment is still EARLY.
        // For example, if both ids are equal and the status is ON_TIME, the result is false: the
        // screen already offers the start button.
        return appointment == null || !appointment.getEngagementId().getPersistentId().equals(reminderPersistentId) ||
		        appointment.getCheckInStatus() == Appointment.CheckInStatus.EARLY;
    }

    @Override
    public void onAppointmentReminderDismissed() {

        LogUtil.d(LOG_TAG, "onAppointmentReminderDismissed called");
        // A dismissed reminder may mean the appointment state changed, so it is reloaded.
        refreshAppointment();
    }

    @Override
    public void onAppointmentsModified(final long appointmentsTimestamp) {
        LogUtil.d(LOG_TAG, "onAppointmentsModified called");
        //Since a modification to the Account's appointments has been registered, we need to update the Timestamp in memberAppData;
        if (appointmentsTimestamp != 0) {
            final MemberAppData memAppData = MemberAppData.getInstance();
            memAppData.setAppointmentsTimestamp(appointmentsTimestamp);
        }

        //refresh the page
        refreshAppointment();
    }

    @Override
    public void onProviderInfoUpdated(final ProviderInfo providerInfo) {

        // Starts the visit with the held appointment and the fetched provider info. setFlags
        // replaces any flags, and SINGLE_TOP reuses the visit screen if it is already on top
        // instead of stacking a second one.
        final Intent intent = StartVisitActivity.makeIntent(this, appointment, providerInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onCancelAppointmentResponse() {
        // After a successful cancel, normal mode goes back to the appointment list through
        // onBackPressed. Upcoming mode, where back would just pop this screen, opens the practice
        // providers screen with CLEAR_TOP and finishes this one.
        if (!showUpcomingAppointment) {
            onBackPressed();
        }
        else {
            final Intent intent = ShowPracticeProvidersActivity.makeIntent(this, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCancelAppointmentErrorResponse() {
        LogUtil.i(LOG_TAG, "Error cancelling appointment");
        // One-button error dialog; the true flag is passed through to buildOneButtonDialog
        // unchanged.
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.appointment_details_cancelAppointment_error_text, R.string.misc_ok, true);
        CustomAlertDialogFragment.showDialog(this, "cancel_appointment_error", params, null);
    }

    /**
     * Fragment showing the details of an appointment. Depending on the appointment's disposition and check-in
     * status it offers to start the visit, to cancel the appointment or to contact the practice.
     */
    public static class AppointmentFragment extends TrackingFragment {

        /**
         * Fragment copies of the data, filled from the arguments in onCreateView and replaced in
         * updateAppointment. They are separate from the activity's fields.
         */
        Appointment appointment;
        Provider provider;
        Dependent dependent;
        boolean fromEmailLink;
        boolean showUpcomingAppointment;
        /**
         * Host callback set in onAttach and cleared in onDetach; it is null when the host does not
         * implement the interface.
         */
        OnStartAppointmentClickListener onStartAppoinmentClickListener;
        /**
         * The two cancel flags and cancelText are recomputed in each updateView and read by
         * showCancelAppointment; the link takes precedence over the text.
         */
        boolean showAppointmentCancelLink;
        boolean showAppointmentCancelText;
        String cancelText;

        private final View.OnClickListener startVisitClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // getActivity() is null once the fragment is detached, in which case the click is
                // ignored.
                final Activity activity = getActivity();
                if (activity != null) {

                    // check whether limited bandwidth video is allowed when not on wi-fi
                    final MemberAppData memAppData = MemberAppData.getInstance();
                    // Assumes the installation configuration has already been loaded into
                    // MemberAppData.
                    final InstallationConfiguration config = memAppData.getInstallationConfiguration();
	                final boolean allowLimitedBandwidthVideo = config.isAllowLimitedBandwidthVideo();

                    // Three outcomes: on Wi-Fi the visit starts at once; off Wi-Fi with limited
                    // bandwidth allowed, a confirm dialog starts it on the positive button; off
                    // Wi-Fi without that permission, a blocking one-button dialog is shown.
                    if (!Utils.isWifiConnected(getActivity())) {
                        if (allowLimitedBandwidthVideo) {
	                        // alert the user they are not on wi-fi
	                        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
	                        params.buildTwoButtonDialog(getString(R.string.provider_details_forceWifiVidyoConnectivity_description),
			                        R.string.provider_details_wifi_connect, R.string.provider_details_wifi_try_later, true);
	                        params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
	                        params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
	                        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment
			                        .CustomAlertDialogListener() {

		                        @Override
		                        public void onPositiveClick(final int id) {
			                        startBuildEngagement();
		                        }

		                        @Override
		                        public void onNegativeClick(final int id) {
			                        // terminate attempt
		                        }
	                        };
	                        // Shown under the tag wants_wifi; only the positive button continues
	                        // to startBuildEngagement.
	                        CustomAlertDialogFragment.showDialog(getActivity(), "wants_wifi", params, listener);
                        }
                        else {
                            // the user does not have wifi and limited bandwidth video is not allowed, so don't allow them to proceed.
                            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                            // Informational only; the dialog gets no listener, so the visit cannot
                            // proceed.
                            params.buildOneButtonDialog(R.string.provider_details_wifi_required, R.string.misc_ok, true);
                            CustomAlertDialogFragment.showDialog(getActivity(), "needs_wifi", params, null);
                        }
                    }
                    else {
                        // the user is on wi-fi, just proceed to start the visit
                        startBuildEngagement();
                    }
                }
            }
        };

        /**
         * Asks for confirmation first; only "yes" calls cancelAppointment, which sends the
         * request.
         */
        private final View.OnClickListener cancelAppointmentClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                params.buildTwoButtonDialog(getString(R.string.appointment_details_cancelAppointment_text), R.string.misc_yes, R.string.misc_no, true);
                CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

                    @Override
                    public void onPositiveClick(final int id) {
                        cancelAppointment();
                    }

                    @Override
                    public void onNegativeClick(final int id) {
                        // Do nothing.
                    }
                };
                CustomAlertDialogFragment.showDialog(getActivity(), "cancel_appointment", params, listener);
            }
        };

        /**
         * Packs the same keys that onCreate passes through the intent extras, plus INDEX. The
         * activity's onCreate builds its fragment directly instead of calling this.
         */
        public static AppointmentFragment newInstance(final int index, final Appointment appointment, final boolean fromEmailLink,
                final boolean showUpcomingAppointment) {
            AppointmentFragment fragment = new AppointmentFragment();
            Bundle args = new Bundle();
            args.putInt(INDEX, index);
            args.putParcelable(APPOINTMENT, appointment);
            args.putBoolean(FROM_EMAIL_LINK, fromEmailLink);
            args.putBoolean(SHOW_UPCOMING_APPOINTMENT, showUpcomingAppointment);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);

            try {
                // If the host does not implement the listener, the cast throws, the field stays
                // null and start-visit clicks do nothing.
                onStartAppoinmentClickListener = (OnStartAppointmentClickListener) activity;
            }
            catch (ClassCastException ex) {
                // The host activity does not implement the listener; starting a visit is then ignored.
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so a detached fragment never calls back into an activity it no longer
            // belongs to.
            onStartAppoinmentClickListener = null;
        }

        public int getShownIndex() {
            // Defaults to 0, which is what a fragment created from makeIntent extras returns.
            return getArguments().getInt(INDEX, 0);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View appointmentDetailsView = null;
            // With no container nothing is inflated, the arguments are not read, and null is
            // returned.
            if (container == null) {
                // no container, so no view is created
            }
            else {

                appointmentDetailsView = inflater.inflate(R.layout.appointment_details_fragment, container, false);
                // State is read from the arguments on every view creation. A recreated fragment
                // therefore shows the appointment from the original intent until updateAppointment
                // is called again.
                appointment = getArguments().getParcelable(APPOINTMENT);
                fromEmailLink = getArguments().getBoolean(FROM_EMAIL_LINK);
                // The appointment argument must be non-null here, because its provider and
                // dependent are read at once.
                provider = appointment.getProvider();
                dependent = appointment.getDependent();
                showUpcomingAppointment = getArguments().getBoolean(SHOW_UPCOMING_APPOINTMENT, false);

                updateView(appointmentDetailsView);
            }
            return appointmentDetailsView;
        }

        /**
         * Called by the activity with freshly fetched data; the current view is redrawn in place.
         */
        public void updateAppointment(Appointment updatedAppointment) {
            appointment = updatedAppointment;
            provider = appointment.getProvider();
            dependent = appointment.getDependent();
            // getView() is null before onCreateView or after the view is destroyed, and updateView
            // reads it directly.
            updateView(getView());
        }

        /**
         * Called again on the same view for each update, so every element whose state can change
         * is first reset, then set for the current appointment.
         */
        private void updateView(View appointmentDetailsView) {
            final View headerView = appointmentDetailsView.findViewById(R.id.appointment_details_header);
            final TextView greetingView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_header_greeting);
            final TextView headerTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_header_text);
            final ImageView providerImageView = (ImageView) appointmentDetailsView.findViewById(R.id.appointment_details_provider_image);
            final TextView withView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_with);
            final TextView withSpecialtyView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_with_specialty);
            final TextView startDateView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_startDate);
            final TextView startTimeView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_startTime);
            final TextView forDependentView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_forDependent);
            final Button startVisitBtn = (Button) appointmentDetailsView.findViewById(R.id.appointment_details_btnStartVisit);
            final TextView earlyTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_early_text);
            final TextView questionsView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_questions);
            final TextView csrView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_csr);

            // For upcoming appointment, we don't show the header.
            if (showUpcomingAppointment) {
                headerView.setVisibility(View.GONE);
            }
            else {
                headerView.setVisibility(View.VISIBLE);
            }
            // Greet the member when opened from an email link
            if (fromEmailLink) {
                final String greetingText = getString(R.string.appointment_details_header_greeting, MemberAppData.getInstance()
                        .getMemberInfo()
                        .getFirstName());
                greetingView.setText(greetingText);
                greetingView.setVisibility(View.VISIBLE);
            }
            else {
                greetingView.setVisibility(View.GONE);
            }
            // The start button and both cancel controls are hidden up front, so a previous ON_TIME
            // or EARLY state does not linger after a refresh.
            startVisitBtn.setVisibility(View.GONE);
            hideCancelAppointment(appointmentDetailsView);
            showAppointmentCancelLink = false;
            showAppointmentCancelText = false;
            // The appointment's own flag wins. Otherwise a non-empty optional text from the
            // installation configuration is shown; null or "" gives neither control.
            if (appointment.isShowAppointmentCancelLink()) {
                showAppointmentCancelLink = true;
            }
            else {
                cancelText = MemberAppData.getInstance().getInstallationConfiguration().getCancelAppointmentOptionalText();
                if (cancelText != null && !cancelText.isEmpty()) {
                    showAppointmentCancelText = true;
                }
            }

            // A resource flag; when true, a device without a front camera gets the
            // device-not-supported branch below.
            final boolean limitVidyoConversationToFrontFacingCamera = getResources().getBoolean(R.bool
		            .limitVidyoConversationToFrontFacingCamera);

            // Without a provider, the appointment's specialty title takes the place of the
            // provider's name, and the specialty line is hidden.
            if (provider != null) {
                // Set the appointment provider's Image.
                ImageUtils.loadImageIntoImageView(provider.getProviderImageURL(), providerImageView, R.drawable.img_provider_photo_placeholder);

                final String withText = getString(R.string.appointment_details_with_provider, provider.getFirstName(), provider.getLastName());

                withView.setText(withText);
                withSpecialtyView.setText(provider.getSpecialty().getTitle());
                withSpecialtyView.setVisibility(View.VISIBLE);
            }
            else {
                withView.setText(appointment.getSpecialty().getTitle());
                withSpecialtyView.setVisibility(View.GONE);
            }

            // get the start date and time
            final Date startTimestamp = new Date(appointment.getScheduledStartTimestamp());

            final String dateFormatString;
            // Tablets use a separate date format string.
            if (getResources().getBoolean(R.bool.isTablet)) {
                dateFormatString = getString(R.string.appointment_details_startDate_tablet);
            }
            else {
                dateFormatString = getString(R.string.appointment_details_startDate);
            }
            final String startDateText = Utils.formatMessage(getContext(), dateFormatString, startTimestamp);
            startDateView.setText(startDateText);
            startDateView.setVisibility(View.VISIBLE);

            final String timeFormatString = getString(R.string.appointment_details_startTime);
            // The time is formatted in the member's time zone; the date above goes through
            // formatMessage without a zone argument.
            final String startTimeText = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()), timeFormatString,
                    startTimestamp);
            startTimeView.setText(startTimeText);
            startTimeView.setVisibility(View.VISIBLE);

            // The "for" line is shown only when the appointment is for a dependent.
            if (dependent != null) {
                final String name = Utils.getFullName(getActivity(), dependent.getFirstName(), dependent.getMiddleInitial(),
		                dependent.getLastName());
                final String forFormatString = getString(R.string.appointment_details_for);
                final String forText = Utils.formatMessage(getContext(), forFormatString, name);
                forDependentView.setText(forText);
                forDependentView.setVisibility(View.VISIBLE);
            }
            else {
                forDependentView.setVisibility(View.GONE);
            }

            earlyTextView.setVisibility(View.GONE);
            // These texts stay null unless the practice has both a name and a phone number, and a
            // null questionsText hides the questions line below.
            String questionsText = null;
            String rescheduleText = null;
            String callText = null;

            // Practice contact texts, used depending on the appointment state
            if (!Utils.isBlank(appointment.getPracticeName()) && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                questionsText = getString(R.string.appointment_details_questions,
                        appointment.getPracticeName(),
		                appointment.getPracticePhoneNumber());
                rescheduleText = getString(R.string.appointment_details_reschedule,
                        appointment.getPracticeName(),
		                appointment.getPracticePhoneNumber());
                callText = getString(R.string.appointment_details_call,
                        appointment.getPracticeName(),
		                appointment.getPracticePhoneNumber());
            }

            // The customer service line is always set, from the installation configuration.
            final String csrText = getString(R.string.appointment_details_csr,
                    MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
            csrView.setText(csrText);

            // the following decision tree depends on the disposition of the appointment, its check-in status
            // and the device's capabilities
            headerView.setBackgroundResource(R.drawable.bg_gradient_appt_early);
            headerTextView.setVisibility(View.VISIBLE);
            // Branch order matters: final dispositions come first, then mobile support, the front
            // camera and the check-in status. For example, a SCHEDULED ON_TIME appointment whose
            // provider lacks mobile support stops at the mobile-not-supported branch and gets no
            // start button.
            if (appointment.getMobileDisposition() == Appointment.MobileDisposition.CANCELLED) {
                headerView.setBackgroundResource(R.drawable.bg_gradient_appt_cancelled);
                headerTextView.setText(R.string.appointment_details_header_cancelled);
                // Cancelled appointments show the reschedule text in place of the questions text.
                questionsText = rescheduleText;
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.COMPLETE) {
                headerView.setBackgroundResource(R.drawable.bg_gradient_appt_ontime);
                headerTextView.setText(R.string.appointment_details_header_complete_text);
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.IN_PROGRESS) {
                headerTextView.setText(R.string.appointment_details_header_in_progress_text);
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.EXPIRED ||
                    appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED
                    && appointment.getCheckInStatus() == Appointment.CheckInStatus.LATE) {
                headerTextView.setText(R.string.appointment_details_header_late_text);
                questionsText = rescheduleText;
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED && appointment.getProvider() != null &&
                    !appointment.getProvider().isSupportsMobile()) {
                // The provider does not support mobile
                headerTextView.setText(R.string.appointment_details_header_mobile_not_supported);

                // Hide the appointment time and dependent info
                startDateView.setVisibility(View.GONE);
                // Time and dependent lines are hidden because the member cannot attend on this
                // device; the prompt uses the start margin instead.
                startTimeView.setVisibility(View.GONE);
                forDependentView.setVisibility(View.GONE);

                final String prompt = getString(R.string.appointment_details_mobile_not_supported, appointment.getStartMargin());
                earlyTextView.setText(prompt);
                earlyTextView.setVisibility(View.VISIBLE);
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED && limitVidyoConversationToFrontFacingCamera && !Utils
		            .checkForFrontCamera(getActivity().getPackageManager())) {
                headerTextView.setText(R.string.appointment_details_header_device_not_supported);

                // Hide the appointment time and dependent info
                startDateView.setVisibility(View.GONE);
                // Same layout as the mobile-not-supported case, with a device-specific message.
                startTimeView.setVisibility(View.GONE);
                forDependentView.setVisibility(View.GONE);

                final String prompt = getString(R.string.appointment_details_device_not_supported, appointment.getStartMargin());
                earlyTextView.setText(prompt);
                earlyTextView.setVisibility(View.VISIBLE);
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED
                    && appointment.getCheckInStatus() == Appointment.CheckInStatus.NO_PROVIDER) {
                headerTextView.setText(R.string.appointment_details_header_no_providers);
                questionsText = callText;
                earlyTextView.setVisibility(View.GONE);
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED
                    && appointment.getCheckInStatus() == Appointment.CheckInStatus.EARLY) {
                headerTextView.setText(R.string.appointment_details_header_early_text);
                final String prompt = getString(R.string.appointment_details_early_text, appointment.getStartMargin());
                earlyTextView.setText(prompt);
                earlyTextView.setVisibility(View.VISIBLE);
                showCancelAppointment(appointmentDetailsView);
            }
            else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED
                    && appointment.getCheckInStatus() == Appointment.CheckInStatus.ON_TIME) {
                // ON_TIME is the only state that shows the start button and attaches the
                // Wi-Fi-checking listener to it.
                headerView.setBackgroundResource(R.drawable.bg_gradient_appt_ontime);
                startVisitBtn.setVisibility(View.VISIBLE);
                startVisitBtn.setOnClickListener(startVisitClickListener);
                hideCancelAppointment(appointmentDetailsView);
                headerTextView.setText(R.string.appointment_details_header_begin_text);
            }
            else { // Any other state
                startVisitBtn.setVisibility(View.GONE);
                headerTextView.setVisibility(View.GONE);
                earlyTextView.setVisibility(View.GONE);
                questionsView.setVisibility(View.GONE);
            }

            // Applied after the tree, so branch substitutions such as rescheduleText or callText
            // decide the final text.
            if (questionsText != null) {
                questionsView.setText(questionsText);
                questionsView.setVisibility(View.VISIBLE);
            }
            else {
                questionsView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the button when the link flag is set, otherwise the configured text. With neither
         * flag nothing changes, and both stay hidden from updateView.
         */
        public void showCancelAppointment(View appointmentDetailsView) {
            final Button cancelAppointmentBtn = (Button) appointmentDetailsView.findViewById(R.id.appointment_details_btnCancelAppointment);
            final TextView cancelAppointmentText = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_cancelAppointment_text);

            if (showAppointmentCancelLink) {
                cancelAppointmentBtn.setVisibility(View.VISIBLE);
                cancelAppointmentBtn.setOnClickListener(cancelAppointmentClickListener);
            }
            else if (showAppointmentCancelText) {
                cancelAppointmentText.setVisibility(View.VISIBLE);
                cancelAppointmentText.setText(cancelText);
            }
        }

        /**
         * Both views are null-checked here, unlike in showCancelAppointment.
         */
        public void hideCancelAppointment(View appointmentDetailsView) {
            final Button cancelAppointmentBtn = (Button) appointmentDetailsView.findViewById(R.id.appointment_details_btnCancelAppointment);
            final TextView cancelAppointmentText = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_cancelAppointment_text);
            if (cancelAppointmentBtn != null) {
                cancelAppointmentBtn.setVisibility(View.GONE);
            }
            if (cancelAppointmentText != null) {
                cancelAppointmentText.setVisibility(View.GONE);
            }
        }

        /**
         * Notifies the host activity that the visit for this appointment should be started.
         */
        private void startBuildEngagement() {

            // A null listener means the host does not implement the callback or the fragment is
            // detached; the click is then dropped.
            if (onStartAppoinmentClickListener != null) {
                onStartAppoinmentClickListener.onStartAppointmentClicked();
            }
        }

        public void cancelAppointment() {
            // The fragment is added directly to the activity, so this is the activity's manager.
            // The responder's result reaches the activity's cancel callbacks, not this fragment.
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            CancelAppointmentResponderFragment cancelAppointmentResponderFragment =
                    CancelAppointmentResponderFragment.newInstance(appointment.getEngagementId().getEncryptedId());
            ft.add(cancelAppointmentResponderFragment, CANCEL_APPOINTMENT_RESPONDER_TAG);
            // A plain commit, reached from the confirm dialog's positive button.
            ft.commit();
        }
    }
}
