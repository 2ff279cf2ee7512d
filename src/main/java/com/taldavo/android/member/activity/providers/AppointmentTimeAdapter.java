/*
 * Binds two parallel arrays, index for index, to AppointmentTimeButtons: the ISO times set each
 * button's practice, provider and time, and the display texts become the labels. Every button
 * shares one click listener, which can read the slot back from the clicked button's getters.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * One AppointmentTimeButton per available time slot of a provider. The slots come as ISO texts
 * with their display texts at the same positions.
 */
public class AppointmentTimeAdapter extends BaseAdapter {

    private final Context context;
    private final Practice practice;
    private final Provider provider;
    private final View.OnClickListener onClickListener;
    /**
     * getCount uses only appointmentTimes' length, so formattedAppointmentTimes must be at least
     * as long, or getView fails on the missing index.
     */
    private String[] appointmentTimes;
    private String[] formattedAppointmentTimes;

    public AppointmentTimeAdapter(Context context, Practice practice, Provider provider, String[] appointmentTimes,
                                  String[] formattedAppointmentTimes, View.OnClickListener onClickListener) {
        this.context = context;
        this.practice = practice;
        this.provider = provider;
        this.onClickListener = onClickListener;
        updateAppointmentData(appointmentTimes, formattedAppointmentTimes);
    }

    /**
     * The caller notifies the change.
     */
    public void updateAppointmentData(String[] appointmentTimes, String[] formattedAppointmentTimes) {
        // No notifyDataSetChanged happens here, so the caller must call it after a later update.
        this.appointmentTimes = appointmentTimes;
        this.formattedAppointmentTimes = formattedAppointmentTimes;
    }

    @Override
    public int getCount() {
        // Null times give zero rows, so neither array is read.
        return appointmentTimes != null ? appointmentTimes.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // The item is the raw ISO text, not the label.
        return appointmentTimes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because this adapter only ever creates AppointmentTimeButtons.
        AppointmentTimeButton button = convertView != null ? (AppointmentTimeButton) convertView : new AppointmentTimeButton(context);
        // Every field is set again on each bind, because a recycled button still holds the
        // previous slot's appointment and label.
        button.setAppointment(practice, provider, appointmentTimes[position]);
        button.setText(formattedAppointmentTimes[position]);
        button.setOnClickListener(onClickListener);
        return button;
    }
}
