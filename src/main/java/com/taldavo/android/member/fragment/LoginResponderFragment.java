package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Signs the member in with username and password, for this device. Success gives the account key
 * and the device token that the member calls use.
 */
public class LoginResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = LoginResponderFragment.class.getName();

    private static final String LOGIN_PATH = "/restws/api/login";

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String DEVICE_ID = "deviceId";

    public interface OnLoginListener {
        void onLoginSuccess(String accountKey, String deviceToken);
        void onLoginError(int code);
    }

    /**
     * The body of a successful sign-in.
     */
    private static class LoginResponse {
        String accountKey;
        String deviceToken;
    }

    public static LoginResponderFragment newInstance(final String username, final String password) {
        LoginResponderFragment fragment = new LoginResponderFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnLoginListener getListener() {
        return (OnLoginListener) getActivity();
    }

    /**
     * Any code but a 200 with a body, 401 for a wrong user or password, goes to onLoginError.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            LoginResponse login = new Gson().fromJson(responseBody, LoginResponse.class);
            getListener().onLoginSuccess(login.accountKey, login.deviceToken);
        } else {
            getListener().onLoginError(responseCode);
        }
    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        Bundle params = new Bundle();
        params.putString(DEVICE_ID, MemberAppData.getInstance().getDeviceId());
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), LOGIN_PATH,
                RestClientService.POST, args.getString(USERNAME), args.getString(PASSWORD), params);
    }
}
