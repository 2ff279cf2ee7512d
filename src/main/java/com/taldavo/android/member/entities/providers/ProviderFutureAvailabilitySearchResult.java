/*
 * Groups providers that have open slots under a single date string, reusing
 * ProviderAvailabilitySearchResult for each entry. The list and the date are stored and returned
 * by reference, with no copying or validation.
 */
package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ProviderFutureAvailabilitySearchResult extends AbsEntity {


    public static final AbsParcelableEntity.AbsParcelableCreator<ProviderFutureAvailabilitySearchResult> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(
            ProviderFutureAvailabilitySearchResult.class);

    /**
     * Each element pairs one provider with its open slots; the list stays null until a setter call
     * or parsing fills it.
     */
    private List<ProviderAvailabilitySearchResult> futureAvailableProviders;
    private String date;

    public List<ProviderAvailabilitySearchResult> getFutureAvailableProviders() {

        return futureAvailableProviders;
    }

    public void setFutureAvailableProviders(final List<ProviderAvailabilitySearchResult> futureAvailableProviders) {

        this.futureAvailableProviders = futureAvailableProviders;
    }

    public String getDate() {

        return date;
    }

    public void setDate(final String date) {

        this.date = date;
    }
}
