/*
 * Runs the steps after login as a chain of headless responder fragments, each of which reports
 * back through one of this activity's listener callbacks. It first fetches the device's geolocated
 * address, compares its state with the member's legal residence, and may offer a yes/no dialog to
 * update it. It then requests member updates and registers the push token, and checks appointment
 * readiness when the installation enables it. A member who is not ready gets an appointment loaded
 * and the readiness flow opened; other outcomes reach startNextActivity, which routes on the
 * launched URI type and finishes. The geolocation codes, appointment, fromEmailLink and
 * techCheckReady fields carry state between these callbacks.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentReadinessActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.appointments.Appointments;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReadiness;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.MemberUpdates;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.AppointmentResponderFragment;
import com.taldavo.android.member.fragment.AppointmentsResponderFragment;
import com.taldavo.android.member.fragment.CheckAppointmentReadinessResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesResponderFragment;
import com.taldavo.android.member.fragment.PushTokenResponderFragment;
import com.taldavo.android.member.fragment.UpdateLegalResidenceResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.List;

/**
 * Each implemented listener matches one responder fragment added below, and each callback decides
 * which fragment or activity comes next.
 */
public class AfterLoginActivity extends AppCompatActivity implements
        FetchAddressResponderFragment.FetchAddressListener,
        UpdateLegalResidenceResponderFragment.OnLocationUpdatedListener,
        CheckAppointmentReadinessResponderFragment.OnAppointmentReadinessListener,
        AppointmentsResponderFragment.OnAppointmentsUpdatedListener,
        MemberUpdatesResponderFragment.OnMemberUpdatesListener,
        AppointmentResponderFragment.OnAppointmentUpdatedListener {

    /**
     * Used to find the dialog again after recreation so the listener can be reattached to it.
     */
    private static final String ALERT_DIALOG_TAG = "current_location_changed_alert";
    private static final String LOG_TAG = AfterLoginActivity.class.getName();
    /**
     * Tags for the headless fragments; the appointment and appointments tags are also looked up so
     * an earlier instance can be removed before a new one is added.
     */
    private static final String UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG = "LegalResidenceResponder";
    private static final String FETCH_ADDRESS_RESPONDER_TAG = "FetchAddressResponder";
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponder";
    private static final String APPOINTMENTS_RESPONDER_TAG = "AppointmentsResponder";
    private static final String CHECK_APPOINTMENT_READINESS_RESPONDER_TAG  = "CheckAppointmentReadinessResponder";
    private static final String PUSH_TOKEN_RESPONDER_TAG = "PushTokenResponderFragment";
    private static final String MEMBER_UPDATES_RESPONDER_TAG = "MemberUpdatesResponder";
    /**
     * Bundle keys for the state saved in onSaveInstanceState and read in onRestoreInstanceState.
     */
    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    /**
     * Intent extra read by handleIntent; the two values below are the only ones it acts on.
     */
    private static final String FINISH_APPOINTMENT_READINESS_FLOW = "finishAppointmentReadinessFlow";
    private static final String SHOW_SERVICES = "showServices";
    private static final String SHOW_APPOINTMENTS = "showAppointments";
    private static final String GEOLOCATION_STATE_CODE = "geoLocationStateCode";
    private static final String GEOLOCATION_COUNTRY_CODE = "geoLocationCountryCode";

    /**
     * Set only when the geolocated admin area matches a legal residence name; null makes
     * updateLocation skip the update.
     */
    private String geoLocationStateCode;
    private String geoLocationCountryCode;
    /**
     * Either the first appointment from the list or the one fetched by engagement id; it is passed
     * on to ShowAppointmentsActivity.
     */
    private Appointment appointment;
    private boolean fromEmailLink;
    /**
     * Set by the readiness response and forwarded to the readiness activity.
     */
    private boolean techCheckReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set; both recognised extras start another activity and finish
        // this one, but onCreate still carries on afterwards.
        handleIntent();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.after_login);

        // Only a fresh start adds the fetch-address responder; after recreation the fragment
        // manager restores the fragments already added, so the fetch is not started a second time.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            FetchAddressResponderFragment responder = new FetchAddressResponderFragment();
            ft.add(responder, FETCH_ADDRESS_RESPONDER_TAG);
            ft.commit();
        } else {
            CustomAlertDialogFragment alertDialogFragment = (CustomAlertDialogFragment) getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
            if (alertDialogFragment != null) {
                // The listener field is a new object in the recreated activity, so a restored
                // dialog must be given it again.
                alertDialogFragment.setListener(listener);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent reads getIntent(), so the new intent must replace the old one first or the
        // old extras would be handled again.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        String apptReadiness = getIntent().getStringExtra(FINISH_APPOINTMENT_READINESS_FLOW);
        // Example: extra "showAppointments" opens the appointments screen with the current
        // appointment and fromEmailLink, clearing activities above it; "showServices" goes through
        // startNextActivity; null, empty or other values do nothing.
        if (!TextUtils.isEmpty(apptReadiness) && apptReadiness.equals(SHOW_APPOINTMENTS)) {
            Intent appointmentReadinessIntent = ShowAppointmentsActivity.makeIntent(this, appointment, fromEmailLink);
            appointmentReadinessIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(appointmentReadinessIntent);
            finish();
        } else if (!TextUtils.isEmpty(apptReadiness) && apptReadiness.equals(SHOW_SERVICES)) {
            startNextActivity();
        }
    }

    @Override
    public void onFetchAddressDone() {
        // Reached when the fetch-address responder finishes; the address itself is read from
        // MemberAppData, not passed in.
        LogUtil.d(LOG_TAG, "GeoLocation address fetched");

        String geoLocationState = null;
        String currentStateCode = null;
        State currentState;
        MemberAppData memAppData = MemberAppData.getInstance();
        Address geoLocationAddress = memAppData.getGeoLocationAddress();

        if (memAppData.getMemberInfo() != null) {
            currentState = memAppData.getMemberInfo().getState();
        } else {
            currentState = null;
        }
        if (currentState != null) {
            currentStateCode = currentState.getCode();
        }

        if (geoLocationAddress != null) {
            geoLocationState = geoLocationAddress.getAdminArea();
            geoLocationCountryCode = geoLocationAddress.getCountryCode();
        }

        // Legal residences are listed per country, so the geolocated country code picks which
        // states are compared.
        List<State> states = memAppData.getInstallationConfiguration().getLegalResidences(geoLocationCountryCode);

        // Names match case-insensitively and the last match wins; a null admin area never matches,
        // because equalsIgnoreCase(null) is false, so the field keeps its earlier value.
        for (State state : states) {
            if (state.getName().equalsIgnoreCase(geoLocationState)) {
                geoLocationStateCode = state.getCode();
            }
        }
        // Example: a geolocated code "CA" against a current code "NY" shows the dialog; equal
        // codes or no match go straight on to checkAppointmentReadiness.
        if (geoLocationStateCode != null && !geoLocationStateCode.equals(currentStateCode)) {
            LogUtil.d(LOG_TAG, "GeoLocation address does not match current legal residency");
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            // The message names the geolocated state by its admin-area name, not its code.
            String message = getString(R.string.current_location_changed, geoLocationState);
            params.buildTwoButtonDialog(
                    message,
                    R.string.misc_yes,
                    R.string.misc_no,
                    true);
            // The yes button leads to updateLocation and the no button to
            // checkAppointmentReadiness.
            CustomAlertDialogFragment.showDialog(this, ALERT_DIALOG_TAG, params, listener);
        } else {
            checkAppointmentReadiness();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // techCheckReady is not written here, so it is not restored after recreation.
        outState.putString(GEOLOCATION_STATE_CODE, geoLocationStateCode);
        outState.putString(GEOLOCATION_COUNTRY_CODE, geoLocationCountryCode);
        outState.putParcelable(APPOINTMENT, appointment);
        outState.putBoolean(FROM_EMAIL_LINK, fromEmailLink);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the fields written in onSaveInstanceState, so a later dialog answer or
        // handleIntent still sees them.
        geoLocationStateCode = savedInstanceState.getString(GEOLOCATION_STATE_CODE);
        geoLocationCountryCode = savedInstanceState.getString(GEOLOCATION_COUNTRY_CODE);
        appointment = savedInstanceState.getParcelable(APPOINTMENT);
        fromEmailLink = savedInstanceState.getBoolean(FROM_EMAIL_LINK);
    }

    /**
     * Both buttons continue the chain; only yes first changes the legal residence.
     */
    private final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(int id) {
            LogUtil.d(LOG_TAG, "listener - onPositiveClick");
            updateLocation();
        }

        @Override
        public void onNegativeClick(int id) {
            LogUtil.d(LOG_TAG, "listener - onNegativeClick");
            checkAppointmentReadiness();
        }
    };

    private void updateLocation() {
        LogUtil.d(LOG_TAG, "updateLocation");
        // Without a matched state code there is nothing to send, so the chain continues unchanged.
        if (geoLocationStateCode != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The responder reports through onLocationUpdated, which then continues the chain.
            UpdateLegalResidenceResponderFragment updateLegalResidenceResponder =
                    UpdateLegalResidenceResponderFragment.newInstance(geoLocationCountryCode, geoLocationStateCode);
            ft.add(updateLegalResidenceResponder, UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG);
            ft.commit();
        } else {
            checkAppointmentReadiness();
        }
    }

    private void checkAppointmentReadiness() {

        LogUtil.d(LOG_TAG, "checkAppointmentReadiness called");

        // Adds the member-updates and push-token responders in one transaction; the readiness
        // check itself follows from onMemberUpdates or onMemberUpdatesError.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MemberUpdatesResponderFragment responder = new MemberUpdatesResponderFragment();
        ft.add(responder, MEMBER_UPDATES_RESPONDER_TAG);
        Fragment pushTokenResponder = PushTokenResponderFragment.newInstance();
        ft.add(pushTokenResponder, PUSH_TOKEN_RESPONDER_TAG);
        ft.commit();

    }

    @Override
    public void onMemberUpdates(MemberUpdates memberUpdates) {
        List<AppointmentReminder> reminders = memberUpdates.getAppointmentReminders();
        // Any pending reminder skips the readiness check and goes straight to the next screen;
        // null or empty falls through to the settings check.
        if (reminders != null && !reminders.isEmpty()) {
            LogUtil.d(LOG_TAG, "Appointment Reminder To show");
            startNextActivity();

        } else {
            checkAppointmentReadinessSettings();
        }
    }

    @Override
    public void onMemberUpdatesError() {
        LogUtil.e(LOG_TAG, "error trying to get memberUpdates");
        // A failed request is treated the same as having no reminders.
        checkAppointmentReadinessSettings();

    }

    public void checkAppointmentReadinessSettings() {
        MemberAppData memAppData = MemberAppData.getInstance();
        InstallationConfiguration installationConfiguration = memAppData.getInstallationConfiguration();
        UriType uriType = memAppData.getLaunchedUriType();

        // launched URI 2 opens the inbox, so readiness is not checked then
        if (uriType.getLaunchedURI() == 2 || installationConfiguration == null || !installationConfiguration.isAppointmentReadinessEnabled()) {
            // A missing installation configuration is treated like the feature being disabled.
            startNextActivity();
        } else {
            // The responder reports back through onAppointmentReadinessResponse or
            // onAppointmentReadinessError.
            LogUtil.d(LOG_TAG, "Appointment Readiness Feature check Enabled");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            CheckAppointmentReadinessResponderFragment checkAppointmentReadinessResponder = CheckAppointmentReadinessResponderFragment.newInstance();
            ft.add(checkAppointmentReadinessResponder, CHECK_APPOINTMENT_READINESS_RESPONDER_TAG);
            ft.commit();
        }
    }

    /**
     * Launched URI 2 opens the inbox, 1 opens StartAppointmentActivity with the engagementId from
     * the URI params, and any other value opens CheckForAppointmentActivity without animation; the
     * launch state is then reset and this activity finishes.
     */
    private void startNextActivity() {
        LogUtil.d(LOG_TAG, "Continue to next activity");
        Intent intent;
        final MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();

        if (uriType.getLaunchedURI() == 2) {
            intent = new Intent(this, InboxActivity.class);
            startActivity(intent);
        } else if (uriType.getLaunchedURI() == 1) {
            final String engagementId = (String) uriType.getParams().get("engagementId");
            // The engagementId is read from the params map and cast to String.
            intent = StartAppointmentActivity.makeIntent(this, engagementId, true);
            startActivity(intent);
        } else {
            intent = new Intent(this, CheckForAppointmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        uriType.resetAppLaunch();
        finish();
    }

    @Override
    public void onLocationUpdated(String countryCode, String stateCode) {
        // The location is stored if either code is present, but the chain continues even when both
        // are null.
        if (countryCode != null || stateCode != null) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            memberAppData.setLocation(countryCode, stateCode);
        }
        checkAppointmentReadiness();
    }

    @Override
    public void onAppointmentReadinessResponse(AppointmentReadiness appointmentReadiness) {

        boolean ready = appointmentReadiness.getReadyForAppointment();
        techCheckReady = appointmentReadiness.isTechCheckReady();
        LogUtil.d(LOG_TAG, "Appointment Readiness and Tech Check Status for user" + ready + techCheckReady);
        // Either flag is enough to skip the readiness flow.
        if (ready || techCheckReady) {
            startNextActivity();
        } else {
            MemberAppData memAppData = MemberAppData.getInstance();
            memAppData.getInstallationConfiguration();
            UriType uriType = memAppData.getLaunchedUriType();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Launched URI 1 carries an engagement id, so only that appointment is fetched;
            // otherwise the member's appointment list is loaded.
            if (uriType.getLaunchedURI() == 1) {
                final String engagementId = (String) uriType.getParams().get("engagementId");
                Fragment responder = fm.findFragmentByTag(APPOINTMENT_RESPONDER_TAG);
                if (responder != null) {
                    // Removing an earlier responder in the same transaction keeps one instance
                    // under the tag.
                    ft.remove(responder);
                }
                responder = AppointmentResponderFragment.newInstance(engagementId);
                ft.add(responder, APPOINTMENT_RESPONDER_TAG);
            } else {
                Fragment responder = fm.findFragmentByTag(APPOINTMENTS_RESPONDER_TAG);
                if (responder != null) {
                    ft.remove(responder);
                }
                responder = AppointmentsResponderFragment.newInstance();
                ft.add(responder, APPOINTMENTS_RESPONDER_TAG);
            }
            ft.commit();
        }
    }

    @Override
    public void onAppointmentReadinessError() {
        LogUtil.d(LOG_TAG, "There was an error getting appointment readiness status for the user");
        startNextActivity();
    }

    @Override
    public void onAppointmentsUpdated(Appointments appointments) {
        Appointment appointment;
        // Only the first appointment in the list starts the readiness flow; an empty list goes to
        // the next screen.
        if (appointments.getAppointments().length > 0) {
            Appointment[] appointmentsArray = appointments.getAppointments();
            if (appointmentsArray.length > 0) {
                appointment = appointmentsArray[0];
                this.appointment = appointment;
                fromEmailLink = false;
                LogUtil.d(LOG_TAG, "Appointment readiness flow initiated on login for the user");
                Intent intent = CheckForAppointmentReadinessActivity.makeIntent(this, techCheckReady, appointment, fromEmailLink);
                // Unlike startNextActivity, this path leaves this activity running.
                startActivity(intent);

            } else {
                startNextActivity();
            }
        } else {
            startNextActivity();
        }
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        // An appointment fetched by engagement id marks the flow as coming from an email link; a
        // null result goes to the next screen.
        if (appointment != null) {
            LogUtil.d(LOG_TAG, "Appointment readiness flow initiated for login via email");
            this.appointment = appointment;
            fromEmailLink = true;
            Intent intent = CheckForAppointmentReadinessActivity.makeIntent(this, techCheckReady, appointment, fromEmailLink);
            startActivity(intent);

        } else {
            startNextActivity();
        }
    }

    @Override
    public void onAppointmentError() {
        LogUtil.d(LOG_TAG, "There was an error getting appointment for the user");
        startNextActivity();
    }

}
