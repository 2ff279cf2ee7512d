/*
 * Holds installation-wide settings and answers lookups over them. Country and state codes are
 * matched with TextUtils.equals, so two null codes count as a match. Address and residence states
 * come from the Country found by its code, while shipping states come from the separate top-level
 * states list. Both paths end in the shared findState scan, which returns the first match or null.
 * Every lookup walks its list linearly and nothing is cached.
 */
package com.taldavo.android.member.entities.installations;

import android.text.TextUtils;

import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the installation the app talks to: features, limits, countries, states and
 * languages. Intervals and timeouts are in seconds.
 */
public class InstallationConfiguration {
    private int pollingInterval;
    private int providersListTimeout;
    private int maxVideoInvites;
    private String csrPhoneNumber;
    private String currencyCode;
    private String cancelAppointmentOptionalText;
    private List<Language> spokenLanguages;
    private List<Country> countries;
    private List<State> states;
    private boolean appointmentReadinessEnabled;
    private boolean viewAllAppointmentsEnabled;
    private boolean allowLimitedBandwidthVideo;
    private boolean electronicRxEnabled;
    private boolean enableOtherVisitTopic;
    private boolean enableSpeedPass;
    private boolean enableMultiParentDependents;
    private boolean enableMultipleVideoParticipants;
    private boolean showHealthPlanInfo;
    private boolean showProviderRatings;
    private boolean showMiddleInitialOnEnrollment;

    public int getPollingInterval() {
        return pollingInterval;
    }

    public int getProvidersListTimeout() {
        return providersListTimeout;
    }

    public int getMaxVideoInvites() {
        return maxVideoInvites;
    }

    public String getCsrPhoneNumber() {
        return csrPhoneNumber;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCancelAppointmentOptionalText() {
        return cancelAppointmentOptionalText;
    }

    public List<Language> getSpokenLanguages() {
        return spokenLanguages;
    }

    public List<Country> getCountries() {
        return countries;
    }

    /**
     * True only with two or more countries. Throws NullPointerException if the countries list was
     * never filled.
     */
    public boolean isMultiCountry() {
        return countries.size() > 1;
    }

    /**
     * Returns the first country whose code equals the argument, or null. Because TextUtils.equals
     * treats two nulls as equal, a null code matches a country whose code is null.
     */
    public Country getCountry(String countryCode) {
        for (Country country : countries) {
            if (TextUtils.equals(country.getCode(), countryCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * The states of a country that an address may be in; empty for an unknown country.
     */
    public List<State> getLegalAddressStates(String countryCode) {
        Country country = getCountry(countryCode);
        // An unknown country code yields a fresh empty list instead of null, so callers can
        // iterate without a check. A known country returns Country.getStates() as is.
        return country == null ? new ArrayList<State>() : country.getStates();
    }

    /**
     * The states of a country that the member may be seen from.
     */
    public List<State> getLegalResidences(String countryCode) {
        // A new list on each call, so callers may modify it without touching the configuration.
        List<State> legalResidences = new ArrayList<>();
        // Example: a country with three states, one of them a legal residence, yields a
        // one-element list. An unknown code yields an empty list, since getLegalAddressStates
        // returns an empty list for it.
        for (State state : getLegalAddressStates(countryCode)) {
            if (state.isLegalResidence()) {
                legalResidences.add(state);
            }
        }
        return legalResidences;
    }

    public State getState(String countryCode, String stateCode) {
        // Searches within the country's address states, not the shipping list. Returns null if
        // either code is unknown.
        return findState(getLegalAddressStates(countryCode), stateCode);
    }

    /**
     * The states a shipping address may be in.
     */
    public List<State> getStates() {
        // Separate from the per-country states, and returned as held rather than copied.
        return states;
    }

    public State getState(String stateCode) {
        // Searches the shipping states only, so a code found under a country can still return null
        // here.
        return findState(states, stateCode);
    }

    /**
     * Shared linear scan where the first state with an equal code wins, so a duplicate code later
     * in the list is never returned.
     */
    private static State findState(List<State> states, String stateCode) {
        for (State state : states) {
            if (TextUtils.equals(state.getCode(), stateCode)) {
                return state;
            }
        }
        return null;
    }

    public boolean isAppointmentReadinessEnabled() {
        return appointmentReadinessEnabled;
    }

    public boolean isViewAllAppointmentsEnabled() {
        return viewAllAppointmentsEnabled;
    }

    public boolean isAllowLimitedBandwidthVideo() {
        return allowLimitedBandwidthVideo;
    }

    public boolean isElectronicRxEnabled() {
        return electronicRxEnabled;
    }

    /**
     * Uses the get prefix instead of is, unlike the other flag getters.
     */
    public boolean getEnableOtherVisitTopic() {
        return enableOtherVisitTopic;
    }

    public boolean isEnableSpeedPass() {
        return enableSpeedPass;
    }

    public boolean isEnableMultiParentDependents() {
        return enableMultiParentDependents;
    }

    public boolean isEnableMultipleVideoParticipants() {
        return enableMultipleVideoParticipants;
    }

    public boolean isShowHealthPlanInfo() {
        return showHealthPlanInfo;
    }

    public boolean isShowProviderRatings() {
        return showProviderRatings;
    }

    public boolean isShowMiddleInitialOnEnrollment() {
        return showMiddleInitialOnEnrollment;
    }
}
