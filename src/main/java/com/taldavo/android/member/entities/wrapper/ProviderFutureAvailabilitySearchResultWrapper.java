/*
 * Gson target for a future-availability provider search that is read from the JSON key providers.
 * getWrapped, the named getter and the setter all work on that one field.
 */
package com.taldavo.android.member.entities.wrapper;

import com.taldavo.android.member.entities.AbsEntityWrapper;
import com.taldavo.android.member.entities.providers.ProviderFutureAvailabilitySearchResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProviderFutureAvailabilitySearchResultWrapper
        extends AbsEntityWrapper<ProviderFutureAvailabilitySearchResult> {

    @Expose
    @SerializedName("providers")
    private ProviderFutureAvailabilitySearchResult providerFutureAvailabilitySearchResult;

    @Override
    public ProviderFutureAvailabilitySearchResult getWrapped() {
        return providerFutureAvailabilitySearchResult;
    }

    public ProviderFutureAvailabilitySearchResult getProviderFutureAvailabilitySearchResult() {
        return providerFutureAvailabilitySearchResult;
    }

    /**
     * Replaces the value that both getWrapped and getProviderFutureAvailabilitySearchResult
     * return.
     */
    public void setFutureAvailabilityProvidersSearchResultWrapper(ProviderFutureAvailabilitySearchResult providerFutureAvailabilitySearchResultWrapper) {
        providerFutureAvailabilitySearchResult = providerFutureAvailabilitySearchResultWrapper;
    }
}
