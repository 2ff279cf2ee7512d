/*
 * Parcelable wrapper around the allergy list under review, with a flag the caller sets when the
 * member edits the list.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.List;

/**
 * The member's allergies while they are reviewed, and whether the member changed them.
 */
public class Allergies extends AbsParcelableEntity {
    /**
     * Parcel creator built from the class; Android looks for a static field with this name when it
     * unparcels.
     */
    public static final AbsParcelableCreator<Allergies> CREATOR = new AbsParcelableCreator<>(Allergies.class);

    private List<MedicalHistoryItem> allergies;
    private boolean modifiedAllergies;

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show here. The
     * modified flag starts false.
     */
    public Allergies(List<MedicalHistoryItem> allergies) {
        this.allergies = allergies;
    }

    public List<MedicalHistoryItem> getAllergies() {
        return allergies;
    }

    public boolean hasModifiedAllergies() {
        return modifiedAllergies;
    }

    public void setModifiedAllergies(boolean modifiedAllergies) {
        this.modifiedAllergies = modifiedAllergies;
    }
}
