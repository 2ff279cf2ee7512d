/*
 * Posts a new secure message and gives the created message, parsed by Gson, to the hosting
 * activity. The subject, body and optional provider id are stored as fragment arguments.
 * sendRequest posts that same bundle as the request parameters to the messages path it gets from
 * SecureMessagesResponderFragment.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Sends a new secure message, to a provider when a provider id is given.
 */
public class NewSecureMessageResponderFragment extends RestClientResponderFragment {

    private static final String SUBJECT = "subject";
    private static final String BODY = "body";
    private static final String PROVIDER_ID = "providerId";

    public interface OnSecureMessageSentListener {
        void onSecureMessageSent(SecureMessage secureMessage);
    }

    /**
     * @param providerId the provider's encrypted id, or null
     */
    public static NewSecureMessageResponderFragment newInstance(final String subject, final String body, final String providerId) {
        final NewSecureMessageResponderFragment fragment = new NewSecureMessageResponderFragment();
        final Bundle args = new Bundle();
        args.putString(SUBJECT, subject);
        args.putString(BODY, body);
        // A null providerId leaves the key absent, so the posted bundle then holds only subject
        // and body.
        if (providerId != null) {
            args.putString(PROVIDER_ID, providerId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleRestClientResult(final int code, final String body) {
        // Success is 201 Created with a body; any other code, 200 included, goes to
        // handleRestClientError.
        if (code == 201 && body != null) {
            ((OnSecureMessageSentListener) getActivity()).onSecureMessageSent(new Gson().fromJson(body, SecureMessage.class));
        } else {
            handleRestClientError(code, body);
        }
    }

    @Override
    public void sendRequest() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // The argument bundle is itself the parameter set, so the keys subject, body and
        // providerId are the posted field names.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), SecureMessagesResponderFragment.messagesPath(), RestClientService.POST,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), getArguments());
    }
}
