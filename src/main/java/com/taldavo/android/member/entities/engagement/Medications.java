/*
 * Wraps the list of Medication entries a search returned. getItems hands back that same list,
 * which stays null if nothing has filled it.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.List;

/**
 * Medications found by a search.
 */
public class Medications extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Medications> CREATOR = new AbsParcelableCreator<>(Medications.class);

    private List<Medication> items;

    public List<Medication> getItems() {
        return items;
    }
}
