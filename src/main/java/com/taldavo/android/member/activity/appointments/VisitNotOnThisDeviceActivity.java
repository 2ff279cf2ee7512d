/*
 * Shows a notice that the upcoming visit is not set up on this device, with one button that leaves
 * the appointment readiness flow. makeIntent packs the appointment, the email-link flag and the
 * tech-check flag, and onCreate reads all three back. The button returns to AfterLoginActivity
 * with an extra asking it to show upcoming appointments, then finishes this screen.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.util.LogUtil;

/**
 * This Activity informs the user that the upcoming visit
 * is not on this device.
 *
 */
public class VisitNotOnThisDeviceActivity extends BaseApplicationFragmentActivity {

    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String TECH_CHECK_READY = "techCheckReady";
    private static final String LOG_TAG = VisitNotOnThisDeviceActivity.class.getName();
    Appointment appointment;
    boolean fromEmailLink;

    private boolean techReady;

    /**
     * Extra key and value sent to AfterLoginActivity to say how the readiness flow ended. The
     * receiving side must compare against the same strings.
     */
    private static final String FINISH_APPOINTMENT_READINESS_FLOW = "finishAppointmentReadinessFlow";
    private static final String SHOW_APPOINTMENTS = "showAppointments";

    public static Intent makeIntent(Context context, boolean techReady, Appointment appointment, boolean fromEmailLink) {
        Intent intent = new Intent(context, VisitNotOnThisDeviceActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        intent.putExtra(TECH_CHECK_READY, techReady);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "OnCreate called");

        setContentView(R.layout.appt_ready_visit_not_on_this_device);
        setTitle(R.string.appt_ready_upcoming_appointment);

        Intent intent = getIntent();
        // The appointment and flags are read here so they match the other readiness screens, but
        // the button handler does not use them.
        appointment = intent.getParcelableExtra(APPOINTMENT);
        fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);
        techReady = intent.getBooleanExtra(TECH_CHECK_READY, false);

        Button okBtn = (Button) this.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to the After Login activity, then to Show Upcoming Appointments
                Intent intent = new Intent(VisitNotOnThisDeviceActivity.this, AfterLoginActivity.class);
                intent.putExtra(FINISH_APPOINTMENT_READINESS_FLOW, SHOW_APPOINTMENTS);
                // CLEAR_TOP closes the readiness screens above an existing AfterLoginActivity in
                // the task instead of stacking a new copy on top. NO_ANIMATION suppresses the
                // transition for this return.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        });
    }
}
