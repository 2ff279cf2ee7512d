/*
 * Fetches the video account for a video user and hands the parsed answer to the host activity.
 * newInstance stores the VidyoInfo, and sendRequest sends a GET with no body. It passes the video
 * username and password where the other requests pass the member's account key and device token.
 * handleRestClientResult turns a 200 body into a VidyoResponse with Gson.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Retrieves the video account of the signed-in video user (its status and the id to join the
 * room with), with the video user's own credentials.
 */
public class VidyoMyAccountResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VidyoMyAccountResponderFragment.class.getName();

    private static final String VIDYO_MY_ACCOUNT_PATH = "/restws/api/vidyo/myAccount";

    private static final String VIDYO_INFO = "vidyoInfo";

    public interface OnVidyoMyAccountUpdatedListener {
        void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse);
        void onVidyoMyAccountError();
    }

    public static VidyoMyAccountResponderFragment newInstance(final VidyoInfo vidyoInfo) {
        VidyoMyAccountResponderFragment fragment = new VidyoMyAccountResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(VIDYO_INFO, vidyoInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnVidyoMyAccountUpdatedListener getListener() {
        return (OnVidyoMyAccountUpdatedListener) getActivity();
    }

    /**
     * Returns false, so no progress dialog is asked for this request.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // A 200 with a null body is treated like any other code and calls onVidyoMyAccountError;
        // otherwise Gson maps the JSON fields onto VidyoResponse by field name.
        if (responseCode == 200 && responseBody != null) {
            getListener().onVidyoMyAccountUpdated(new Gson().fromJson(responseBody, VidyoResponse.class));
        } else {
            getListener().onVidyoMyAccountError();
        }
    }

    @Override
    public void sendRequest() {
        // vidyoInfo must be non-null here; its username and password are the request credentials.
        VidyoInfo vidyoInfo = getArguments().getParcelable(VIDYO_INFO);
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_MY_ACCOUNT_PATH,
                RestClientService.GET, vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword(), null);
    }
}
