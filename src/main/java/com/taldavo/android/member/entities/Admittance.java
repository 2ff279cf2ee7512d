package com.taldavo.android.member.entities;

/**
 * Whether the member may see a provider: a block reason, or a warning that still lets the visit go on.
 */
public class Admittance {
    private String blockReason;
    private String warning;

    public String getBlockReason() {
        return blockReason;
    }

    public String getWarning() {
        return warning;
    }
}
