/*
 * Sends a PUT with no body to the read path of one message, under the member's secure messages
 * path, using the account key and device token. It shows no spinner and only logs the returned
 * status.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Marks a secure message as read. Nobody listens for the result.
 */
public class ReadSecureMessageResponderFragment extends RestClientResponderFragment {

    private static final String LOG_TAG = ReadSecureMessageResponderFragment.class.getName();
    private static final String MESSAGE_ID = "messageId";
    private static final String READ_PATH = "/read";

    public static ReadSecureMessageResponderFragment newInstance(final String encryptedMessageId) {
        final ReadSecureMessageResponderFragment fragment = new ReadSecureMessageResponderFragment();
        final Bundle args = new Bundle();
        args.putString(MESSAGE_ID, encryptedMessageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(final int code, final String body) {
        // Any status, error or not, is only logged; neither a dialog nor a listener is involved.
        LogUtil.d(LOG_TAG, "Mark read returned with result code " + code);
    }

    @Override
    public void sendRequest() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // Builds the path from SecureMessagesResponderFragment.messagesPath(), so the member info
        // must be loaded, giving messagesPath() + "/" + id + "/read".
        requestData(Utils.getOnlineCareBaseUrl(getActivity()),
                SecureMessagesResponderFragment.messagesPath() + "/" + getArguments().getString(MESSAGE_ID) + READ_PATH, RestClientService.PUT,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
