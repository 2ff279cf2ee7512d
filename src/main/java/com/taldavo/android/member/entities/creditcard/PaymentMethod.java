package com.taldavo.android.member.entities.creditcard;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * Represents information about the payment method to use for an engagement.
 */
public class PaymentMethod extends AbsEntity {

    /**
     * Android locates the Parcelable creator by the field name CREATOR, so it must stay public,
     * static and so named.
     */
    public static final AbsParcelableEntity.AbsParcelableCreator<PaymentMethod> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(
            PaymentMethod.class);

    /**
     * Fields are package-private. The expired flag stays false until it is set.
     */
    String lastDigits;
    String type;
    boolean expired;

    /**
     * @return The last few digits of the credit card number.
     */
    public String getLastDigits() {
        return lastDigits;
    }

    /**
     * Set the last few digits of the credit card number.
     */
    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }

    /**
     * @return The expired state of the credit card that was presented earlier to process payment.
     */
    public boolean getExpired() {
        return expired;
    }

    /**
     * Set the expired state of the credit card that was presented earlier to process payment.
     * @see PaymentMethod#getExpired()
     */
    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * The type is stored as given, with no check against known card types.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
