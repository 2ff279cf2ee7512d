package com.taldavo.android.member.entities.billing;

/**
 * Eligibility request states, named as the server reports them in eligRequestStatus.
 */
public enum X12EligibilityStatus {
    REQUEST_VALIDATION_RESPONSE,
    FAILED,
    CANCELLED
}
