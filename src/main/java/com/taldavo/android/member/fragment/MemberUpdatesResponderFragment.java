/*
 * Asks the server once for the member's updates and hands the parsed result to the hosting
 * activity. sendRequest sends a GET, authenticated with the stored account key and device token.
 * handleRestClientResult records the notify-link-dependent flag in MemberAppData, then calls
 * onMemberUpdates on success or onMemberUpdatesError otherwise.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.MemberUpdates;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MemberUpdatesResponderFragment extends RestClientResponderFragment {

    public static final String MEMBER_UPDATES_RESPONDER_TAG = "memberUpdatesResponder";
    /** The path to check for updates. */
    private static final String MEMBER_UPDATES_PATH = "/restws/mem/entities/member/checkForUpdates";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast in getListener throws ClassCastException if the activity does not implement
        // OnMemberUpdatesListener, so the mismatch shows up once the activity is created rather
        // than when a result arrives.
        getListener(); // to throw exception
    }

    public OnMemberUpdatesListener getListener() {
        return (OnMemberUpdatesListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String jsonResponse) {
        if (resultCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {

            Gson gson = new Gson();
            MemberUpdates memberUpdates = gson.fromJson(jsonResponse, MemberUpdates.class);
            // Gson returns null for a body that parses to nothing, so the flag is only stored when
            // there is an object to read it from.
            if(memberUpdates!=null)
                MemberAppData.getInstance().setNotifyLinkDependent(memberUpdates.isNotifyLinkDependent());
            // The listener is still called when memberUpdates is null, so implementations must
            // accept a null argument.
            getListener().onMemberUpdates(memberUpdates);
        } else {
            // Reached for any non-200 code and also for a 200 with a null body.
            getListener().onMemberUpdatesError();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        // grab member information
        String accountKey = memberAppData.getAccountKey(); // user key
        // Without an account key no request is sent and neither listener method is called.
        if (accountKey != null) {
            String user = accountKey;
            String password = memberAppData.getDeviceToken();
            String serviceHost = Utils.getOnlineCareBaseUrl(getActivity());
            // No query parameters are sent, unlike the polling variant, which can add an
            // appointmentsSince timestamp.
            requestData(serviceHost, MEMBER_UPDATES_PATH, RestClientService.GET, user, password, null);
        }
    }

    public interface OnMemberUpdatesListener {
        void onMemberUpdates(MemberUpdates memberUpdates);
        void onMemberUpdatesError();
    }

}
