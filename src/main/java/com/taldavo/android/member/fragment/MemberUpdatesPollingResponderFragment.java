package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.MemberUpdates;
import com.taldavo.android.member.entities.secureMessages.UnreadCount;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the check-for-updates service on a fixed-rate timer while the fragment is started. Each
 * response updates MemberAppData and may show an appointment reminder dialog.
 */
public class MemberUpdatesPollingResponderFragment extends RestClientResponderFragment {

    // log tag
    protected static final String LOG_TAG = MemberUpdatesPollingResponderFragment.class.getName();

    public static final String MEMBER_UPDATES_POLLING_RESPONDER_TAG = "memberUpdatesPollingResponder";

    public static final int POLLING_REQUEST = 0;

    private static final String APPOINTMENTS_SINCE = "appointmentsSince";

    private static final String MEMBER_UPDATES_PATH = "/restws/mem/entities/member/checkForUpdates";

    final long minPollingDelay = 1000; // 1 second as a minimum delay any time the polling is killed and restarted.
    long pollingInterval = 60000; // 60 seconds by default. See onCreate method.

    // These are used for polling
    Timer pollingTimer;
    /**
     * Timer ticks run on the Timer's own background thread. Posting them through this Handler
     * moves sendRequest onto the looper of the thread that created the fragment.
     */
    Handler message_handler = new MessageHandler(this);

    String baseUrl; // base URL of the polling service

    boolean started = false; // For Polling

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemberAppData memberAppData = MemberAppData.getInstance();

        // determine the polling interval, load it from the installation configuration.
        InstallationConfiguration config = memberAppData.getInstallationConfiguration();
        // A non-positive configured interval falls back to the integer resource. A configured 30
        // becomes 30000 ms.
        if (config.getPollingInterval() > 0) {
            // convert to milliseconds
            pollingInterval = config.getPollingInterval() * 1000;
        } else {
            // load a default from an integer resource
            pollingInterval = getResources().getInteger(R.integer.pollingInterval);
        }
        baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        resetRequestStatus();
    }

    @Override
    public void onStart() {
        LogUtil.d(LOG_TAG, "onStart called");
        super.onStart();
        // Set before the timer starts. handleAppointment checks this flag, so reminders that
        // arrive while stopped are not shown and not marked handled, and can show on a later poll.
        started = true;
        startPollingTimer();
    }

    @Override
    public void onStop() {
        LogUtil.d(LOG_TAG, "onStop called");
        super.onStop();
        // Any response that arrives after this point is still processed, but it cannot open a
        // reminder dialog.
        started = false;
        if (pollingTimer != null) {
            killPollingTimer();
        }
    }

    /**
     * Get the member updates listener
     * @return the member updates polling listener.
     */
    public OnMemberUpdatesPollingListener getListener() {
        // Returns null when the fragment is detached or the activity does not implement the
        // interface. Every caller must null-check.
        OnMemberUpdatesPollingListener result = null;
        Activity activity = getActivity();
        if (activity != null) {
            try {
                result = (OnMemberUpdatesPollingListener)activity;
            } catch (ClassCastException e) {
                // don't throw any errors or exceptions
            }
        }
        return result;
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    public String getPollingPath() {
        return MEMBER_UPDATES_PATH;
    }

    @Override
    public void checkRequestStatus() {
    }

    /**
     * Does nothing when detached or when there is no account key. appointmentsSince is sent only
     * once a positive timestamp has been stored.
     */
    @Override
    public void sendRequest() {
        Activity activity = getActivity();
        if (activity != null) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            // grab member information
            String accountKey = memberAppData.getAccountKey(); // user key
            if (accountKey != null) {
                String user = accountKey;
                String password = memberAppData.getDeviceToken();
                Bundle params = null;
                long appointmentsTimestamp = memberAppData.getAppointmentsTimestamp();
                if (appointmentsTimestamp > 0) {
                    params = new Bundle();
                    params.putLong(APPOINTMENTS_SINCE, appointmentsTimestamp);
                }
                requestData(baseUrl, MEMBER_UPDATES_PATH, RestClientService.GET, user, password, params);
            }
        }
    }

    @Override
    public void processRestClientResult(int resultCode, String jsonResponse) {
        // Runtime exceptions from handling are logged and swallowed. resetRequestStatus still runs
        // either way.
        try {
            handleRestClientResult(resultCode, jsonResponse);
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + jsonResponse, e);
        }
        resetRequestStatus();
    }

    @Override
    public void handleRestClientResult(int resultCode, String jsonResponse) {
        // Non-200 results and empty bodies are ignored, and the next timer tick polls again.
        if (resultCode == HttpURLConnection.HTTP_OK) {
            if (jsonResponse != null) {
                handlePollingResponse(jsonResponse);
            }
        }
    }

    public interface OnMemberUpdatesPollingListener {
        void onAppointmentsModified(long timestamp);
        boolean canShowAppointmentReminder(AppointmentReminder appointmentReminder);
        void onAppointmentReminderDismissed();
    }

    /**
     * Holds the fragment weakly so a queued message does not keep it alive. Messages that arrive
     * after the fragment has been collected are dropped.
     */
    public static class MessageHandler extends Handler {

        private final WeakReference<MemberUpdatesPollingResponderFragment> fragmentReference;

        public MessageHandler(MemberUpdatesPollingResponderFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MemberUpdatesPollingResponderFragment fragment = fragmentReference.get();

            if (msg.what == MemberUpdatesPollingResponderFragment.POLLING_REQUEST && fragment != null) {
                // time to poll the server.
                fragment.sendRequest();
            }
        }
    }

    public void handlePollingResponse(String jsonResponse) {
        LogUtil.d(LOG_TAG, "handlingPollingResponse");
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Recorded before parsing, so a response that later fails to parse still moves the next
        // start of startPollingTimer.
        memberAppData.setLastPollResponseTimeStamp(System.currentTimeMillis());

        Gson gson = new Gson();
        MemberUpdates memberUpdates = gson.fromJson(jsonResponse,MemberUpdates.class);
        List<AppointmentReminder> appointmentReminders = memberUpdates.getAppointmentReminders();
        boolean appointmentsModified = memberUpdates.isAppointmentsModified();
        long appointmentsTimestamp = memberUpdates.getAppointmentsTimestamp();
        Integer appointmentCount = memberUpdates.getAppointmentCount();
        UnreadCount unreadCount = null;
        if (memberUpdates.getInbox() != null) {
            unreadCount = memberUpdates.getInbox();
        }

        // handling appointment count updates, unread counts
        if (appointmentCount != null) {
            // if the appointment count has changed, then we need to update any display that
            // displays the status
            if (!appointmentCount.equals(memberAppData.getAppointmentCount())) {
                // A changed count is treated as a modification even when the server's flag is
                // false.
                appointmentsModified = true;
            }
            memberAppData.setAppointmentCount(appointmentCount);
        }

        if (unreadCount != null) {
            // set the unread count on the member app data. If necessary, the unread icon
            // will be updated.
            memberAppData.setUnreadCount(unreadCount.getUnreadCount());
        }

        if (appointmentReminders != null) {
            // A reminder is marked handled only when its dialog is shown, so each one is shown at
            // most once. Several new reminders in one response can each open a dialog.
            for (AppointmentReminder appointmentReminder : appointmentReminders) {
                // If not already handled, then handle the appointment.
                if (!memberAppData.hasAppointmentReminderBeenHandled(appointmentReminder)) {
                    if (handleAppointment(appointmentReminder)) {
                        // reminder was displayed. So appointments do not need to be refreshed,
                        // this will happen anyway. And the reminder dialog takes precedence over
                        // any other notifications.
                        appointmentsModified = false;
                    }
                }
            }
        }
        OnMemberUpdatesPollingListener listener = getListener();
        // if appointments have been modified, and there is a listener, inform the listener
        if (appointmentsModified && listener != null) {
            listener.onAppointmentsModified(appointmentsTimestamp);
        }
        // Stored on every parsed response, whether or not a listener exists.
        memberAppData.setNotifyLinkDependent(memberUpdates.isNotifyLinkDependent());
    }

    /**
     * Returns true only when the dialog was shown. A missing listener counts as permission to
     * show. Being stopped, being detached or a listener veto all return false.
     */
    public boolean handleAppointment(AppointmentReminder appointmentReminder) {
        boolean result = false;
        Identity appointmentKey = appointmentReminder.getEngagementId();
        if (started) {
            // We can process appointments, so process it, otherwise just ignore it.
            // Appointments will perdure in member app data
            OnMemberUpdatesPollingListener listener = getListener();
            if (listener == null || listener.canShowAppointmentReminder(appointmentReminder)) {
                LogUtil.d(LOG_TAG, "handleAppointment. id=" + appointmentKey.getEncryptedId());

                Activity activity = getActivity();
                if (activity != null) {
                    MemberAppData memberAppData = MemberAppData.getInstance();
                    memberAppData.addAppointmentReminderToHandledList(appointmentReminder);
                    // display the appointment
                    showAppointmentReminderDialog(appointmentReminder);
                    result = true;
                }
            } else {
                LogUtil.d(LOG_TAG, "activity says to ignore this appointment reminder. id=" + appointmentKey.getEncryptedId());
            }
        } // else ignore the appointment

        return result;
    }

    /**
     * The start time is formatted in the member's time zone. Start opens StartAppointmentActivity,
     * and Dismiss notifies the listener if one is attached.
     */
    private void showAppointmentReminderDialog(AppointmentReminder appointmentReminder) {
        Date scheduledStartDate = new Date(appointmentReminder.getScheduledStartTimestamp());
        String formatString = getString(R.string.appointment_reminder);
        String message = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()), formatString, scheduledStartDate);

        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(message, R.string.appointment_reminder_button_startAppointment, R.string.misc_dismiss, false);
        params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Small);
        params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Small);

        CustomAlertDialogFragment.CustomAlertDialogListener dialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int index) {
                startAppointment(appointmentReminder);
            }

            @Override
            public void onNegativeClick(int index) {
                if (getListener() != null) {
                    getListener().onAppointmentReminderDismissed();
                }
            }
        };

        CustomAlertDialogFragment.showDialog(getActivity(), "appointment_reminder", params, dialogListener);
    }

    public void startAppointment(AppointmentReminder appointmentReminder) {
        Identity appointmentKey = appointmentReminder.getEngagementId();
        LogUtil.d(LOG_TAG, "startingAppointment. id=" + appointmentKey.getEncryptedId());

        Activity activity = getActivity();
        if (activity != null) {
            // StartAppointmentActivity.makeIntent(Activity, String, boolean) will take care of starting visits/appointments.
            // Change Start Appointment functionality only if you know what you are doing.
            Intent intent = StartAppointmentActivity.makeIntent(activity,appointmentKey.getEncryptedId(),false);
            startActivity(intent);
        }
    }

    private void startPollingTimer() {
        // Start polling the MemberUpdate Service
        // If there is an Existing Timer, Free it!
        if (pollingTimer != null){
            killPollingTimer();
        }
        LogUtil.i(LOG_TAG, "Starting the MemberUpdates Polling Timer.");
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Starts the Timer after the remainder of the current interval, then repeats every pollingInterval milliseconds.
        // By using the last polling time stamp, we avoid firing the polling timer prematurely due to app lifecycle
        // shenanigans.
        long now = System.currentTimeMillis();
        // Example: the last response was at T, it is now T+20000 and the interval is 60000, so
        // delay is 40000. A timestamp far in the past gives a negative delay, which is raised to
        // the minimum.
        long delay = memberAppData.getLastPollResponseTimeStamp() - now + pollingInterval;
        if (delay < minPollingDelay) {
            delay = minPollingDelay;
        }
        LogUtil.d(LOG_TAG, "Polling timer starts in " + delay + " ms repeating every " + pollingInterval + "ms.");

        pollingTimer = new Timer();
        // With fixed-rate scheduling, ticks that were held up run back to back to catch up.
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Handled by the Handler
                message_handler.sendEmptyMessage(POLLING_REQUEST);
            }
        }, delay, pollingInterval);
    }

    /**
     * Can be called repeatedly. Ticks already posted to the handler still send their request.
     */
    public void killPollingTimer() {
        LogUtil.i(LOG_TAG, "Killing the MemberUpdates Timer.");
        if (pollingTimer!=null) {
            pollingTimer.cancel();
            pollingTimer.purge();
            pollingTimer = null;
        }
    }

}
