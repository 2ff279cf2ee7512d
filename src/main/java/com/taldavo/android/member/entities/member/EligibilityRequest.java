package com.taldavo.android.member.entities.member;

/**
 * An eligibility check the server asks for after a health plan update.
 */
public class EligibilityRequest {
}
