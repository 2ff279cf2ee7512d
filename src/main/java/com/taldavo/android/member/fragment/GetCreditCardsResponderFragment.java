package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.wrapper.CreditCardsWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Fetches the signed-in member's credit cards and passes the list to the host Activity.
 */
public class GetCreditCardsResponderFragment extends
        RestClientResponderFragment {

    public static final String TAG = GetCreditCardsResponderFragment.class.getSimpleName();

    // path to the credit cards resource
    private static final String GET_CREDIT_CARDS_PATH = "/restws/api/creditCards/";

    // provides the interface used by other parts of the hierarchy to
    // interface with the parent component
    public interface OnCreditCardsRetrievedListener {

        // called when the list of credit cards is ready
        public void onCreditCardsRetrieved(ArrayList<CreditCard> creditCardList);
    }

    // called when the host activity has been created
    public void onActivityCreated(Bundle savedInstanceState) {

        // propagate the event
        super.onActivityCreated(savedInstanceState);

        //ensure that the parent has implemented the OnCreditCardsRetrievedListener interface
        OnCreditCardsRetrievedListener listener = getListener();
    }

    // returns the host Activity as the OnCreditCardsRetrievedListener
    public OnCreditCardsRetrievedListener getListener() {

        // get the callback object
        OnCreditCardsRetrievedListener listener =
                (OnCreditCardsRetrievedListener)getActivity();

        // return it
        return listener;
    }

    /**
     * Only a 200 is parsed. Any other code calls neither the listener nor handleRestClientError,
     * so the caller hears nothing.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // based on the response, handle as required; other responses are ignored
        if (responseCode == 200) {

            // get a GSON instance
            Gson gson = new Gson();

            // bind the input JSON to a Java object
            CreditCardsWrapper creditCardsWrapper = gson.fromJson(
                    responseBody, CreditCardsWrapper.class);

            // get the list of credit cards
            ArrayList<CreditCard> creditCardList = creditCardsWrapper.getWrapped();

            // callback the listener with the result
            getListener().onCreditCardsRetrieved(creditCardList);

        }
    }

    // this helper method will actually send and construct the REST web service request to
    // retrieve the list of credit cards
    public void sendRequest() {

        // cache a reference to the member data
        MemberAppData memberAppData = MemberAppData.getInstance();

        // get the base URL of the service
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());

        // ensure that an account key exists
        String user = memberAppData.getAccountKey();
        // With no account key (not signed in), no request is sent and no callback is made.
        if (user != null) {

            // check for authentication credentials
            String password = memberAppData.getDeviceToken();

            // call the endpoint (1 = GET)
            requestData(baseUrl, GET_CREDIT_CARDS_PATH,
                    RestClientService.GET,
                    user, password, null);
        }
    }

    /**
     * Takes no arguments, because the credentials come from MemberAppData when the request is
     * sent.
     */
    public static GetCreditCardsResponderFragment newInstance() {

        // the fragment instance to return
        GetCreditCardsResponderFragment fragment = new GetCreditCardsResponderFragment();

        // return it
        return fragment;
    }
}
