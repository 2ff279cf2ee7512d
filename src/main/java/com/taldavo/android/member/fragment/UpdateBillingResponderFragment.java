package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Handles the Web request/response to update the member's billing information for an engagement.
 * <p>Activities and fragments implementing this fragment must implement {@link OnUpdatedBillingListener}</p>
 */
public class UpdateBillingResponderFragment extends RestClientResponderFragment {

    /**
     * The encrypted engagement ID goes between these two parts of the path.
     */
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String UPDATE_MEMBER_BILLING_PATH = "/updateMemberBilling";

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private static final String CREDIT_CARD_RESOURCE = "creditCardResource";
    private static final String CREDIT_CARD_NUMBER = "creditCardNumber";
    private static final String CREDIT_CARD_MONTH = "creditCardMonth";
    private static final String CREDIT_CARD_YEAR = "creditCardYear";
    private static final String CREDIT_CARD_ZIP = "creditCardZip";
    private static final String CVV_CODE = "cvvCode";
    private static final String ADDRESS_1 = "address1";
    private static final String ADDRESS_2 = "address2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String COUNTRY = "country";
    private static final String CREDIT_CARD_NAME = "creditCardName";

    /**
     * Builds a new fragment instance.
     *
     * @param engagementInfo The engagement to update the billing for
     * @param creditCardType The credit card type
     * @param creditCardNumber The credit card number
     * @param expMonth The credit card expiration month
     * @param expYear The credit card expiration year
     * @param creditCardZip The credit card zip code
     * @param cvvCode The credit card cvv code
     * @param address1 The credit card billing address
     * @param address2 The credit card billing address line two
     * @param city The credit card billing city
     * @param state The credit card billing state code
     * @param country The credit card billing country
     * @param creditCardName The name on the credit card
     * @return the new fragment instance
     */
    public static UpdateBillingResponderFragment newInstance(final EngagementInfo engagementInfo, final CreditCard creditCardType,
                                                             final String creditCardNumber, final int expMonth, final String expYear,
                                                             final String creditCardZip, final String cvvCode, final String address1,
                                                             final String address2, final String city, final String state,
                                                             final String country, final String creditCardName) {
        // All card and address fields are held in the arguments so that sendRequest can build the
        // request from them.
        final UpdateBillingResponderFragment fragment = new UpdateBillingResponderFragment();

        final Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        // creditCardType must not be null. Only its resource name is kept.
        args.putString(CREDIT_CARD_RESOURCE, creditCardType.getResourceName());
        args.putString(CREDIT_CARD_NUMBER, creditCardNumber);
        args.putInt(CREDIT_CARD_MONTH, expMonth);
        // The year string is parsed here, so a null or non-numeric value throws
        // NumberFormatException before the fragment is returned. For example, "30" is stored as
        // 30.
        args.putInt(CREDIT_CARD_YEAR, Integer.parseInt(expYear));
        args.putString(CREDIT_CARD_ZIP, creditCardZip);
        args.putString(CVV_CODE, cvvCode);
        args.putString(ADDRESS_1, address1);
        args.putString(ADDRESS_2, address2);
        args.putString(CITY, city);
        args.putString(STATE, state);
        args.putString(COUNTRY, country);
        args.putString(CREDIT_CARD_NAME, creditCardName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListener();
    }

    /**
     * A 200 with a body sets the returned payment method on the engagement from the arguments, and
     * that instance goes to onUpdatedBilling (null if the argument is missing). A 400 with a body
     * reports its reason through onUpdatedBillingError. Other responses go to
     * handleRestClientError.
     */
    @Override
    public void handleRestClientResult(final int responseCode, final String responseBody) {

        if (responseCode == 200 && responseBody != null) {
            final Gson gson = new Gson();
            final PaymentMethod paymentMethod = gson.fromJson(responseBody, PaymentMethod.class);
            final EngagementInfo eInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            if (eInfo != null) {
                eInfo.setPaymentMethod(paymentMethod);
            }
            getListener().onUpdatedBilling(eInfo);

        } else if (responseCode == 400 && responseBody != null) {
            final Gson gson = new Gson();
            final RestClientError error = gson.fromJson(responseBody, RestClientError.class);
            if (error != null) {
                getListener().onUpdatedBillingError(error.getOlcError());
            }
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    /**
     * Posts the billing update, using the account key and device token as credentials.
     */
    @Override
    public void sendRequest() {
        final MemberAppData appData = MemberAppData.getInstance();

        final Bundle arguments = getArguments();
        final EngagementInfo eInfo = arguments.getParcelable(ENGAGEMENT_INFO);
        final String cvvCode = arguments.getString(CVV_CODE);
        final String creditCardResource = arguments.getString(CREDIT_CARD_RESOURCE);
        final String creditCardNumber = arguments.getString(CREDIT_CARD_NUMBER);
        final int expMonth = arguments.getInt(CREDIT_CARD_MONTH);
        final int expYear = arguments.getInt(CREDIT_CARD_YEAR);
        final String creditCardZip = arguments.getString(CREDIT_CARD_ZIP);
        final String address1 = arguments.getString(ADDRESS_1);
        final String address2 = arguments.getString(ADDRESS_2);
        final String city = arguments.getString(CITY);
        final String state = arguments.getString(STATE);
        final String country = arguments.getString(COUNTRY);
        final String creditCardName = arguments.getString(CREDIT_CARD_NAME);

        // The URL path for this call must include the individual engagement ID - encrypted id.
        final String urlPath = ENGAGEMENT_PATH +
                (eInfo != null ? eInfo.getEngagementId().getEncryptedId() : "") +
                UPDATE_MEMBER_BILLING_PATH;

        final String username = appData.getAccountKey();
        final String password = appData.getDeviceToken();

        // The request uses the same keys as the arguments, and every stored field is forwarded,
        // including the card name.
        final Bundle bundle = new Bundle();
        bundle.putString(CREDIT_CARD_NAME, creditCardName);
        bundle.putString(CREDIT_CARD_RESOURCE, creditCardResource);
        bundle.putString(CREDIT_CARD_NUMBER, creditCardNumber);
        bundle.putInt(CREDIT_CARD_MONTH, expMonth);
        // Month and year go out as ints. For example, the year argument "30" is sent as 30.
        bundle.putInt(CREDIT_CARD_YEAR, expYear);
        bundle.putString(CREDIT_CARD_ZIP, creditCardZip);
        bundle.putString(CVV_CODE, cvvCode);
        bundle.putString(ADDRESS_1, address1);
        bundle.putString(ADDRESS_2, address2);
        bundle.putString(CITY, city);
        bundle.putString(STATE, state);
        bundle.putString(COUNTRY, country);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), urlPath, RestClientService.PUT, username, password, bundle);
    }

    /**
     * Obtains the activity's implementation of the callback listener.
     *
     * @return The specific class listener
     */
    public OnUpdatedBillingListener getListener() {
        return (OnUpdatedBillingListener) getActivity();
    }

    /**
     * Defines a custom event listener to be implemented by activities using this class.
     *
     */
    public interface OnUpdatedBillingListener {
        void onUpdatedBilling(EngagementInfo engagementInfo);
        void onUpdatedBillingError(RestClientErrorReason error);
    }
}
