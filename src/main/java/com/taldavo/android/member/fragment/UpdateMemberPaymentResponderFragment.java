/*
 * Replaces the signed-in member's payment method. It sends the CreatePaymentRequest given to
 * newInstance as a JSON PUT to the member's payment path. The request stays in the fragment
 * arguments until sendRequest reads it, and handleRestClientResult unwraps the returned
 * PaymentMethod for the host activity's OnUpdatedMemberPaymentListener. A 400 or 404 with a body
 * produces a reasonless error callback, and other failures go to the inherited handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.creditcard.CreatePaymentRequest;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.taldavo.android.member.entities.wrapper.PaymentMethodWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Update the member's payment method.
 * <p/>
 * Activities and fragments implementing this fragment must implement {@link OnUpdatedMemberPaymentListener}
 */
public class UpdateMemberPaymentResponderFragment extends RestClientResponderFragment {

    @SuppressWarnings("unused")
    public static final String TAG = UpdateMemberPaymentResponderFragment.class.getSimpleName();

    /**
     * The member id goes between these pieces, so id m1 gives /restws/api/member/m1/payment.
     */
    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String PAYMENT = "/payment";

    private static final String PAYMENT_REQUEST = "paymentRequest";

    /**
     * Builds a new fragment instance.
     *
     * @param paymentRequest The payment request
     * @return the new fragment instance
     */
    public static UpdateMemberPaymentResponderFragment newInstance(final CreatePaymentRequest paymentRequest) {
        final UpdateMemberPaymentResponderFragment fragment = new UpdateMemberPaymentResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable(PAYMENT_REQUEST, paymentRequest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast inside getListener fails here if the activity does not implement the listener.
        getListener();
    }

    @Override
    public void handleRestClientResult(final int responseCode, final String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            final Gson gson = new Gson();
            final PaymentMethodWrapper paymentMethodWrapper = gson.fromJson(responseBody, PaymentMethodWrapper.class);
            // getWrapped yields the PaymentMethod inside the response wrapper.
            getListener().onUpdatedMemberPayment(paymentMethodWrapper.getWrapped());

        } else if ((responseCode == 400 || responseCode == 404) && responseBody != null) {
            // The error body is not parsed, so the listener gets no reason; a 400 or 404 without a
            // body goes to handleRestClientError instead.
            getListener().onUpdatedMemberPaymentError();

        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        final MemberAppData appData = MemberAppData.getInstance();
         final String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
         final String username = appData.getAccountKey();
        // Without an account key no request is sent and no callback follows.
        if(username == null){
            return;
        }
        final String password = appData.getDeviceToken();

        final String encryptedMemberId = appData.getMemberInfo().getId().getEncryptedId();

        final String urlPath = MEMBER_PATH + encryptedMemberId + PAYMENT;

        final CreatePaymentRequest paymentRequest  = getArguments().getParcelable(PAYMENT_REQUEST);

        // Passes the request object itself, rather than a parameter bundle, together with the
        // PUT_JSON method.
        requestData(baseUrl, urlPath, RestClientService.PUT_JSON, username, password, paymentRequest);
    }

    /**
     * Obtains the activity's implementation of the callback listener.
     *
     * @return The specific class listener
     */
    public OnUpdatedMemberPaymentListener getListener() {
        return (OnUpdatedMemberPaymentListener) getActivity();
    }


    /**
     * Defines a custom event listener to be implemented by activities using this class.
     *
     */
    public interface OnUpdatedMemberPaymentListener {
        void onUpdatedMemberPayment(PaymentMethod paymentMethod);
        void onUpdatedMemberPaymentError();
    }
}
