/*
 * An immutable address set once in the constructor and read through getters. Unlike Member, it
 * holds the state as a code string rather than a State object.
 */
package com.taldavo.android.member.entities.pharmacies;

/**
 * The address a mail-order pharmacy ships to.
 */
public class ShippingContainer {
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zipCode;

    /**
     * Stores each argument as given, with no checks, so null or empty parts pass straight through
     * to the getters.
     */
    public ShippingContainer(String address1, String address2, String city, String state, String zipCode) {
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.zipCode = zipCode;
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

    /**
     * The state's code.
     */
    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }
}
