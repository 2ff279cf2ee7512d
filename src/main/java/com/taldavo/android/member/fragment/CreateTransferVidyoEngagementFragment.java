/*
 * Posts a new quick-transfer engagement for a provider, linked to the engagement the member is
 * leaving, and reports the result to the hosting activity as an EngagementInfo. newInstance keeps
 * the target Provider as a Parcelable and the source engagement's encrypted id as a string.
 * sendRequest turns these into parameters together with the account key and a true quick-transfer
 * flag. handleRestClientResult writes the provider and the flag into the EngagementInfo it
 * reports, whether that object was parsed from a 201 body or built empty for a 400 whose body
 * holds a getOlcError reason. Every other outcome goes to the inherited error handler.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Creates the engagement for a quick transfer to another provider. The server takes the intake
 * from the engagement the member is transferred from.
 */
public class CreateTransferVidyoEngagementFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CreateTransferVidyoEngagementFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    /**
     * PROVIDER and TRANSFER_FROM_ENGAGEMENT_ID are argument keys. TRANSFER_FROM_ENGAGEMENT_ID,
     * PROVIDER_ID, ACCOUNT_KEY and QUICK_TRANSFER also name the POST parameters.
     */
    private static final String PROVIDER = "provider";
    private static final String PROVIDER_ID = "providerId";
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String QUICK_TRANSFER = "quickTransfer";

    public interface OnTransferVidyoEngagementCreatedListener {
        void onTransferVidyoEngagementCreated(EngagementInfo engagementInfo);
        void onTransferVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason reason);
    }

    public static CreateTransferVidyoEngagementFragment newInstance(final Provider transferToProvider,
                                                                    final Identity transferFromEngagementId) {
        CreateTransferVidyoEngagementFragment fragment = new CreateTransferVidyoEngagementFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, transferToProvider);
        // Only the encrypted id string is stored; the Identity itself is not kept in the
        // arguments.
        args.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId.getEncryptedId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnTransferVidyoEngagementCreatedListener getListener() {
        return (OnTransferVidyoEngagementCreatedListener) getActivity();
    }

    /**
     * As for the creation of any engagement, only 201 is success, and a 400 reaches the listener
     * when its body holds an error reason.
     */
    @Override
    public void handleRestClientResult(int statusCode, String message) {
        Gson gson = new Gson();
        // A 201 is the only success code, so a 200 here would go to the last branch and the error
        // handler.
        if (statusCode == HttpURLConnection.HTTP_CREATED) {
            EngagementInfo engagementInfo = gson.fromJson(message, EngagementInfo.class);
            // The provider and quick-transfer flag are set after parsing, so any values the
            // response held for them are replaced by the requested ones.
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onTransferVidyoEngagementCreated(engagementInfo);
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && message != null) {
            // A 400 whose body parses to a RestClientError with getOlcError set reaches the
            // listener. A 400 with no body, or with no such reason, goes to handleRestClientError,
            // just as a 500 would.
            RestClientError error = gson.fromJson(message, RestClientError.class);
            if (error != null && error.getOlcError() != null) {
                // This fresh EngagementInfo carries only the requested provider and the
                // quick-transfer flag, so the listener can tell which transfer failed.
                EngagementInfo engagementInfo = new EngagementInfo();
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onTransferVidyoEngagementCreatedError(engagementInfo, error.getOlcError());
            } else {
                handleRestClientError(statusCode, message);
            }
        } else {
            handleRestClientError(statusCode, message);
        }
    }

    /**
     * Shared by the success and error paths so that both reports carry the same provider and flag.
     * It reads the arguments, so they must be set.
     */
    private void addRequestDataToEngagementInfo(final EngagementInfo engagementInfo) {
        engagementInfo.setProvider(getArguments().getParcelable(PROVIDER));
        engagementInfo.setQuickTransfer(true);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Provider provider = args.getParcelable(PROVIDER);

        Bundle params = new Bundle();
        params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        params.putString(TRANSFER_FROM_ENGAGEMENT_ID, args.getString(TRANSFER_FROM_ENGAGEMENT_ID));
        // The account key is sent both as a parameter and as requestData's separate account key
        // argument.
        params.putString(ACCOUNT_KEY, memberAppData.getAccountKey());
        // Always true, matching the flag that addRequestDataToEngagementInfo sets on the reported
        // result.
        params.putBoolean(QUICK_TRANSFER, true);

        // POSTs to the bare collection path /restws/mem/entities/vidyoEngagement/, with no
        // engagement id appended.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_ENGAGEMENT_PATH, RestClientService.POST,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
