package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.taldavo.android.member.entities.wrapper.PaymentMethodWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fetches the signed-in member's payment method. It reports null when the server answers 404,
 * meaning there is none.
 */
public class GetMemberPaymentResponderFragment extends RestClientResponderFragment {

    public static final String TAG = GetMemberPaymentResponderFragment.class.getSimpleName();

    // path to the member resource
    private static final String MEMBER_PATH = "/restws/api/member/";
    /**
     * Appended after the encrypted member id. For example, id "m1" gives
     * "/restws/api/member/m1/payment".
     */
    private static final String PAYMENT = "/payment";

    // provides the interface used by other parts of the hierarchy to
    // interface with the parent component
    public interface OnMemberPaymentRetrievedListener {

        // called when the payment method is ready, or with null if there is none
        public void onAvailablePaymentMethod(PaymentMethod availablePaymentMethod);
    }

    // called when the host activity has been created
    public void onActivityCreated(Bundle savedInstanceState) {

        // propagate the event
        super.onActivityCreated(savedInstanceState);

        //ensure that the parent has implemented the OnMemberPaymentRetrievedListener interface
        OnMemberPaymentRetrievedListener listener = getListener();
    }

    // returns the host Activity as the OnMemberPaymentRetrievedListener
    public OnMemberPaymentRetrievedListener getListener() {

        // get the callback object
        OnMemberPaymentRetrievedListener listener =
                (OnMemberPaymentRetrievedListener)getActivity();

        // return it
        return listener;
    }

    /**
     * A 200 is parsed and passed on. A 404 with a body means no payment method and passes null.
     * Everything else, including a 404 with a null body, goes to handleRestClientError.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // based on the response, handle as required
        if (responseCode == 200) {

            // get a GSON instance
            Gson gson = new Gson();

            // bind the input JSON to a Java object
            PaymentMethodWrapper paymentMethodWrapper = gson.fromJson(
                    responseBody, PaymentMethodWrapper.class);

            // get the payment method
            PaymentMethod availablePayment = paymentMethodWrapper.getWrapped();

            // callback the listener with the result
            getListener().onAvailablePaymentMethod(availablePayment);

        } else  if (responseCode == 404 && (responseBody != null)){
            // callback the listener with the result
            getListener().onAvailablePaymentMethod(null);

        } else {
            handleRestClientError(responseCode, responseBody);

        }
    }

    // this helper method will actually send and construct the REST web service request to
    // retrieve the member's payment method
    public void sendRequest() {

        // cache a reference to the member data
        MemberAppData memberAppData = MemberAppData.getInstance();

        // get the base URL of the service
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());

        // ensure that an account key exists
        String user = memberAppData.getAccountKey();
        // With no account key, no request is sent and no callback is made. With a key, member info
        // and its id must already be loaded, since they are dereferenced.
        if (user != null) {

            // check for authentication credentials
            String password = memberAppData.getDeviceToken();

            // get member id
            String memberEncryptedId = memberAppData.getMemberInfo().getId().getEncryptedId();

            // member path concat Id
            final String memberPath = MEMBER_PATH + memberEncryptedId + PAYMENT;
            // call the endpoint (1 = GET)
            requestData(baseUrl, memberPath,
                    RestClientService.GET,
                    user, password, null);
        }
    }

    /**
     * Takes no arguments, because the member id and credentials are read from MemberAppData at
     * send time.
     */
    public static GetMemberPaymentResponderFragment newInstance() {

        // the fragment instance to return
        GetMemberPaymentResponderFragment fragment = new GetMemberPaymentResponderFragment();

        // return it
        return fragment;
    }
}
