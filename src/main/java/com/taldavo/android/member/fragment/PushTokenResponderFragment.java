/*
 * Sends a PUT that registers the device's push registration id for the signed-in member, with the
 * device id and token as request parameters. No progress dialog is shown, and the reply is only
 * logged.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Registers this device's push notification token for the member. Nobody listens for the result.
 */
public class PushTokenResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = PushTokenResponderFragment.class.getName();

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String PUSH_TOKEN_PATH = "/pushToken";

    private static final String DEVICE_ID = "deviceId";
    private static final String TOKEN = "token";

    public static PushTokenResponderFragment newInstance() {
        return new PushTokenResponderFragment();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    /**
     * Every status, including code 0 and errors, only reaches the debug log; handleRestClientError
     * is not called, so a failure shows no dialog.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        LogUtil.d(LOG_TAG, "Push token request returned with result code " + responseCode);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        String token = memberAppData.getGcmRegistrationId();
        // Nothing is sent without an account key or without a token.
        if (user != null && token != null) {
            // The URL contains the member's encrypted id, so the member info in MemberAppData must
            // already be loaded.
            String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + PUSH_TOKEN_PATH;
            Bundle params = new Bundle();
            params.putString(DEVICE_ID, memberAppData.getDeviceId());
            params.putString(TOKEN, token);
            // Authenticated with the account key and the device token, like the other member
            // requests.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                    RestClientService.PUT, user, memberAppData.getDeviceToken(), params);
        }
    }
}
