package com.taldavo.android.member.entities.wrapper;

import com.taldavo.android.member.entities.AbsEntityWrapper;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This class wraps a response containing a list of credit cards.
 */
public class CreditCardsWrapper
        extends AbsEntityWrapper<ArrayList<CreditCard>> {

    /**
     * Filled from the "creditCards" JSON key. getWrapped returns null, not an empty list, when the
     * key is absent.
     */
    @SerializedName("creditCards")
    private ArrayList<CreditCard> creditCards;

    @Override
    public ArrayList<CreditCard> getWrapped() { return creditCards; }
}
