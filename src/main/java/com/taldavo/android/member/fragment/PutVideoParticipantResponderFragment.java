/*
 * Sends a PUT that marks a video invite as joined. It authenticates with the anonymous user and
 * password from the app's string resources rather than a member account, so no signed-in member is
 * needed. newInstance stores the invite id, and sendRequest appends it to the participant path
 * with no body or parameters. The result reaches the activity, cast to
 * OnVideoParticipantUpdatedListener, as the unwrapped participant or as a parsed server error, or
 * else goes through the base class error dialog.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Tells the server, with the anonymous app credentials, that the invited participant has joined
 * the video conference.
 */
public class PutVideoParticipantResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = PutVideoParticipantResponderFragment.class.getName();

    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

    private static final String VIDEO_INVITE_ID = "videoInviteId";

    /**
     * Implemented by the hosting activity. getListener casts to it, so onActivityCreated throws a
     * ClassCastException at once if the activity does not implement it.
     */
    public interface OnVideoParticipantUpdatedListener {
        void onVideoParticipantUpdated(VideoParticipant videoParticipant);
        void onVideoParticipantUpdatedError(RestClientError error);
    }

    public static PutVideoParticipantResponderFragment newInstance(final String inviteId) {
        PutVideoParticipantResponderFragment fragment = new PutVideoParticipantResponderFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_INVITE_ID, inviteId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnVideoParticipantUpdatedListener getListener() {
        return (OnVideoParticipantUpdatedListener) getActivity();
    }

    /**
     * No spinner: requestData shows no progress dialog, and processRestClientResult has none to
     * dismiss.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    /**
     * A 400 or 403 with an error body reaches the listener; everything else but a 200 goes to the
     * standard error handling.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        Gson gson = new Gson();
        if (responseCode == 200 && responseBody != null) {
            // The reply wraps the participant, so it is unwrapped before it reaches the listener.
            getListener().onVideoParticipantUpdated(
                    gson.fromJson(responseBody, VideoParticipantWrapper.class).getVideoParticipant());
        } else if ((responseCode == 400 || responseCode == 403) && responseBody != null) {
            getListener().onVideoParticipantUpdatedError(gson.fromJson(responseBody, RestClientError.class));
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        // The invite id is appended as given, with no URI encoding.
        String path = PARTICIPANT_PATH + getArguments().getString(VIDEO_INVITE_ID);
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT,
                getString(R.string.online_care_anon_user), getString(R.string.online_care_anon_password), null);
    }
}
