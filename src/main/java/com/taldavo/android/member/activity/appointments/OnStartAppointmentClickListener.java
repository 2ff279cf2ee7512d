package com.taldavo.android.member.activity.appointments;

/**
 * Implemented by the host of an appointment's details to start the visit for it.
 */
public interface OnStartAppointmentClickListener {

    void onStartAppointmentClicked();
}
