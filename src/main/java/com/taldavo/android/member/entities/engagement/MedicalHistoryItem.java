package com.taldavo.android.member.entities.engagement;

/**
 * One condition or allergy of the member's medical history.
 */
public class MedicalHistoryItem {
}
