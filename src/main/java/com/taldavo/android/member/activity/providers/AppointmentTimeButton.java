package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.widget.Button;

import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * A time slot of a provider, shown as a button in the appointment times grid.
 */
public class AppointmentTimeButton extends Button {

    private Practice practice;
    private Provider provider;
    private Calendar appointmentTime;

    public AppointmentTimeButton(Context context) {
        super(context);
    }

    /**
     * The ISO time is read in the member's time zone.
     */
    void setAppointment(Practice practice, Provider provider, String appointmentTimeText) {
        this.practice = practice;
        this.provider = provider;
        appointmentTime = Calendar.getInstance();
        appointmentTime.setTime(Utils.parseISODateTime(appointmentTimeText));
        appointmentTime.setTimeZone(Utils.getMemberTimeZone(getContext()));
    }

    public Practice getPractice() {
        return practice;
    }

    public Provider getProvider() {
        return provider;
    }

    public Calendar getAppointmentTime() {
        return appointmentTime;
    }
}
