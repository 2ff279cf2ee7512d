/*
 * Keeps the engagement from its intent in a field. The card form fragment, given the engagement's
 * accepted cards, calls back with the entered details, and the activity then adds a headless
 * billing responder carrying those details and the engagement. On success the updated engagement
 * goes back to the caller and the activity finishes. A failure only shows a declined dialog and
 * leaves the form open for another try.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.payment.AddCreditCardFragment;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.UpdateBillingResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

/**
 * Hosts AddCreditCardFragment for the card types the engagement accepts and sets the new card as
 * the engagement's billing. On success the engagement, now carrying the card, goes back as
 * RESULT_OK under "engagementInfo".
 */
public class AddCreditCardActivity extends BaseApplicationFragmentActivity
        implements AddCreditCardFragment.CreditCardListener, UpdateBillingResponderFragment.OnUpdatedBillingListener {

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private EngagementInfo engagementInfo;

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        Intent intent = new Intent(context, AddCreditCardActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, not only the first, so the field is set again after a recreation
        // before any callback uses it.
        engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);

        // The card fragment is added once; after a recreation it is restored in the content view.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, AddCreditCardFragment.newInstance(engagementInfo.getCreditCards()))
                    .commit();
        }
    }

    @Override
    public void sendUpdatedBillingRequest(CreditCard creditCardType, String creditCardName, String creditCardNumber,
            String cvvCode, String address1, String address2, String city, String creditCardZip, String stateCode,
            String countryCode, String expYear, int expMonth) {
        // The responder takes the details in a different order from the callback, e.g. expMonth
        // before expYear and the name last, so a change to either signature must be matched here.
        getSupportFragmentManager().beginTransaction()
                .add(UpdateBillingResponderFragment.newInstance(engagementInfo, creditCardType, creditCardNumber,
                        expMonth, expYear, creditCardZip, cvvCode, address1, address2, city, stateCode, countryCode,
                        creditCardName), "UpdateBillingResponderFragment")
                .commit();
    }

    @Override
    public void onUpdatedBilling(EngagementInfo engagementInfo) {
        // Returns the engagement handed over by the responder, not the one read from the intent.
        Intent data = new Intent();
        data.putExtra(ENGAGEMENT_INFO, engagementInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onUpdatedBillingError(RestClientErrorReason error) {
        // Every error reason gets the same declined-card message.
        CustomAlertDialogFragment.showSimpleDialog(this, "UpdateBillingErrorDialog", R.string.credit_card_declined_error);
    }
}
