package com.taldavo.android.member.entities.appointment;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

/**
 * Represents a single appointment.
 *
 */

public class Appointment implements Parcelable {

    /**
     * This is the inverse of writeToParcel: each appointment is one JSON string, read back by
     * field name.
     */
    public static final  Parcelable.Creator<Appointment> CREATOR    = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(final Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Appointment.class);
        }

        public Appointment[] newArray(final int size) {
            // Array creation is plain here because the type is fixed.
            return new Appointment[size];
        }
    };

    /**
     * Gson writes enum constants by name. Renaming a constant makes a previously written value
     * read back as null.
     */
    public enum CheckInStatus {
        ON_TIME,
        EARLY,
        LATE,
        NO_PROVIDER
    }

    public enum MobileDisposition {
        SCHEDULED,
        EXPIRED,
        CANCELLED,
        IN_PROGRESS,
        COMPLETE,
        OTHER
    }

    private Dependent dependent;
    private String practiceName;
    private String practicePhoneNumber;
    /**
     * This is null when never set or when Gson meets an unknown constant name.
     */
    private MobileDisposition mobileDisposition;
    private Provider provider;
    private CheckInStatus checkInStatus;
    private String startMargin;
    /**
     * Zero when unset. MemberAppData compares these values with == when matching handled
     * reminders.
     */
    private long scheduledStartTimestamp;

    /**
     * Defaults to false when absent from the JSON.
     */
    private boolean showAppointmentCancelLink;

    private Specialty specialty;

    private Identity engagementId;



    /**
     * Gets the engagementId
     *
     * @return engagementId
     */
    public Identity getEngagementId() {
        return engagementId;
    }

    /**
     * Gets the MobileDisposition
     *
     * @return mobileDisposition
     */
    public MobileDisposition getMobileDisposition() {
        return mobileDisposition;
    }

    /**
     * Sets the mobileDisposition
     *
     * @param mobileDisposition the mobileDisposition to set
     */
    public void setMobileDisposition(MobileDisposition mobileDisposition) {
        this.mobileDisposition = mobileDisposition;
    }

    /**
     * Sets the engagementId
     *
     * @param engagementId the engagementId to set
     */
    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    /**
     * Gets the scheduledStartTimestamp
     *
     * @return scheduledStartTimestamp
     */
    public long getScheduledStartTimestamp() {
        return scheduledStartTimestamp;
    }

    /**
     * Sets the scheduledStartTimestamp
     *
     * @param scheduledStartTimestamp the scheduledStartTimestamp to set
     */
    public void setScheduledStartTimestamp(long scheduledStartTimestamp) {
        this.scheduledStartTimestamp = scheduledStartTimestamp;
    }

    /**
     * Gets the startMargin
     *
     * @return startMargin
     */
    public String getStartMargin() {
        return startMargin;
    }

    /**
     * Sets the startMargin
     *
     * @param startMargin the startMargin to set
     */
    public void setStartMargin(String startMargin) {
        this.startMargin = startMargin;
    }

    /**
     * Gets the checkInStatus
     *
     * @return checkInStatus
     */
    public CheckInStatus getCheckInStatus() {
        return checkInStatus;
    }

    /**
     * Sets the checkInStatus
     *
     * @param checkInStatus the checkInStatus to set
     */
    public void setCheckInStatus(CheckInStatus checkInStatus) {
        this.checkInStatus = checkInStatus;
    }

    /**
     * Gets the practiceName
     *
     * @return practiceName
     */
    public String getPracticeName() {
        return practiceName;
    }

    /**
     * Sets the practiceName
     *
     * @param practiceName the practiceName to set
     */
    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    /**
     * Gets the practicePhoneNumber
     *
     * @return practicePhoneNumber
     */
    public String getPracticePhoneNumber() {
        return practicePhoneNumber;
    }

    /**
     * Sets the practicePhoneNumber
     *
     * @param practicePhoneNumber the practicePhoneNumber to set
     */
    public void setPracticePhoneNumber(String practicePhoneNumber) {
        this.practicePhoneNumber = practicePhoneNumber;
    }

    /**
     * Gets the dependent
     *
     * @return dependent
     */
    public Dependent getDependent() {
        return dependent;
    }

    /**
     * Sets the dependent
     *
     * @param dependent the dependent to set
     */
    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    /**
     * Gets the provider
     *
     * @return provider
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * Sets the provider
     *
     * @param provider the provider to set
     */
    public void setProvider(Provider provider) {
        this.provider = provider;
    }


    /**
     * Gets the specialty
     *
     * @return specialty
     */
    public Specialty getSpecialty() {
        return specialty;
    }

    /**
     * Sets the specialty
     *
     * @param specialty the specialty to set
     */
    public void setSpecialty(Specialty specialty) {
        this.specialty = specialty;
    }

    public boolean isShowAppointmentCancelLink() {
        return showAppointmentCancelLink;
    }

    public void setShowAppointmentCancelLink(boolean showAppointmentCancelLink) {
        this.showAppointmentCancelLink = showAppointmentCancelLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested dependent, provider, specialty and engagementId go into the same string, so
        // they must be serializable by Gson.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }
}
