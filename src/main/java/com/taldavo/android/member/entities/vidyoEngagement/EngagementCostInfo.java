/*
 * Carries the cost, eligibility and payment details of an on-demand engagement as plain mutable
 * fields with getters and setters. Two flags, coupon permission and residency check, are nullable
 * Booleans so an unset value can be told apart from false: the is getters fold null into false,
 * while the get getters return the raw value. EngagementInfo extends this class and copies these
 * fields from another instance, skipping the nullable ones when they are null.
 */
package com.taldavo.android.member.entities.vidyoEngagement;

import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.creditcard.CreditCard;

import java.util.ArrayList;

/**
 * Information related to provider costing for on-demand visits
 *
 */

public class EngagementCostInfo {

    private String eligRequestError;
    private String eligRequestStatus;
    private boolean zeroCostEngagement;
    /**
     * Amounts are plain doubles with no currency or rounding applied here. A cost of 0 does not by
     * itself set zeroCostEngagement, which is a separate flag.
     */
    private double engagementCost;
    private double engagementExtensionCost;
    private String costCalculationStatus;
    /**
     * Starts as true, so a new instance reports the transfer cost as changed until a setter says
     * otherwise. EngagementInfo copies this value across whatever it is.
     */
    private boolean transferCostChanged = true;
    private String couponCode;
    private boolean practiceNotAvailable;
    /**
     * Null means never set. The setter takes a primitive, so a call can set it to true or false
     * but never back to null.
     */
    private Boolean allowCouponCode;
    private Boolean residencyCheckRequired;
    /**
     * Stored and returned by reference, so the list passed to setCreditCards is the same list
     * every holder sees and changes.
     */
    private ArrayList<CreditCard> creditCards;
    private PaymentMethod paymentMethod;
    /**
     * Read and written only through getEnabledDeferredBilling and setEnabledDeferredBilling, whose
     * names differ from the field's.
     */
    private boolean hasDeferredBillingEnabled;
    private String deferredBillingText;
    private String deferredBillingWrapUpText;
    private String paymentMessage;


    public String getEligRequestStatus() {

        return eligRequestStatus;
    }

    public void setEligRequestStatus(String eligRequestStatus) {

        this.eligRequestStatus = eligRequestStatus;
    }

    /**
     * @return Has the Provider deemed this Engagement as a No-Charge engagement
     */
    public boolean isZeroCostEngagement() {

        return zeroCostEngagement;
    }

    public void setZeroCostEngagement(boolean zeroCostEngagement) {

        this.zeroCostEngagement = zeroCostEngagement;
    }

    /**
     * @return The money cost of a Visit or Engagement
     */
    public double getEngagementCost() {

        return engagementCost;
    }

    public void setEngagementCost(double engagementCost) {

        this.engagementCost = engagementCost;
    }

    /**
     * @return The money cost of a Visit Extension
     */
    public double getEngagementExtensionCost() {

        return engagementExtensionCost;
    }

    public void setEngagementExtensionCost(double engagementExtensionCost) {

        this.engagementExtensionCost = engagementExtensionCost;
    }

    /**
     * @return Whether or not the cost of the transfer has changed
     */
    public boolean isTransferCostChanged() {

        return transferCostChanged;
    }

    public void setTransferCostChanged(boolean transferCostChanged) {

        this.transferCostChanged = transferCostChanged;
    }

    /**
     * @return The Coupon Code
     */
    public String getCouponCode() {

        return couponCode;
    }

    public void setCouponCode(String couponCode) {

        this.couponCode = couponCode;
    }

    /**
     * @return The status of a cost calculation
     */
    public String getCostCalculationStatus() {

        return costCalculationStatus;
    }

    public void setCostCalculationStatus(String costCalculationStatus) {

        this.costCalculationStatus = costCalculationStatus;
    }

    public String getEligRequestError() {

        return eligRequestError;
    }

    public void setEligRequestError(String eligRequestError) {

        this.eligRequestError = eligRequestError;
    }

    public boolean isPracticeNotAvailable() {
        return practiceNotAvailable;
    }

    public void setPracticeNotAvailable(boolean practiceNotAvailable) {
        this.practiceNotAvailable = practiceNotAvailable;
    }

    public ArrayList<CreditCard> getCreditCards() {

        return creditCards;
    }

    public void setCreditCards(ArrayList<CreditCard> creditCards) {

        this.creditCards = creditCards;
    }

    public PaymentMethod getPaymentMethod() {

        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {

        this.paymentMethod = paymentMethod;
    }

    public boolean isAllowCouponCode() {
        // Folds an unset value into false. For example, null gives false and Boolean.TRUE gives
        // true; use getAllowCouponCode to tell unset from false.
        return allowCouponCode != null ? allowCouponCode : false;
    }

    /**
     * Raw value. EngagementInfo checks it for null to decide whether to copy the flag.
     */
    public Boolean getAllowCouponCode() {
        return allowCouponCode;
    }

    /**
     * Autoboxing stores a non-null Boolean, so after any call the flag counts as set.
     */
    public void setAllowCouponCode(boolean allowCouponCode) {
        this.allowCouponCode = allowCouponCode;
    }

    /**
     * @return true if residency check is required
     */
    public boolean isResidencyCheckRequired() {
        return residencyCheckRequired != null ? residencyCheckRequired : false;
    }

    /**
     * Raw nullable value, null when never set. EngagementInfo copies the residency flag only when
     * this is non-null.
     */
    public Boolean getResidencyCheckRequired() {
        return residencyCheckRequired;
    }

    public void setResidencyCheckRequired(boolean residencyCheckRequired) {
        this.residencyCheckRequired = residencyCheckRequired;
    }

    /**
     * @return true if deferred billing is enabled
     */
    public boolean getEnabledDeferredBilling() {
        return hasDeferredBillingEnabled;
    }

    public void setEnabledDeferredBilling(boolean enabledDeferredBilling) {
        this.hasDeferredBillingEnabled = enabledDeferredBilling;
    }

    /**
     * @return the string to display deferred billing verbiage
     */
    public String getDeferredBillingText() {
        return deferredBillingText;
    }

    public void setDeferredBillingText(String deferredBillingText) {
        this.deferredBillingText = deferredBillingText;
    }

    /**
     * @return the string to display pre wrap deferred billing verbiage
     */
    public String getDeferredBillingWrapUpText() {
        return deferredBillingWrapUpText;
    }

    public void setDeferredBillingWrapUpText(String deferredBillingWrapUpText) {
        this.deferredBillingWrapUpText = deferredBillingWrapUpText;
    }

    public String getPaymentMessage() {
        return paymentMessage;
    }

    public void setPaymentMessage(String paymentMessage) {
        this.paymentMessage = paymentMessage;
    }
}
