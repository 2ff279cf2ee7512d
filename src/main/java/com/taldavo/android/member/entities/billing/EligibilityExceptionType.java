package com.taldavo.android.member.entities.billing;

/**
 * Eligibility errors, named as the server reports them in eligRequestError.
 */
public enum EligibilityExceptionType {
    INACCURATE_PRIMARY_SUBSCRIBER_INFO,
    INACCURATE_DEPENDENT_SUBSCRIBER_INFO
}
