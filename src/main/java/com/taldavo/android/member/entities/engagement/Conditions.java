/*
 * Parcelable wrapper around the condition list under review, with a flag the caller sets when the
 * member edits the list.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.List;

/**
 * The member's conditions while they are reviewed, and whether the member changed them.
 */
public class Conditions extends AbsParcelableEntity {
    /**
     * Parcel creator built from the class; Android looks for a static field with this name when it
     * unparcels.
     */
    public static final AbsParcelableCreator<Conditions> CREATOR = new AbsParcelableCreator<>(Conditions.class);

    private List<MedicalHistoryItem> conditions;
    private boolean modifiedConditions;

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show here. The
     * modified flag starts false.
     */
    public Conditions(List<MedicalHistoryItem> conditions) {
        this.conditions = conditions;
    }

    public List<MedicalHistoryItem> getConditions() {
        return conditions;
    }

    public boolean hasModifiedConditions() {
        return modifiedConditions;
    }

    public void setModifiedConditions(boolean modifiedConditions) {
        this.modifiedConditions = modifiedConditions;
    }
}
