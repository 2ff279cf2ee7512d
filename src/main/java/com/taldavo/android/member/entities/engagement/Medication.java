/*
 * Holds just a medication's name, read through getName, with a creator typed to this class for the
 * parcelable base it extends.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * A medication the member takes.
 */
public class Medication extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Medication> CREATOR = new AbsParcelableCreator<>(Medication.class);

    private String name;

    public String getName() {
        return name;
    }
}
