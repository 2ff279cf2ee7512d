/*
 * Holds a named credit card entry with a regex string, a resource name and a CVV length, all given
 * to the constructor and changeable later through setters; nothing here checks or uses the regex
 * or the length, and toString yields only the name.
 */
package com.taldavo.android.member.entities.creditcard;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;

public class CreditCard extends AbsEntity {

    /**
     * The Android runtime looks up this public static CREATOR field when it rebuilds instances of
     * this class from a Parcel.
     */
    public static final AbsParcelableEntity.AbsParcelableCreator<CreditCard> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(
            CreditCard.class);

    private String name;
    private String regex;
    private String resourceName;
    private int cvvLength;

    public CreditCard(String name, String regex, String resourceName, int cvvLength) {
        this.name = name;
        this.regex = regex;
        this.resourceName = resourceName;
        this.cvvLength = cvvLength;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public int getCvvLength() {
        return cvvLength;
    }

    public void setCvvLength(int cvvLength) {
        this.cvvLength = cvvLength;
    }

    /**
     * Returns the name alone, so anything that shows the object through toString shows just the
     * name, and a null name gives null.
     */
    @Override
    public String toString() {
        return name;
    }
}
