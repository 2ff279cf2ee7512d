/*
 * Gson target for a response whose payment method sits under the JSON key payment. getWrapped
 * returns that object, or null when the key is absent.
 */
package com.taldavo.android.member.entities.wrapper;

import com.taldavo.android.member.entities.AbsEntityWrapper;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.google.gson.annotations.SerializedName;

/**
 * This class wraps a response containing a payment method.
 */
public class PaymentMethodWrapper
        extends AbsEntityWrapper<PaymentMethod> {

    @SerializedName("payment")
    private PaymentMethod paymentMethod;

    @Override
    public PaymentMethod getWrapped() { return paymentMethod; }
}
