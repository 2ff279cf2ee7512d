package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.secureMessages.UnreadCount;
import com.google.gson.Gson;

import java.util.List;

/**
 * Defines an object indicating various components of a user's data--e.g., number of unread secure messages, having new
 * or upcoming appointments--that have data needing to be updated.
 */
public class MemberUpdates implements Parcelable {

    private UnreadCount inbox;
    private List<AppointmentReminder> appointmentReminders;
    private boolean appointmentsModified;
    /**
     * A primitive long, so it reads 0 when never set or absent from the JSON.
     */
    private long appointmentsTimestamp;
    /**
     * Boxed so an absent count stays null rather than 0. Callers that unbox it must check for null
     * first.
     */
    private Integer appointmentCount;
    private boolean notifyLinkDependent;

    /**
     * Returns the unread secure message count.
     *
     * @return the unread secure message count.
     */
    public UnreadCount getInbox() {
        return inbox;
    }

    /**
     * Sets the unread secure message count.
     *
     * @param inbox the unread secure message count.
     */
    public void setInbox(UnreadCount inbox) {
        this.inbox = inbox;
    }

    /**
     * Returns the list of appointment reminders.
     *
     * @return the list of appointment reminders.
     */
    public List<AppointmentReminder> getAppointmentReminders() {
        // Returns the stored list itself, which may be null, so changes made through it alter this
        // object.
        return appointmentReminders;
    }

    /**
     * Sets the list of appointment reminders.
     *
     * @param appointmentReminders the list of appointment reminders.
     */
    public void setAppointmentReminders(List<AppointmentReminder> appointmentReminders) {
        this.appointmentReminders = appointmentReminders;
    }

    /**
     * Returns true if appointments should be refetched.
     *
     * @return true if appointments should be refetched.
     */
    public boolean isAppointmentsModified() {
        return appointmentsModified;
    }

    /**
     * Sets a value that is true if appointments should be refetched.
     *
     * @param appointmentsModified value that is true if appointments should be refetched.
     */
    public void setAppointmentsModified(boolean appointmentsModified) {
        this.appointmentsModified = appointmentsModified;
    }

    /**
     * Returns the timestamp used to determine whether appointments need to be refetched.
     *
     * @return the timestamp used to determine whether appointments need to be refetched.
     */
    public long getAppointmentsTimestamp() {
        return appointmentsTimestamp;
    }

    /**
     * Sets the timestamp used to determine whether appointments need to be refetched.
     *
     * @param appointmentsTimestamp the timestamp used to determine whether appointments need to be refetched.
     */
    public void setAppointmentsTimestamp(long appointmentsTimestamp) {
        this.appointmentsTimestamp = appointmentsTimestamp;
    }

    /**
     * Returns the number of appointments.
     *
     * @return the number of appointments.
     */
    public Integer getAppointmentCount() {
        return appointmentCount;
    }

    /**
     * Sets the number of appointments.
     *
     * @param appointmentCount the number of appointments.
     */
    public void setAppointmentCount(Integer appointmentCount) {
        this.appointmentCount = appointmentCount;
    }

    /**
     * Returns true if it is appropriate to notify link dependent apps of the change to their data.
     *
     * @return true if it is appropriate to notify link dependent apps of the change to their data.
     */
    public boolean isNotifyLinkDependent() {
        return notifyLinkDependent;
    }

    /**
     * Sets true to notify link dependent apps of changes to their data.
     *
     * @param notifyLinkDependent true to notify link dependent apps of changes to their data.
     */
    public void setNotifyLinkDependent(boolean notifyLinkDependent) {
        this.notifyLinkDependent = notifyLinkDependent;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // The whole object goes into the parcel as one JSON string, so createFromParcel must read
        // exactly one string back. Gson skips static and transient fields, so only instance fields
        // make the trip.
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<MemberUpdates> CREATOR
            = new Parcelable.Creator<MemberUpdates>() {
        public MemberUpdates createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Must mirror writeToParcel: one string, parsed back into this class by Gson.
            return gson.fromJson(in.readString(), MemberUpdates.class);
        }

        public MemberUpdates[] newArray(int size) {
            // Following the Parcelable.Creator contract, this returns an array of nulls of the
            // requested size.
            return new MemberUpdates[size];
        }
    };

}
