package com.taldavo.android.member.restws;

/**
 * The error body of a failed request: the reason code and a message.
 */
public class RestClientError {
    private RestClientErrorReason olcError;
    private String message;

    public RestClientErrorReason getOlcError() {
        return olcError;
    }

    public String getMessage() {
        return message;
    }
}
