/*
 * Gson target for a provider search response whose list of results comes from the JSON key
 * providers. getWrapped and getProviderSearchResults return the same list, and the setter replaces
 * it.
 */
package com.taldavo.android.member.entities.wrapper;

import com.taldavo.android.member.entities.AbsEntityWrapper;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProviderSearchResultsWrapper
        extends AbsEntityWrapper<List<ProviderSearchResult>> {

    /**
     * Holds null rather than an empty list when the response has no providers key, because Gson
     * leaves absent fields unset.
     */
    @Expose
    @SerializedName("providers")
    private List<ProviderSearchResult> providerSearchResults;

    @Override
    public List<ProviderSearchResult> getWrapped() { return providerSearchResults; }

    public List<ProviderSearchResult> getProviderSearchResults() {
        return providerSearchResults;
    }

    public void setProviderSearchResults(List<ProviderSearchResult> providerSearchResults) {
        this.providerSearchResults = providerSearchResults;
    }
}
