/*
 * Describes a pharmacy by its contact and address fields plus a mail-order flag, and turns its
 * list of specialities into one display string.
 */
package com.taldavo.android.member.entities.pharmacies;

import android.text.TextUtils;

import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.List;

/**
 * A pharmacy a prescription can be sent to; a mail-order pharmacy ships to an address.
 */
public class Pharmacy extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Pharmacy> CREATOR = new AbsParcelableCreator<>(Pharmacy.class);

    private String name;
    private String address1;
    private String address2;
    private String city;
    /**
     * A plain string here, unlike the State objects Member uses for its address states.
     */
    private String state;
    private String zipCode;
    private String phone;
    private String fax;
    private String email;
    private boolean mailOrder;
    private List<String> specialities;

    public String getName() {
        return name;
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

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public boolean isMailOrder() {
        return mailOrder;
    }

    public String getSpecialitiesToDisplaystr() {
        // Joins with a comma and a space, so ["A", "B"] becomes "A, B". An empty list gives an
        // empty string, and a null list makes TextUtils.join throw NullPointerException.
        return TextUtils.join(", ", specialities);
    }
}
