/*
 * Turns an engagement id from an incoming intent into a loaded appointment, then hands off to the
 * screen that shows it. makeIntent packs the id and the email-link flag into extras, and onCreate
 * reads them back. On first creation onCreate adds an AppointmentResponderFragment, without a
 * container view, to fetch the appointment. That fragment reports back through
 * onAppointmentUpdated or onAppointmentError. Either callback starts the next activity with
 * CLEAR_TOP and finishes this one.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.fragment.AppointmentResponderFragment;
import com.taldavo.android.member.util.LogUtil;

/** 
 * This is an activity to just get the appointment data when the member is coming from outside 
 * the app and open the appointment, or the "check for appointment" activity on error.
 *  
 * Uses {@link AppointmentResponderFragment} to retrieve the appointment data.
 */
public class StartAppointmentActivity extends BaseApplicationFragmentActivity implements
        AppointmentResponderFragment.OnAppointmentUpdatedListener {

    private static final String LOG_TAG = StartAppointmentActivity.class.getName();
    /**
     * Extra keys shared by makeIntent and onCreate. Renaming one without the other leaves the id
     * null and the flag false when it is read back.
     */
    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponder";

    /**
     * Read from the intent in onCreate and used only for logging in the responder callbacks. It is
     * null if the extra was absent.
     */
    String engagementId;
    boolean fromEmailLink;

    public static Intent makeIntent(Context context, String engagementId, boolean fromEmailLink) {
        Intent intent = new Intent(context, StartAppointmentActivity.class);
        intent.putExtra(ENGAGEMENT_ID, engagementId);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.start_appointment);

        Intent intent = getIntent();
        engagementId = intent.getStringExtra(ENGAGEMENT_ID);
        fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);

        // After a configuration change the FragmentManager restores the responder under its tag.
        // Adding it again here would start a second lookup, so it is only added on first creation.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            AppointmentResponderFragment responder = AppointmentResponderFragment.newInstance(engagementId);
            ft.add(responder, APPOINTMENT_RESPONDER_TAG);
            ft.commit();
        }
    }

    @Override
    public void onAppointmentUpdated(Appointment appointment) {
        LogUtil.d(LOG_TAG, "retrieved appointment for engagemetId=" + engagementId);
        // Chosen from a boolean resource. Tablets open the appointments list screen and phones
        // open the single appointment detail screen, each with the same appointment and flag.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        Intent intent;
        if (isTablet) {
            intent = ShowAppointmentsActivity.makeIntent(this, appointment, fromEmailLink);
        } else {
            intent = ShowAppointmentDetailActivity.makeIntent(this, appointment, fromEmailLink);
        }

        // CLEAR_TOP removes any activities above an existing instance of the target in the task.
        // Together with finish(), this keeps this loading screen out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAppointmentError() {
        LogUtil.e(LOG_TAG, "error trying to get appointment for engagemetId=" + engagementId);
        // On failure the member is sent to the screen that checks for an appointment. No extras
        // are passed, so the engagement id is not carried over.
        Intent intent = new Intent(this, CheckForAppointmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
