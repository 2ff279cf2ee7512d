package com.taldavo.android.member.entities.billing;

/**
 * Represents information about the payment method to use for an engagement.
 */
public class PaymentMethod {

    /**
     * Fields are package-private, so code in this package can read or set them without the
     * accessors. Unlike the creditcard PaymentMethod of the same name, this class is not
     * Parcelable.
     */
    String creditCardResource;
    String lastDigits;
    /**
     * Defaults to false until set, so a card that was never marked reads as not expired.
     */
    boolean cardExpired;


    /**
     * @return The Uri to read the credit card that was presented earlier to process payment.
     */
    public String getCreditCardResource() {
        return creditCardResource;
    }

    /**
     * Set the Uri to read the credit card that was presented earlier to process payment.
     */
    public void setCreditCardResource(String creditCardResource) {
        this.creditCardResource = creditCardResource;
    }

    /**
     * @return The last few digits of the credit card number for the card specified by the provided {@link PaymentMethod#getCreditCardResource() resource}
     */
    public String getLastDigits() {
        return lastDigits;
    }

    /**
     * Set the last few digits of the credit card number for the card specified by the provided
     * {@link PaymentMethod#getCreditCardResource() resource}
     * @see PaymentMethod#getCreditCardResource()
     */
    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }

    /**
     * @return The expired state of the credit card that was presented earlier to process payment.
     */
    public boolean getCardExpired() {
        return cardExpired;
    }

    /**
     * Set the expired state of the credit card that was presented earlier to process payment.
     * @see PaymentMethod#getCardExpired()
     */
    public void setCardExpired(boolean cardExpired) {
        this.cardExpired = cardExpired;
    }
}
