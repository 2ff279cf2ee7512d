/*
 * Decides the first screen after sign-in. On first creation it adds a headless appointments
 * responder. When that responder reports, the activity picks the next screen, starts it and
 * finishes itself. The practice-providers list is the default, and the first appointment that is
 * both scheduled and on time replaces it with that appointment's detail screen.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.appointments.Appointments;
import com.taldavo.android.member.fragment.AppointmentsResponderFragment;

/**
 * Home after sign-in: checks the member's appointments and opens the one that can be started now,
 * else the services (practices and providers).
 */
public class CheckForAppointmentActivity extends BaseApplicationFragmentActivity implements
        AppointmentsResponderFragment.OnAppointmentsUpdatedListener {

    private static final String APPOINTMENTS_RESPONDER_TAG = "AppointmentsResponder";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.start_appointment);

        // Guarded so that a recreation reuses the restored responder rather than requesting the
        // appointments twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(AppointmentsResponderFragment.newInstance(), APPOINTMENTS_RESPONDER_TAG)
                    .commit();
        }
    }

    @Override
    public void onAppointmentsUpdated(final Appointments appointments) {
        // This is the target when no appointment qualifies, an empty list included.
        Intent intent = ShowPracticeProvidersActivity.makeIntent(this, null);
        for (final Appointment appointment : appointments.getAppointments()) {
            if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED
                    && appointment.getCheckInStatus() == Appointment.CheckInStatus.ON_TIME) {
                intent = ShowAppointmentDetailActivity.makeIntent(this, appointment, false);
                // The loop stops at the first match, so when several appointments qualify, the one
                // earliest in the returned array wins.
                break;
            }
        }
        startActivity(intent);
        // Finishing keeps this screen out of the back stack of whichever screen opens next.
        finish();
    }
}
