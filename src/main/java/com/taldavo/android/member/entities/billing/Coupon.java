/*
 * Read-only result of applying a coupon, holding the code, the new cost and extension copay, and
 * two flags.
 */
package com.taldavo.android.member.entities.billing;

/**
 * The result of applying a coupon code to an engagement: the new costs.
 */
public class Coupon {
    private String couponCode;
    /**
     * Amounts are doubles and carry binary rounding, so format them for display rather than
     * comparing them exactly.
     */
    private double newCost;
    private double newExtensionCopay;
    private boolean newZeroCostEngagement;
    private boolean residencyOverride;

    public String getCouponCode() {
        return couponCode;
    }

    public double getNewCost() {
        return newCost;
    }

    public double getNewExtensionCopay() {
        return newExtensionCopay;
    }

    public boolean isNewZeroCostEngagement() {
        return newZeroCostEngagement;
    }

    public boolean isResidencyOverride() {
        return residencyOverride;
    }
}
