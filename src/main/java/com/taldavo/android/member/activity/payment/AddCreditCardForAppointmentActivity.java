/*
 * Collects a new credit card for an appointment and hands the resulting payment method back to the
 * calling activity. onCreate places an AddCreditCardFragment, built from the card list in the
 * launching intent, into the activity's content area. When the fragment reports valid form data
 * through sendUpdatedBillingRequest, the fields are copied into a CreatePaymentRequest, which is
 * handed to a UpdateMemberPaymentResponderFragment added with no view. That responder calls back
 * here: on success the PaymentMethod is returned with RESULT_OK and the activity finishes; on
 * error an alert is shown and the card number field is cleared.
 */
package com.taldavo.android.member.activity.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.creditcard.CreatePaymentRequest;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.taldavo.android.member.fragment.UpdateMemberPaymentResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.util.ArrayList;

public class AddCreditCardForAppointmentActivity extends BaseApplicationFragmentActivity implements
        UpdateMemberPaymentResponderFragment.OnUpdatedMemberPaymentListener,
        AddCreditCardFragment.CreditCardListener {

    /**
     * Intent extra key for the list of accepted cards; AddCreditCardFragment uses the same string
     * as its own argument key.
     */
    private static final String CREDIT_CARD = "creditCard";
    private ArrayList<CreditCard> creditCards;
    /**
     * Extra key under which the resulting PaymentMethod is returned in the result intent, so
     * callers must read it with this same string.
     */
    private static final String PAYMENT_METHOD = "paymentMethod";

    public static Intent makeIntent(Context context, ArrayList<CreditCard> creditCardArrayList) {
        Intent intent = new Intent(context, AddCreditCardForAppointmentActivity.class);
        intent.putExtra(CREDIT_CARD, creditCardArrayList);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Read from the launching intent on every creation, including recreation, so the list is
        // available before the fragment is built below.
        creditCards = getIntent().getParcelableArrayListExtra(CREDIT_CARD);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another here would stack a second form over it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = AddCreditCardFragment.newInstance(creditCards);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onUpdatedMemberPayment(final PaymentMethod paymentMethod) {
        Intent intent = new Intent();
        intent.putExtra(PAYMENT_METHOD, paymentMethod);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onUpdatedMemberPaymentError() {
        invalidCreditCardAlert();
    }

    @Override
    public void sendUpdatedBillingRequest(final CreditCard creditCardType,
                                          final String creditCardName, final String creditCardNumber, final String cvvCode,
                                          final String address1, final String address2, final String city, final String creditCardZip,
                                          final String stateCode, final String countryCode, final String expYear, final int expMonth) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // create request
        CreatePaymentRequest paymentRequest = new CreatePaymentRequest();
        paymentRequest.setCreditCardNumber(creditCardNumber);
        paymentRequest.setNameOnCard(creditCardName);
        // expMonth arrives zero-based, already reduced by one from the spinner position (January
        // gives 0).
        paymentRequest.setCreditCardMonth(expMonth);
        // Integer.valueOf throws NumberFormatException on non-numeric text; the fragment calls
        // this only after ccExpValid has confirmed the year parses as an integer.
        paymentRequest.setCreditCardYear(Integer.valueOf(expYear));
        paymentRequest.setCreditCardSecCode(cvvCode);
        paymentRequest.setAddress1(address1);
        paymentRequest.setAddress2(address2);
        paymentRequest.setCity(city);
        paymentRequest.setCreditCardZip(creditCardZip);
        paymentRequest.setState(stateCode);
        paymentRequest.setCountry(countryCode);

        final UpdateMemberPaymentResponderFragment responder = UpdateMemberPaymentResponderFragment
                .newInstance(paymentRequest);
        // Added by tag with no container, so the responder has no UI and exists only to run the
        // update and call onUpdatedMemberPayment or onUpdatedMemberPaymentError on this activity.
        ft.add(responder, "UpdateMemberPaymentResponderFragment");
        ft.commit();
    }

    /**
     * Shows a one-button error alert; confirming it empties the card number field so the user must
     * enter it again.
     */
    private void invalidCreditCardAlert() {

        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.credit_card_number_error,
                R.string.misc_ok, true);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int which) {
                // The lookup goes through the activity, which finds the fragment's
                // creditCardNumber view because the fragment was added to this activity's content
                // area.
                final TextView creditCard = (TextView) findViewById(R.id.creditCardNumber);
                creditCard.setText("");
            }

            @Override
            public void onNegativeClick(int which) {
                // do nothing

            }
        };

        // The tag names this dialog instance within the fragment manager.
        CustomAlertDialogFragment.showDialog(this, "creditcard_number_error", params, listener);
    }

}
