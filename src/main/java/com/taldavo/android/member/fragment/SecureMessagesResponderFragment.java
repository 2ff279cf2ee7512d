/*
 * Fetches the member's secure messages with a GET to the member's secureMessages path. A 200 reply
 * is a JSON object: its unreadCount is stored in MemberAppData, then its secureMessages array is
 * parsed and handed to the hosting activity. Other replies go to the base class error dialog.
 */
package com.taldavo.android.member.fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Fetches the member's secure messages and keeps the unread count in MemberAppData.
 */
public class SecureMessagesResponderFragment extends RestClientResponderFragment {

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String SECURE_MESSAGES_PATH = "/secureMessages";

    public interface OnSecureMessagesRetrievedListener {
        void onSecureMessagesRetrieved(SecureMessage[] secureMessages);
    }

    public static SecureMessagesResponderFragment newInstance() {
        return new SecureMessagesResponderFragment();
    }

    @Override
    public void handleRestClientResult(final int code, final String body) {
        if (code == 200 && body != null) {
            final JsonObject response = JsonParser.parseString(body).getAsJsonObject();
            // Stored before the listener runs, so the listener already sees the new count when it
            // is called.
            MemberAppData.getInstance().setUnreadCount(response.get("unreadCount").getAsInt());
            ((OnSecureMessagesRetrievedListener) getActivity()).onSecureMessagesRetrieved(
                    new Gson().fromJson(response.get("secureMessages"), SecureMessage[].class));
        } else {
            handleRestClientError(code, body);
        }
    }

    @Override
    public void sendRequest() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), messagesPath(), RestClientService.GET,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }

    /**
     * Package-private so that ReadSecureMessageResponderFragment builds its path from the same
     * base. It needs the member info in MemberAppData to be set.
     */
    static String messagesPath() {
        return MEMBER_PATH + MemberAppData.getInstance().getMemberInfo().getId().getEncryptedId() + SECURE_MESSAGES_PATH;
    }
}
