/*
 * Asks whether an upcoming appointment's visit will take place on this device. The appointment,
 * the email-link flag and the tech-check result arrive as intent extras from makeIntent and are
 * passed unchanged to the next screen. Yes leads to the readiness results when the tech check
 * already passed, otherwise to the permissions check. No leads to the screen for a visit on
 * another device.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.util.LogUtil;

public class CheckDeviceForVisitActivity extends BaseApplicationFragmentActivity {
    private static final String LOG_TAG = CheckDeviceForVisitActivity.class.getName ();
    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String TECH_CHECK_READY = "techCheckReady";

    /**
     * Read from the intent in onCreate. These values are only carried through to the next screen.
     */
    Appointment appointment;
    boolean fromEmailLink;
    private boolean techReady;

    /**
     * These extra keys must match the ones read in onCreate. Both boolean extras default to false
     * when absent.
     */
    public static Intent makeIntent (final Context context, final boolean techReady, final Appointment appointment, final boolean fromEmailLink) {
        Intent intent = new Intent (context, CheckDeviceForVisitActivity.class);
        intent.putExtra (APPOINTMENT, appointment);
        intent.putExtra (FROM_EMAIL_LINK, fromEmailLink);
        intent.putExtra (TECH_CHECK_READY, techReady);
        return intent;
    }

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        LogUtil.d (LOG_TAG, "OnCreate called");
        setContentView (R.layout.appt_ready_check_device_for_visit);
        setTitle (R.string.appt_ready_upcoming_appointment);

        Intent intent = getIntent ();
        appointment = intent.getParcelableExtra (APPOINTMENT);
        fromEmailLink = intent.getBooleanExtra (FROM_EMAIL_LINK, false);
        techReady = intent.getBooleanExtra (TECH_CHECK_READY, false);

        Button yesBtn = (Button) findViewById (R.id.yes_btn);
        Button noBtn = (Button) findViewById (R.id.no_btn);

        yesBtn.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                //start next activity
                Intent intent;
                // A device that already passed the tech check skips the permissions step.
                if(techReady){
                    intent = ShowAppointmentReadinessResultsActivity.makeIntent (CheckDeviceForVisitActivity.this, techReady, appointment, fromEmailLink);
                } else {
                    intent = TechCheckPermissionsActivity.makeIntent (CheckDeviceForVisitActivity.this, techReady, appointment, fromEmailLink);
                }
                // CLEAR_TOP closes any activities above an existing instance of the target in the
                // task, so returning to an earlier step does not stack duplicates.
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity (intent);
            }
        });

        noBtn.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                //start next activity
                Intent intent = VisitNotOnThisDeviceActivity.makeIntent (CheckDeviceForVisitActivity.this, techReady, appointment, fromEmailLink);
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity (intent);
            }
        });
    }
}
