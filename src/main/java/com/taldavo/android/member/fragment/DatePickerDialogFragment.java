/*
 * Shows a date picker dialog that opens on the date given by the host and reports picked dates
 * back to a host-supplied listener. The host calls setInitialDate, and optionally
 * setAllowPastDates and setListener, before the dialog is created. onCreateDialog reads those
 * fields, or the saved copies after re-creation, and wires this fragment in as both the set and
 * the change listener. Both callbacks build their Calendar through toCalendar, so each reported
 * date carries the initial date's other fields.
 */
package com.taldavo.android.member.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Lets the member pick a date, starting at the initial date. The listener gets each change and the
 * date set, as a copy of the initial date (time of day and time zone kept) with the picked day.
 */
public class DatePickerDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {

    private static final String INITIAL_DATE = "initialDate";
    private static final String ALLOW_PAST_DATES = "allowPastDates";

    public interface DatePickerDialogFragmentListener {
        void onDateSet(DatePicker view, Calendar date);
        void onDateChanged(Calendar date);
    }

    /**
     * Must be non-null when onCreateDialog runs, and when either callback fires, because both read
     * it. On first creation only setInitialDate supplies it; after re-creation the saved state
     * does.
     */
    private Calendar initialDate;
    private boolean allowPastDates;
    // Not kept across re-creation: the host sets it again.
    private DatePickerDialogFragmentListener listener;

    public static DatePickerDialogFragment newInstance() {
        return new DatePickerDialogFragment();
    }

    public void setInitialDate(Calendar initialDate) {
        this.initialDate = initialDate;
    }

    public void setAllowPastDates(boolean allowPastDates) {
        this.allowPastDates = allowPastDates;
    }

    public void setListener(DatePickerDialogFragmentListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-null bundle means the fragment was re-created and the setters were not called
        // again, so the values saved in onSaveInstanceState are read back here.
        if (savedInstanceState != null) {
            initialDate = (Calendar) savedInstanceState.getSerializable(INITIAL_DATE);
            allowPastDates = savedInstanceState.getBoolean(ALLOW_PAST_DATES);
        }
        int year = initialDate.get(Calendar.YEAR);
        // Calendar months are zero-based, as DatePickerDialog expects, so no conversion is needed;
        // January is 0.
        int month = initialDate.get(Calendar.MONTH);
        int day = initialDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();
        if (!allowPastDates) {
            // Uses the current moment as the earliest selectable time, so days before today are
            // disabled. When past dates are allowed, no lower bound is set.
            datePicker.setMinDate(System.currentTimeMillis());
        }
        // Re-applies the same date and registers this fragment as the change listener; without
        // this call onDateChanged would never be reached.
        datePicker.init(year, month, day, this);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Calendar is Serializable, so it goes into the bundle whole, with its time of day and
        // zone.
        outState.putSerializable(INITIAL_DATE, initialDate);
        outState.putBoolean(ALLOW_PAST_DATES, allowPastDates);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            listener.onDateSet(view, toCalendar(year, month, dayOfMonth));
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            listener.onDateChanged(toCalendar(year, month, dayOfMonth));
        }
    }

    /**
     * Cloning keeps every field of the initial date, and set(year, month, day) replaces only those
     * three. For example, an initial date at 09:15 picked to another day still reads 09:15.
     */
    private Calendar toCalendar(int year, int month, int dayOfMonth) {
        Calendar date = (Calendar) initialDate.clone();
        date.set(year, month, dayOfMonth);
        return date;
    }
}
