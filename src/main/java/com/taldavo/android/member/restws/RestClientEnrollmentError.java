package com.taldavo.android.member.restws;

/**
 * The error body of a failed health plan update.
 */
public class RestClientEnrollmentError extends RestClientError {
}
