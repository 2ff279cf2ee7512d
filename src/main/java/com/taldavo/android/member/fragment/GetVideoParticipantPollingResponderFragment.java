/*
 * Polls the server for a video invitation's participant and hands each parsed participant to the
 * host activity. onStart starts a fixed-rate Timer and onStop cancels it. Each tick runs on the
 * timer thread and only posts a message; MessageHandler receives that message and calls
 * sendRequest. Results go through processRestClientResult, which resets the request status after
 * every response, so the next tick can send again. Non-200 replies are dropped, and no progress
 * dialog is shown.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the video participant of an invitation on a fixed-rate timer while the fragment is
 * started, using the anonymous app credentials.
 */
public class GetVideoParticipantPollingResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = GetVideoParticipantPollingResponderFragment.class.getName();

    /**
     * The only message code that MessageHandler acts on.
     */
    private static final int POLLING_REQUEST = 0;

    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

    private static final String VIDEO_INVITE_ID = "videoInviteId";

    /**
     * The period between polls in milliseconds. It is set once in onCreate and read each time the
     * timer starts.
     */
    long pollingInterval;

    /**
     * Null whenever polling is stopped; startPollingTimer replaces it with a new Timer on each
     * start.
     */
    Timer pollingTimer;
    /**
     * Moves the timer ticks onto the looper of the thread that created the fragment.
     */
    Handler message_handler = new MessageHandler(this);

    public interface OnVideoParticipantPollingListener {
        void onVideoParticipantPollingUpdated(VideoParticipant videoParticipant);
    }

    public static GetVideoParticipantPollingResponderFragment newInstance(final String videoInviteId) {
        GetVideoParticipantPollingResponderFragment fragment = new GetVideoParticipantPollingResponderFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_INVITE_ID, videoInviteId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same interval as the member updates polling.
        InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
        // The configured value is in seconds and is converted here; 30 becomes 30000 ms. Zero or a
        // negative value falls back to the resource value, which is used as milliseconds without
        // conversion.
        if (config.getPollingInterval() > 0) {
            pollingInterval = config.getPollingInterval() * 1000;
        } else {
            pollingInterval = getResources().getInteger(R.integer.pollingInterval);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnVideoParticipantPollingListener getListener() {
        return (OnVideoParticipantPollingListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetRequestStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs only between onStart and onStop. A restart creates a new timer rather than
        // resuming the old one.
        startPollingTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        killPollingTimer();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void checkRequestStatus() {
    }

    /**
     * Does nothing while detached.
     */
    @Override
    public void sendRequest() {
        if (getActivity() != null) {
            String path = PARTICIPANT_PATH + getArguments().getString(VIDEO_INVITE_ID);
            // Sends the anonymous app user name and password as the credential pair, where the
            // other responders send the account key and device token.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.GET,
                    getString(R.string.online_care_anon_user), getString(R.string.online_care_anon_password), null);
        }
    }

    @Override
    public void processRestClientResult(int resultCode, String jsonResponse) {
        // A RuntimeException from parsing or from the listener is logged rather than thrown, so
        // one bad reply does not stop polling.
        try {
            handleRestClientResult(resultCode, jsonResponse);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + jsonResponse, e);
        }
        // Runs after success and after a caught exception alike, so the next tick can send a new
        // request.
        resetRequestStatus();
    }

    /**
     * Other results are ignored, and the next timer tick polls again.
     */
    @Override
    public void handleRestClientResult(int resultCode, String jsonResponse) {
        // The activity check drops replies that arrive after detach, when getListener would return
        // null.
        if (resultCode == 200 && jsonResponse != null && getActivity() != null) {
            VideoParticipantWrapper wrapper = new Gson().fromJson(jsonResponse, VideoParticipantWrapper.class);
            getListener().onVideoParticipantPollingUpdated(wrapper.getVideoParticipant());
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * fragment in memory.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<GetVideoParticipantPollingResponderFragment> fragmentReference;

        public MessageHandler(GetVideoParticipantPollingResponderFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GetVideoParticipantPollingResponderFragment fragment = fragmentReference.get();
            // Once the fragment has been collected, the reference is null and the message is
            // dropped.
            if (msg.what == POLLING_REQUEST && fragment != null) {
                fragment.sendRequest();
            }
        }
    }

    private void startPollingTimer() {
        // Cancelling first means a second onStart without an onStop in between does not leave two
        // timers polling.
        killPollingTimer();
        LogUtil.d(LOG_TAG, "Polling timer starts now, repeating every " + pollingInterval + "ms.");
        pollingTimer = new Timer();
        // With a delay of 0, the first poll fires at once. An interval of 30000 then gives ticks
        // at 0 s, 30 s, 60 s and so on. The task only posts a message because the timer thread
        // must not touch the fragment directly.
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                message_handler.sendEmptyMessage(POLLING_REQUEST);
            }
        }, 0, pollingInterval);
    }

    private void killPollingTimer() {
        if (pollingTimer != null) {
            // cancel stops future ticks and purge drops the cancelled task from the queue. Setting
            // the field to null marks polling as stopped for the next start. A message already
            // posted can still arrive, and sendRequest skips it if the fragment is detached.
            pollingTimer.cancel();
            pollingTimer.purge();
            pollingTimer = null;
        }
    }
}
