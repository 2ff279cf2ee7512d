/*
 * Wraps the member's appointments as an array, which stays null until it is filled, since no
 * constructor sets it.
 */
package com.taldavo.android.member.entities.appointments;

import com.taldavo.android.member.entities.appointment.Appointment;

/**
 * The member's appointments.
 */
public class Appointments {
    private Appointment[] appointments;

    public Appointment[] getAppointments() {
        return appointments;
    }
}
