/*
 * Carries the signed-in member's account data, mostly read-only. Setters exist only for phone
 * number, shipping address, country, legal-residence state and reminder texts. The home address
 * and the alternate shipping address sit side by side. useAlternateAddress tells which one
 * applies, and setShippingAddress is the only method that sets it. Legal residence is held as
 * separate country and state fields, apart from the address state fields.
 */
package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.states.State;

/**
 * The signed-in member's account: person, contact, home and alternate (shipping) address, legal
 * residence (country and state) and preferences.
 */
public class Member {
    private Identity id;
    private String username;
    private String email;
    private String firstName;
    private String middleInitial;
    private String lastName;
    private String dob;
    private String gender;
    private String phoneNumber;
    /**
     * A single ready-made string kept beside the separate home address parts; no method here
     * derives it from them.
     */
    private String formattedAddress;
    private String address1;
    private String address2;
    private String city;
    /**
     * The home address's state, distinct from the legal-residence state held in the state field.
     */
    private State addressState;
    private String zipCode;
    /**
     * Written only by setShippingAddress.
     */
    private boolean useAlternateAddress;
    private String alternateAddress1;
    private String alternateAddress2;
    private String alternateCity;
    private State alternateAddressState;
    private String alternateZipCode;
    private Country country;
    private State state;
    private Subscription subscription;
    private boolean hp;
    private boolean showDependentsSection;
    private boolean appointmentReminderTextsEnabled;

    public Identity getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDob() {
        return dob;
    }

    /**
     * "M" or "F".
     */
    public String getGender() {
        return gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public State getAddressState() {
        return addressState;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * Named without the is prefix, unlike the other boolean getters.
     */
    public boolean useAlternateAddress() {
        return useAlternateAddress;
    }

    public String getAlternateAddress1() {
        return alternateAddress1;
    }

    public String getAlternateAddress2() {
        return alternateAddress2;
    }

    public String getAlternateCity() {
        return alternateCity;
    }

    public State getAlternateAddressState() {
        return alternateAddressState;
    }

    public String getAlternateZipCode() {
        return alternateZipCode;
    }

    /**
     * Where mail-order prescriptions go: the home address when address1 is null, else this one.
     */
    public void setShippingAddress(String address1, String address2, String city, State state, String zipCode) {
        // Only address1 decides. A null address1 switches back to the home address and ignores the
        // other arguments, while a non-null one, even an empty string, stores all five. The
        // alternate fields are not cleared when switching back, so the previous alternate address
        // stays readable through its getters.
        useAlternateAddress = address1 != null;
        if (useAlternateAddress) {
            alternateAddress1 = address1;
            alternateAddress2 = address2;
            alternateCity = city;
            alternateAddressState = state;
            alternateZipCode = zipCode;
        }
    }

    /**
     * Sets the legal-residence country; the matching state is set separately through setState.
     */
    public void setCountry(Country country) {
        this.country = country;
    }

    /**
     * The state of legal residence.
     */
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * True when the member's health plan comes from a plan feed, so he does not review it.
     */
    public boolean isHP() {
        return hp;
    }

    public boolean isShowDependentsSection() {
        return showDependentsSection;
    }

    public boolean isAppointmentReminderTextsEnabled() {
        return appointmentReminderTextsEnabled;
    }

    public void setAppointmentReminderTextsEnabled(boolean appointmentReminderTextsEnabled) {
        this.appointmentReminderTextsEnabled = appointmentReminderTextsEnabled;
    }
}
