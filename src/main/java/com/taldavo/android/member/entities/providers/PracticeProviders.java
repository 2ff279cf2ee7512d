/*
 * Groups, for one practice and appointment date, its on-demand specialties and three provider
 * arrays: available, scheduled and searched. Only the practice can be replaced after creation,
 * through setPractice.
 */
package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;

/**
 * The providers of a practice and its on-demand specialties, for a date.
 */
public class PracticeProviders {
    private Practice practice;
    /**
     * Kept as a string in whatever format was supplied; nothing here parses it.
     */
    private String appointmentDate;
    /**
     * A separate field from the specialties array; nothing here checks it against that array's
     * length.
     */
    private int onDemandSpecialtiesCount;
    private OnDemandSpecialty[] onDemandSpecialties;
    /**
     * Arrays are returned as held, so writing into a returned array changes this object. Any of
     * them stays null if never filled.
     */
    private Provider[] availableProviders;
    private Provider[] scheduledProviders;
    private Provider[] searchedProviders;

    public Practice getPractice() {
        return practice;
    }

    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public int getOnDemandSpecialtiesCount() {
        return onDemandSpecialtiesCount;
    }

    public OnDemandSpecialty[] getOnDemandSpecialties() {
        return onDemandSpecialties;
    }

    public Provider[] getAvailableProviders() {
        return availableProviders;
    }

    public Provider[] getScheduledProviders() {
        return scheduledProviders;
    }

    public Provider[] getSearchedProviders() {
        return searchedProviders;
    }
}
