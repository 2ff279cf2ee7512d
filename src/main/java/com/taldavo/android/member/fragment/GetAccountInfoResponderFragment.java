package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fetches the account information of the member. The member is stored in MemberAppData, with the
 * code of its state of residence, before the listener is told.
 */
public class GetAccountInfoResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = GetAccountInfoResponderFragment.class.getName();

    private static final String ACCOUNT_INFO_PATH = "/restws/mem/entities/member/accountInfo";

    /**
     * Both the argument key and the request parameter name.
     */
    private static final String ACCOUNT_KEY = "accountKey";

    public interface OnAccountInfoRetrievedListener {
        void onAccountInfoRetrieved(Member memberInfo);
    }

    public static GetAccountInfoResponderFragment newInstance(final String accountKey) {
        GetAccountInfoResponderFragment fragment = new GetAccountInfoResponderFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_KEY, accountKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnAccountInfoRetrievedListener getListener() {
        return (OnAccountInfoRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            Member memberInfo = new Gson().fromJson(responseBody, Member.class);
            MemberAppData memberAppData = MemberAppData.getInstance();
            memberAppData.setMemberInfo(memberInfo);
            if (memberInfo.getState() != null) {
                memberAppData.setStateCode(memberInfo.getState().getCode());
            }
            getListener().onAccountInfoRetrieved(memberInfo);
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        String accountKey = getArguments().getString(ACCOUNT_KEY);
        // Without an account key no request is made, and the listener is never called.
        if (accountKey != null) {
            Bundle params = new Bundle();
            params.putString(ACCOUNT_KEY, accountKey);
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), ACCOUNT_INFO_PATH, RestClientService.GET,
                    accountKey, MemberAppData.getInstance().getDeviceToken(), params);
        }
    }
}
