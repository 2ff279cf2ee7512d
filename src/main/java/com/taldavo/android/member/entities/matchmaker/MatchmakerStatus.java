/*
 * Reports where a request for the first available provider stands, with the provider and its
 * details once one is found, plus search timing and how many providers were asked.
 */
package com.taldavo.android.member.entities.matchmaker;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * The state of a member's request for the first available provider.
 */
public class MatchmakerStatus {

    /**
     * Declaration order fixes the ordinal values, so reordering the constants changes ordinal()
     * and compareTo results.
     */
    public enum Status {
        CREATED,
        TICKET_ACQUIRED,
        AWAITING_CONTACT_PERMISSION,
        CONTACTING_PROVIDER,
        PROVIDER_AVAILABLE,
        PROVIDER_ACCEPTED,
        PROVIDER_LIST_EXHAUSTED
    }

    private Status matchmakerStatus;
    private Provider provider;
    private ProviderInfo providerInfo;
    private String providerSearchType;
    private String firstAvailSearchStartTm;
    private String firstAvailSearchEndTm;
    /**
     * Boxed, so null means the count was not given, which is distinct from zero.
     */
    private Long firstAvailProvAskCount;

    public Status getMatchmakerStatus() {
        return matchmakerStatus;
    }

    public Provider getProvider() {
        return provider;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public String getProviderSearchType() {
        return providerSearchType;
    }

    public String getFirstAvailSearchStartTm() {
        return firstAvailSearchStartTm;
    }

    public String getFirstAvailSearchEndTm() {
        return firstAvailSearchEndTm;
    }

    public Long getFirstAvailProvAskCount() {
        return firstAvailProvAskCount;
    }
}
