/*
 * Pairs one provider's summary with the appointment time slots found open for that provider, as a
 * Gson-mapped entity with a parcel creator built from its own class. Both fields are stored and
 * returned by plain reference, so callers share the same summary object and array.
 */
package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.google.gson.annotations.Expose;

public class ProviderAvailabilitySearchResult extends AbsEntity {

    public static final AbsParcelableEntity.AbsParcelableCreator<ProviderAvailabilitySearchResult> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(
            ProviderAvailabilitySearchResult.class);

    @Expose
    private ProviderSearchResult providerSearchResult;
    @Expose
    private String[] availableAppointmentTimeSlots;

    public ProviderSearchResult getProviderSearchResult() {

        return providerSearchResult;
    }

    public void setProviderSearchResult(final ProviderSearchResult providerSearchResult) {

        this.providerSearchResult = providerSearchResult;
    }

    public String[] getAvailableAppointmentTimeSlots() {

        return availableAppointmentTimeSlots;
    }

    public void setAvailableAppointmentTimeSlots(final String[] availableAppointmentTimeSlots) {

        this.availableAppointmentTimeSlots = availableAppointmentTimeSlots;
    }
}
