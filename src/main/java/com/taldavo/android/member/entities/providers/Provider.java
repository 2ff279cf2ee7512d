/*
 * Models a provider with name, specialty, image link, current reachability, waiting room count,
 * appointment time slots and capability flags. The full name is rebuilt on each call from first
 * and last name, and only the time slots can be replaced after creation.
 */
package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Specialty;

/**
 * A provider, as listed for a practice or attached to a visit or an appointment.
 */
public class Provider extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Provider> CREATOR = new AbsParcelableCreator<>(Provider.class);

    private Identity id;
    private String firstName;
    private String lastName;
    private Specialty specialty;
    private String providerImageURL;
    /**
     * Null when not filled, and a switch on a null enum throws NullPointerException.
     */
    private MobileAvailability mobileAvailability;
    /**
     * A primitive long, so an unfilled count reads 0.
     */
    private long waitingRoomCount;
    /**
     * The only field with a setter, which lets a caller replace the slot array while everything
     * else stays fixed.
     */
    private String[] availableAppointmentTimeSlots;
    private boolean canPrescribe;
    private boolean ignoresFormularySetting;
    private boolean supportsMobile;

    public Identity getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String fullName() {
        // Joins with one space and no trimming, so "Ann" and "Lee" give "Ann Lee". A null part
        // shows as the text null.
        return firstName + " " + lastName;
    }

    public String getFullName() {
        // Delegates to fullName, so both return the same text and the format lives in one place.
        return fullName();
    }

    public Specialty getSpecialty() {
        return specialty;
    }

    public String getProviderImageURL() {
        return providerImageURL;
    }

    public MobileAvailability getMobileAvailability() {
        return mobileAvailability;
    }

    public long getWaitingRoomCount() {
        return waitingRoomCount;
    }

    public String[] getAvailableAppointmentTimeSlots() {
        return availableAppointmentTimeSlots;
    }

    public void setAvailableAppointmentTimeSlots(String[] availableAppointmentTimeSlots) {
        this.availableAppointmentTimeSlots = availableAppointmentTimeSlots;
    }

    public boolean isCanPrescribe() {
        return canPrescribe;
    }

    public boolean isIgnoresFormularySetting() {
        return ignoresFormularySetting;
    }

    public boolean isSupportsMobile() {
        return supportsMobile;
    }
}
