/*
 * Gathers a health summary as three lists: conditions, allergies and medications. Conditions and
 * allergies share MedicalHistoryItem, whose current flag marks whether each still applies.
 */
package com.taldavo.android.member.entities.healthSummary;

import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.engagement.MedicalHistoryItem;
import com.taldavo.android.member.entities.engagement.Medication;

import java.util.List;

/**
 * The member's (or a dependent's) health summary.
 */
public class HealthSummaryResponse extends AbsParcelableEntity {
    public static final AbsParcelableCreator<HealthSummaryResponse> CREATOR = new AbsParcelableCreator<>(HealthSummaryResponse.class);

    /**
     * Conditions and allergies use the same item type, so only the list an item sits in tells
     * which kind it is.
     */
    private List<MedicalHistoryItem> conditions;
    private List<MedicalHistoryItem> allergies;
    private List<Medication> medications;

    public List<MedicalHistoryItem> getConditions() {
        return conditions;
    }

    public List<MedicalHistoryItem> getAllergies() {
        return allergies;
    }

    public List<Medication> getMedications() {
        return medications;
    }
}
