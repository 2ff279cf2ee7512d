/*
 * Runs the member side of a video visit: it logs in to the video service, fetches account info,
 * joins the conference room, watches the participant list for the provider, and moves to a
 * wrap-up, transfer or visit-ended screen once the server reports the visit finished. Almost all
 * work is funnelled through one static MessageHandler on the UI thread. A Timer posts
 * GET_ENGAGEMENT_STATUS every five seconds, the video events arrive as other message codes, and
 * responder fragments report server results through the listener callbacks. checkConferenceState
 * reads the shared boolean flags and retry counters in a fixed priority order and takes the next
 * step. Runnables posted on timeoutHandler show failure text if the member or provider has not
 * connected within 30 seconds.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.console.BaseConsoleActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.EndEngagementResponderFragment;
import com.taldavo.android.member.fragment.EngagementStatusResponderFragment;
import com.taldavo.android.member.fragment.ExtendEngagementResponderFragment;
import com.taldavo.android.member.fragment.InviteGuestToEngagementResponderFragment;
import com.taldavo.android.member.fragment.MemberConnectedResponderFragment;
import com.taldavo.android.member.fragment.VideoMetricsResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementFailureResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.fragment.WrapUpInfoResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>The {@link android.app.Activity} used to work through a video visit, including managing the voip and video.</p>
 */
public class VideoConsoleActivity extends BaseConsoleActivity
        implements EngagementStatusResponderFragment.OnEngagementStatusListener,
        MemberConnectedResponderFragment.OnMemberConnectedListener,
        EndEngagementResponderFragment.OnEndEngagementListener, WrapUpInfoResponderFragment.OnWrapUpInfoUpdatedListener,
        VidyoEngagementFailureResponderFragment.OnVidyoEngagementFailureCompleteListener,
        VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener,
        ExtendEngagementResponderFragment.OnExtendEngagementListener,
        InviteGuestToEngagementResponderFragment.OnGuestInvitedToEngagementListener,
        LmiDeviceManagerView.Callback, SensorEventListener {
    private static final String LOG_TAG = VideoConsoleActivity.class.getName();
    private static final String MEMBER_CONNECTED_RESPONDER_TAG = "MemberConnectedResponderTag";
    private static final String VIDYO_MY_ACCOUNT_RESPONDER_TAG = "VidyoMyAccountResponderTag";
    private static final String WRAPUP_INFO_RESPONDER_TAG = "WrapupInfoResponderTag";
    private static final String END_ENGAGEMENT_RESPONDER_TAG = "EndEngagementResponderTag";
    private static final String EXTEND_ENGAGEMENT_RESPONDER_TAG = "ExtendEngagementResponderTag";
    private static final String VIDEO_METRICS_RESPONDER_TAG = "VideoMetricsResponderTag";
    private static final String EXTENSION_ALERT_DIALOG = "extensionAlert";
    private static final int REQUEST_CODE_TRANSFER = 200;
    private static final String EXTRA_VIDYO_INFO = "vidyoInfo";
    private static final String EXTRA_ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Period of the engagement timer in milliseconds, so the server is polled for status every 5
     * seconds, starting at once.
     */
    private static final long statusUpdateInterval = 5000;
    /**
     * While a refresh waits for the old conference to end, each status poll adds one to
     * refreshVideoCount, and CONFERENCE_ERROR is sent once the count passes 3. With the 5 s poll
     * that is the fourth poll, about 20 s after the refresh.
     */
    private static final int refreshVideoAttempts = 3;
    /**
     * checkConferenceState gives up only when a counter is strictly greater than its limit. A
     * limit of 5 therefore allows five failures, and the sixth moves the console into the failure
     * branch.
     */
    private static final int vidyoLoginAttempts = 5;
    private static final int vidyoJoinConferenceAttempts = 5;
    /**
     * Checked by leaveConference against vidyoLeaveConferenceCount. The count only grows on
     * repeated calls made while a leave is still pending.
     */
    private static final int vidyoLeaveConferenceAttempts = 6;
    /**
     * onMemberConnectedError retries while the count is below 3. The first error plus three
     * retries means the fourth error escalates to CONFERENCE_ERROR.
     */
    private static final int memberConnectedRetryAttempts = 3;
    private static final int vidyoRetryAttempts = 5;
    private static final long ENTRY_VIBRATE_LENGTH = 300;
    /**
     * Orientation codes passed to app.SetOrientation by rotateScreen. Note that ROTATION_90 maps
     * to RIGHT and ROTATION_270 maps to LEFT.
     */
    private static final int ORIENTATION_UP = 0;
    private static final int ORIENTATION_DOWN = 1;
    private static final int ORIENTATION_LEFT = 2;
    private static final int ORIENTATION_RIGHT = 3;
    /**
     * Compared with VidyoResponse.getMemberStatus; any other value, including null, makes
     * checkConferenceState discard the response and retry.
     */
    private static final String MEMBER_STATUS_ONLINE = "Online";
    /**
     * Static and assigned in onCreate, so every instance shares the application reference held
     * here.
     */
    private static MyApplication app = null;
    /**
     * Created in setupView on the UI thread. conferenceError, refreshVideo and participantsChanged
     * all post to it, so setupView must run before any of them.
     */
    private static Handler timeoutHandler;
    /**
     * Static so that app and the TimerTask reach the current console. onCreate replaces it, and
     * onDestroy only detaches it if it still points at the instance being destroyed.
     */
    private static Handler message_handler;

    /**
     * Read from vidyoInfo in onCreate and only logged. The provider id below is the one used to
     * spot the provider among participants.
     */
    private String memberEntityId = null;
    private String providerEntityId = null;
    /**
     * Records the latest stage or cause of trouble ("login", "account Info", "join", "provider
     * disconnected" and so on). It travels with every metrics update and with a cancel. Most
     * writers skip it once engagementFinished is set, and it is cleared when a conference starts
     * or the provider joins.
     */
    private String vidyoFailureReason;
    private Vibrator entryVibrator;
    private boolean sensorListenerStarted = false;
    /**
     * Last rotation handed to the video layer; onSensorChanged compares against it so
     * SetOrientation runs only on a change.
     */
    private int currentRotation;
    private SensorManager sensorManager;
    private Button endBtn;
    private VidyoInfo vidyoInfo;
    private VidyoResponse vidyoResponse;
    private EngagementInfo engagementInfo;
    /**
     * These flags keep each receiver and each timeout Runnable registered at most once, and let
     * teardown remove only what was actually registered.
     */
    private boolean blockingCallReceiverRegistered = false;
    private boolean connectivityChangeReceiverRegistered = false;
    private boolean memberConnectTimeoutHandlerRegistered = false;
    private boolean providerConnectTimeoutHandlerRegistered = false;
    /**
     * Both counts are reported to the server by sendUpdatedVideoMetrics.
     */
    private int manualRefreshCount;
    private int automaticRefreshCount;

    /**
     * Lets an outage add one to automaticRefreshCount only once. Both refreshVideo and the reset
     * branch clear it after counting, and only conferenceStarted sets it again. So three automatic
     * attempts before video returns count as one.
     */
    private boolean automaticRefreshIncrement = true;

    private int memberConnectedRetryCount;
    private Timer engagementTimer;
    private ImageView cameraToggleBtn;
    private ImageView micToggleBtn;
    private ImageView speakerToggleBtn;
    private ImageView dockToggleBtn;
    private ImageView videoAlarmImage;
    private View videoAlarmSpacing;
    private View refreshVideoBtn;
    private View inviteGuestBtn;
    private LmiDeviceManagerView bcView;
    /**
     * The value -1 means not yet computed, so setupView derives it once from the configured
     * maximum. Status polls later overwrite it with the server's figure. At 0 the invite button
     * shows the limit dialog instead of inviting.
     */
    private int invitesLeft = -1;
    /**
     * Set by conferenceError; the next checkConferenceState pass leaves any active conference and
     * then logs out and clears the join state and counters, so the following passes rebuild the
     * connection from login.
     */
    private boolean resetConference = false;
    private boolean vidyoLoginStatus = false;
    private boolean loggingInToVidyo = false;
    private boolean memberLoggedIn = false;
    private boolean conferenceActive = false;
    /**
     * joiningConference marks a join request in flight, joinedConference marks a join acknowledged
     * before the conference has started, and leavingConference marks a pending leave.
     */
    private boolean joiningConference = false;
    private boolean joinedConference = false;
    private boolean leavingConference = false;
    /**
     * memberHasConnected becomes true only when the server acknowledges the member connected.
     * participantsChanged ignores every change until then.
     */
    private boolean memberHasConnected = false;
    /**
     * providerHasConnected records that the provider was ever seen and is never reset here;
     * providerConnected tracks whether the provider is present right now.
     */
    private boolean providerHasConnected = false;
    private boolean providerConnected = false;
    /**
     * Chooses between the reconnecting and reconnect-failed wording when a status poll finds the
     * provider missing.
     */
    private boolean providerTimedout = false;
    private boolean extensionAlertShown = false;
    private boolean extensionAlertVisible = false;
    private boolean endNearAlertShown = false;
    /**
     * Set once the first conference starts, or when an end or forced logout arrives before that.
     * Status polls use it to tell a dropped conference from one not yet joined.
     */
    private boolean joinedRoom = false;
    private boolean refreshingVideo = false;
    private int refreshVideoCount;
    private int vidyoRetryCount;
    private int vidyoLoginCount;
    private int vidyoJoinConferenceCount;
    private int vidyoLeaveConferenceCount;
    private boolean requestingVidyoAccountInfo = false;
    private boolean engagementEnding = false;
    /**
     * Selects WrapUpActivity over EndConversationActivity in onWrapUpInfoUpdated, and is sent with
     * the metrics.
     */
    private boolean memberRequestedEnd;
    /**
     * Set when a status poll reports the visit finished. After that, failure reasons are mostly
     * left as they are and checkConferenceState no longer drives the connection.
     */
    private boolean engagementFinished = false;

    /**
     * Timeout handler for member connecting to vidyo.
     */
    private final Runnable memberConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "The engagement timer has timeout out.");
            // Posted for 30 s by setupView, conferenceError and refreshVideo, and removed by
            // conferenceStarted. If the conference is still inactive when it fires, the error and
            // cancel texts are revealed.
            if (!conferenceActive) {
                setVisibility(R.id.engagement_error_text, View.VISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.VISIBLE);
                // The no-charge note appears only if either side has never connected and the visit
                // is not zero cost.
                if ((!memberHasConnected || !providerHasConnected)
                        && !engagementInfo.isZeroCostEngagement()) {
                    setVisibility(R.id.engagement_cancel_no_charge_text, View.VISIBLE);
                }
                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    // A member who connected earlier gets the reconnect-failed wording; one who
                    // never connected gets the connect-failed wording.
                    if (memberHasConnected) {
                        engagementMessageText.setText(R.string.video_member_reconnect_failed_info);
                    } else {
                        engagementMessageText.setText(R.string.video_member_connect_failed_info);
                    }
                }
            }
        }
    };

    /**
     * Timeout handler for provider connecting to vidyo.
     */
    private final Runnable providerConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "The provider timer has timeout out.");
            // Posted for 30 s when a conference starts without the provider, or when the provider
            // drops out. It is removed when the provider appears, so it only acts while the
            // provider is still absent.
            if (!providerConnected) {
                setVisibility(R.id.engagement_error_text, View.VISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.VISIBLE);
                if ((!memberHasConnected || !providerHasConnected)
                        && !engagementInfo.isZeroCostEngagement()) {
                    setVisibility(R.id.engagement_cancel_no_charge_text, View.VISIBLE);
                }
                final Provider provider = engagementInfo.getProvider();
                final String providerName = provider.getFirstName() + ' ' + provider.getLastName();
                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                // Read by the next status poll so it keeps showing the reconnect-failed text
                // rather than the reconnecting text.
                providerTimedout = true;
                if (engagementMessageText != null) {
                    // providerHasConnected separates a provider who dropped out from one who never
                    // arrived, and sets both the failure reason and the message.
                    if (providerHasConnected) {
                        // provider is disconnecting
                        if (!engagementFinished) {
                            vidyoFailureReason = "provider disconnected";
                        }
                        engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                                getString(R.string.video_provider_reconnect_failed_info), providerName));
                    } else {
                        // provider has never connected
                        if (!engagementFinished) {
                            vidyoFailureReason = "provider not connected";
                        }
                        engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                                getString(R.string.video_provider_connect_failed_info), providerName));
                    }
                }
                // Reports the reason just recorded to the server through sendUpdatedVideoMetrics.
                message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
            }
        }
    };

    /**
     * Handler for incoming call monitoring in the video console.
     */
    private final BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // When the phone starts ringing, it reflects into TelephonyManager's non-public
                // getITelephony and invokes endCall on the result. Any exception along the way,
                // including a missing EXTRA_STATE that makes equals throw, is caught and only
                // logged.
                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored");
                        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        final Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
                        final Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
                        methodGetITelephony.setAccessible(true);
                        final Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);
                        final Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
                        final Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
                        methodEndCall.invoke(telephonyInterface);
                    }
                }
            } catch (Exception ex) {
                LogUtil.d(LOG_TAG, "An error occurred: " + ex.getMessage());
            }
        }
    };

    /**
     * Handler for network connectivity changes, triggers state updates.
     */
    private final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The key "networkInfo" is the value of ConnectivityManager.EXTRA_NETWORK_INFO; a
                // null result is skipped.
                NetworkInfo networkInfo = intent.getExtras().getParcelable("networkInfo");
                if (networkInfo != null) {
                    LogUtil.i(LOG_TAG, "Connectivity change received: " + networkInfo.toString());
                    if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        // Changes on the MMS network type are ignored in both branches. A real
                        // disconnect also sends NETWORK_INTERFACE_CHANGED, which leads to
                        // conferenceError and a full conference reset.
                        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS) {
                            determineBandwidth();
                            LogUtil.i(LOG_TAG, "Connectivity change - disconnected - sending NETWORK_INTERFACED_CHANGED message");
                            message_handler.sendEmptyMessage(MyApplication.NETWORK_INTERFACE_CHANGED);
                        }
                    } else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS) {
                            LogUtil.i(LOG_TAG, "Connectivity change - connected - determining bandwidth");
                            determineBandwidth();
                        }
                    }
                }
            }
        }
    };

    /**
     * Creates an {@link Intent} to start this {@link android.app.Activity}
     *
     * @param context The context.
     * @return An {@link Intent} to start this {@link android.app.Activity}.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, VidyoInfo vidyoInfo) {
        // onCreate reads both extras back with getParcelableExtra and dereferences vidyoInfo at
        // once, so both arguments are required.
        Intent intent = new Intent(context, VideoConsoleActivity.class);
        intent.putExtra(EXTRA_ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(EXTRA_VIDYO_INFO, vidyoInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_console);

        // capture the vidyo integration state the first time through
        final Application application = getApplication();
        if (application instanceof MyApplication) {
            app = (MyApplication) application;
        } else {
            app = null;
        }

        /*
         * Set up message handler to switch process as necessary.
         */
        message_handler = new MessageHandler(this);
        // The handler is created and given to app before setupVideo, which may already send
        // CONFERENCE_ERROR if video initialisation fails.
        app.setHandler(message_handler);

        // extract the arguments from the intent
        final Intent intent = getIntent();
        engagementInfo = intent.getParcelableExtra(EXTRA_ENGAGEMENT_INFO);
        vidyoInfo = intent.getParcelableExtra(EXTRA_VIDYO_INFO);

        // The provider id is later matched against participant entity ids in participantsChanged.
        memberEntityId = vidyoInfo.getVidyoMemberEntityId();
        providerEntityId = vidyoInfo.getVidyoProviderEntityId();

        LogUtil.d(LOG_TAG, "vidyoInfo memberEntityId=" + memberEntityId);
        LogUtil.d(LOG_TAG, "vidyoInfo providerEntityId=" + providerEntityId);
        final Display display = getWindowManager().getDefaultDisplay();
        // Seeds currentRotation so onSensorChanged does not re-send the starting orientation.
        currentRotation = display.getRotation();

        entryVibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // set up the visit
        setupVideo();
        setupView();
        setupAudioForVisit();

        startEngagement();
    }

    @Override
    protected void onPause() {
        LogUtil.d(LOG_TAG, "onPause called");
        super.onPause();

        // Pause and resume are mirrored: the view, the camera capturer and the video streams are
        // paused here and re-enabled in onResume.
        if (bcView != null) {
            bcView.onPause();
        }

        LmiVideoCapturer.onActivityPause();
        app.DisableAllVideoStreams();
        LogUtil.d(LOG_TAG, "onPause End");
    }

    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume called");
        super.onResume();
        // isTimeoutReached comes from the base class. Once it is set, resuming restarts no video,
        // sensor or receivers.
        if (!isTimeoutReached) {
            app.EnableAllVideoStreams();

            LmiVideoCapturer.onActivityResume();

            // Clears a join that may have been in flight when the app went to the background, so
            // the next state pass may issue a fresh join.
            joiningConference = false;

            if (bcView != null) {
                bcView.onResume();
            }
            // Coming back to an active conference forces an automatic refresh with the loading
            // message, which leaves and rejoins the conference.
            if (conferenceActive) {
                LogUtil.d(LOG_TAG, "refreshing video from background mode");
                refreshVideo(true, true);
            }
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The accelerometer is used only as a steady stream of callbacks for polling the
            // display rotation. The flag stops a second registration if startEngagement already
            // registered it.
            if (!sensorListenerStarted) {
                final Sensor gSensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorListenerStarted = sensorManager.registerListener(this, gSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

            // register our own receiver for incoming calls
            if (!blockingCallReceiverRegistered) {
                registerReceiver(blockingCallReceiver,
                        new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                blockingCallReceiverRegistered = true;
            }

            // register our own receiver for connectivity changes
            if (!connectivityChangeReceiverRegistered) {
                registerReceiver(connectivityChangeReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                connectivityChangeReceiverRegistered = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.i(LOG_TAG, "onStart called");
        // Notifications stay suppressed only between onStart and onStop, while the console is
        // visible.
        app.setSuppressNotifications(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.i(LOG_TAG, "onStop called");
        // Stopping releases the sensor and connectivity receiver that onResume registers, so a
        // stop and resume cycle does not register them twice.
        if (sensorListenerStarted) {
            sensorManager.unregisterListener(this);
            sensorListenerStarted = false;
        }

        if (connectivityChangeReceiverRegistered) {
            unregisterReceiver(connectivityChangeReceiver);
            connectivityChangeReceiverRegistered = false;
        }

        app.setSuppressNotifications(false);
    }

    @Override
    protected void onDestroy() {
        // stopDevices cancels both timeout Runnables and the call receiver first. Killing the
        // timer then stops further GET_ENGAGEMENT_STATUS posts before video is uninitialised.
        stopDevices();
        killEngagementTimer();

        app.uninitializeVideo();

        // message_handler is static and may already belong to a newer console. Only this
        // instance's handler is flushed, and its activity is set to null so queued messages find
        // nothing to act on.
        if (message_handler instanceof MessageHandler
                && ((MessageHandler) message_handler).activity == this) {
            message_handler.removeCallbacksAndMessages(null);
            ((MessageHandler) message_handler).activity = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // A first back press returns false without calling super.onKeyDown. The default back
        // handling is therefore not started from this key-down, and the visit is left through the
        // end or cancel controls.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            handled = false;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.hideKeyboard(this, null);
        LogUtil.d(LOG_TAG, "Configuration changed being handled.");
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The sensor values are ignored; each callback just re-reads the display rotation and
        // forwards it only if it changed.
        final Display display = getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();

        if (rotation != currentRotation) {
            rotateScreen(rotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Ends the engagement once the grace period has been reached.
     */
    @Override
    protected void handleTimeout() {
        // The base class calls this when its grace period runs out. The end request goes out
        // before the login screen is requested.
        LogUtil.d(LOG_TAG, "grace period has been reached, ending engagement");
        sendEndEngagement();
        requestLogin();
    }

    /*
     * ****************************************************************************************************
     * Console State Machine Routines.
     * ****************************************************************************************************
     */

    /**
     * Copies the bundled CA certificates to internal storage.
     *
     * @return The path of the written file, or null on failure.
     */
    private String writeCaCertificates() {
        String pathDir = null;
        String caPath = null;
        InputStream caCertStream = null;
        FileOutputStream caCertFile = null;

        try {
            // Copies the bundled certificate resource into a file named ca-certificates.crt in the
            // internal storage directory, 1024 bytes at a time. The resulting path is passed to
            // app.initializeVideo.
            caCertStream = getResources().openRawResource(R.raw.ca_certificates);

            File caCertDirectory = null;
            try {
                pathDir = Utils.getAndroidInternalMemDir(this);
                caCertDirectory = new File(pathDir);
            } catch (Exception ex) {
                LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
                // Returns null when the directory cannot be resolved. The finally block still
                // closes the resource stream that was already opened.
                return caPath;
            }

            File caFile = new File(caCertDirectory, "ca-certificates.crt");
            caCertFile = new FileOutputStream(caFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = caCertStream.read(buf)) != -1) {
                caCertFile.write(buf, 0, len);
            }

            caCertStream.close();
            caCertFile.close();

            // The path is set only after the copy loop and both closes finish, so any IOException
            // in between leaves the result null.
            caPath = caFile.getPath();
        } catch (Exception e) {
        } finally {
            // Both streams are closed again quietly here, which covers the early return and every
            // exception path.
            Utils.closeQuietly(caCertStream);
            Utils.closeQuietly(caCertFile);
        }
        return caPath;
    }

    /**
     * Gets the engagement status from the server.
     */
    private void requestEngagementStatus() {
        // Runs on the UI thread for each timer tick and for direct calls, and does nothing once
        // the activity is finishing.
        if (!isFinishing()) {
            if (Utils.isInternetConnected(this)) {
                // remove all stale fragments
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();

                // Removes a leftover offline dialog and any earlier status responder, so only one
                // status request fragment exists under its tag. commitAllowingStateLoss lets it
                // run even after state has been saved, such as while in the background.
                Fragment fragment = fm.findFragmentByTag("noConnectionDialog");
                if (fragment != null) {
                    ft.remove(fragment);
                }

                fragment = fm.findFragmentByTag("EngagementStatusResponderFragment");
                if (fragment != null) {
                    ft.remove(fragment);
                }

                final EngagementStatusResponderFragment responderFragment = EngagementStatusResponderFragment.newInstance(
                        engagementInfo, null);
                ft.add(responderFragment, "EngagementStatusResponderFragment");
                ft.commitAllowingStateLoss();
            } else {
                // When offline, the dialog is shown only if it is not already visible.
                // conferenceError still runs on every poll, roughly every 5 seconds, while the
                // connection stays down.
                FragmentManager fm = getSupportFragmentManager();
                Fragment dialog = fm.findFragmentByTag("noConnectionDialog");
                if (dialog == null || !dialog.isVisible()) {
                    CustomAlertDialogFragment.showSimpleDialog(this, "noConnectionDialog",
                            MessageFormat.format(getString(R.string.error_no_connection), getString(R.string.app_name)));
                }
                conferenceError(); // conferenceError sets resetConference and tries to reconnect
            }
        }
    }

    /**
     * This is where the entire engagement state machine lives. Whenever called it determines the most recent event
     * and takes the necessary action. The engagement timer calls this method to manage re-logins, re-joins, etc during
     * communication failures.
     */
    private void checkConferenceState() {
        // After the server reports the visit finished, only the failure reason is updated and no
        // reconnect step is taken.
        if (engagementFinished) {
            LogUtil.d(LOG_TAG, "Join conference while engagementFinished - setvidyoFailureReason to member disconnected");
            vidyoFailureReason = "member disconnected";
        } else {
            updateMediaStatus(0);
            // Branches are tried in priority order: reset, retry limits exceeded, not logged in,
            // no account info, member not Online, waiting for an acknowledged join, and finally
            // join. Each pass takes at most one step, and later events or status polls call back
            // in for the next one.
            if (resetConference) {
                LogUtil.i(LOG_TAG, "Reset Conference");
                // A reset with a live conference only starts the leave. The conference-ended event
                // clears conferenceActive, and a later pass then completes the reset below.
                if (conferenceActive) {
                    leaveConference();
                } else {
                    resetConference = false;
                    if (vidyoLoginStatus) {
                        LogUtil.i(LOG_TAG, "Logging out of vidyo");
                        app.Logout();
                    }
                    loggingInToVidyo = false;
                    vidyoLoginStatus = false;
                    providerConnected = false;
                    // refreshingVideo is set so that each status poll re-enters this method until
                    // the new conference starts.
                    refreshingVideo = true;
                    joiningConference = false;
                    joinedConference = false;

                    if (automaticRefreshIncrement) {
                        automaticRefreshCount++;
                        automaticRefreshIncrement = false;
                    }

                    // Clearing the response and counters makes the next passes log in, fetch
                    // account info and join again from a clean start.
                    vidyoResponse = null;
                    vidyoRetryCount = 0;
                    vidyoLoginCount = 0;
                    vidyoJoinConferenceCount = 0;
                }
            } else if (vidyoRetryCount > vidyoRetryAttempts || vidyoLoginCount > vidyoLoginAttempts
                    || vidyoJoinConferenceCount > vidyoJoinConferenceAttempts) {
                LogUtil.e(LOG_TAG, "Exceeded retry attempts - unable to login or join conference");
                setVisibility(R.id.engagement_error_text, View.VISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.VISIBLE);
                loggingInToVidyo = false;
                vidyoLoginStatus = false;
                if ((!memberHasConnected || !providerHasConnected)
                        && !engagementInfo.isZeroCostEngagement()) {
                    setVisibility(R.id.engagement_cancel_no_charge_text, View.VISIBLE);
                }
                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    if (memberHasConnected) {
                        engagementMessageText.setText(R.string.video_member_reconnect_failed_info);
                    } else {
                        engagementMessageText.setText(R.string.video_member_connect_failed_info);
                    }
                    engagementMessageText.setVisibility(View.VISIBLE);
                }
                message_handler.sendEmptyMessage(MyApplication.CONFERENCE_ERROR);
            } else if (vidyoLoginStatus == false) {
                LogUtil.e(LOG_TAG, "vidyoLoginStatus is false - loginToVidyo");
                loginToVidyo();
            } else if (vidyoResponse == null || vidyoResponse.getRequestEid() == null) {
                LogUtil.i(LOG_TAG, "GetVidyoAccountInfo Attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts);
                getVidyoAccountInfo();
            } else {
                // A member not yet Online on the server side drops the response and adds to
                // vidyoRetryCount, so the next pass asks again. More than five such answers trip
                // the limit branch.
                if (!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
                    LogUtil.i(LOG_TAG, "memberStatus is not set to Online - Try again. Status: "
                            + vidyoResponse.getMemberStatus());
                    vidyoResponse = null;
                    vidyoRetryCount++;
                } else {
                    // The join was acknowledged but the conference has not started. Each pass
                    // counts one against vidyoJoinConferenceAttempts instead of issuing another
                    // join.
                    if (joinedConference && !conferenceActive) {
                        LogUtil.i(LOG_TAG, "waiting for conference active");
                        vidyoJoinConferenceCount++;
                    } else {
                        LogUtil.i(LOG_TAG, "joining room");
                        joinRoom();
                    }
                }
            }
        }
    }

    /**
     * This event handler is called when the conference has ended. It sets some flags, then requests the
     * engagement status.
     */
    private void conferenceEnded() {
        LogUtil.i(LOG_TAG, "conference ended");
        // An end before any start still sets joinedRoom, so later status polls treat the console
        // as dropped and trigger an automatic refresh.
        if (!joinedRoom) {
            LogUtil.e(LOG_TAG, "got conference ended before conference started");
            joinedRoom = true;
        }
        conferenceActive = false;
        providerConnected = false;
        leavingConference = false;
        vidyoLeaveConferenceCount = 0;
        TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
        // The refresh-or-end prompt is skipped during a refresh or while ending, so those flows
        // keep their own text.
        if (!refreshingVideo && !engagementEnding && engagementMessageText != null) {
            engagementMessageText.setText(R.string.refresh_video_or_end);
        }
        // The immediate status poll decides what follows: the wrap-up flow if the visit finished,
        // or a rejoin if a refresh or reset is pending.
        requestEngagementStatus();
    }

    /**
     * This method attempts to recover from a network error by resetting the conference.
     */
    private void conferenceError() {
        LogUtil.e(LOG_TAG, "conference error");
        resetConference = true;
        conferenceActive = false;

        // Only the first error of an outage leaves the conference and posts the 30 s member
        // timeout. The flag is cleared when a conference starts or devices stop, so repeated
        // errors during one outage add nothing.
        if (!memberConnectTimeoutHandlerRegistered) {
            app.LeaveConference();
            // wait up to 30 seconds before showing the failure if video reconnect didn't succeed
            timeoutHandler.postDelayed(memberConnectTimeoutRunnable, 30000L);
            memberConnectTimeoutHandlerRegistered = true;

            // if member disconnected initially, don't mess with the message
            if (memberHasConnected) {
                // show the refresh video message
                setVisibility(R.id.engagement_error_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    engagementMessageText.setText(R.string.refresh_video_or_end);
                }
                final View engagementMessage = findViewById(R.id.engagement_message);
                if (engagementMessage != null) {
                    engagementMessage.setVisibility(View.VISIBLE);
                    engagementMessage.bringToFront();
                }
            }

            // hide the control bar
            setVisibility(R.id.engagement_control_bar, View.INVISIBLE);
        }

        // Runs the reset at once unless the visit has already finished on the server.
        if (!engagementFinished) {
            LogUtil.d(LOG_TAG, "Conference error - setVidyoFailureReason to member disconnected");
            vidyoFailureReason = "member disconnected";
            checkConferenceState();
        }
    }

    /**
     * Leaves the vidyo conference.
     */
    private void leaveConference() {
        LogUtil.i(LOG_TAG, "leaveConference()");
        // The first call leaves the conference and sets leavingConference. Each later call while
        // the leave is pending counts one. After the count passes 6, around the ninth call, the
        // conference is treated as gone so the reset can continue; conferenceEnded also zeroes the
        // count.
        if (vidyoLeaveConferenceCount > vidyoLeaveConferenceAttempts) {
            LogUtil.i(LOG_TAG, "leaveConference - exceeded a retry threshhold - setting conferenceActive = false");
            LogUtil.d(LOG_TAG, "vidyoLeaveConferenceCount = " + vidyoLeaveConferenceCount + ". vidyoRetryAttempts = " + vidyoLeaveConferenceAttempts);
            conferenceActive = false;
            leavingConference = false;
            vidyoLeaveConferenceCount = 0;
        } else {
            if (!leavingConference) {
                LogUtil.i(LOG_TAG, "leaveConference - leaving conference");
                vidyoLeaveConferenceCount = 0;
                leavingConference = true;
                app.LeaveConference();
            } else {
                LogUtil.i(LOG_TAG, "leaveConference - attempted to leave while already leaving");
                vidyoLeaveConferenceCount++;
            }
        }
    }

    /**
     * This event handler is called when vidyo informs us that the conference has started. It sets up the
     * conference media, clears any connection problems and triggers the send of updated video metrics to the server.
     */
    private void conferenceStarted() {
        LogUtil.i(LOG_TAG, "Call started received!");
        // An already active conference means a restart after the background, so audio routing is
        // set up again first.
        if (conferenceActive) {
            // Reset audio settings when coming from background
            LogUtil.d(LOG_TAG, "Resetting audio state");
            setupAudioForVisit();
        }
        // The media setup runs on every start: a participant limit of 3, preview off, no letterbox
        // scaling, camera device 1, and mute calls with true for microphone, camera and speaker.
        // The toggle buttons change these later through the Toggle calls.
        app.SetParticipantLimits(3);
        app.StartConferenceMedia();
        app.SetPreviewModeON(false);
        app.SetAllowLetterBoxVideoScaling(false);
        app.SetCameraDevice(1);
        app.MuteMicrophone(true);
        app.MuteCamera(true);
        app.MuteSpeaker(true);
        // resizeVideo pushes the current view size and rotation to the video layer for the new
        // conference.
        resizeVideo();
        conferenceActive = true;
        joinedRoom = true;
        vidyoRetryCount = 0;
        joiningConference = false;
        joinedConference = false;
        automaticRefreshIncrement = true;
        vidyoJoinConferenceCount = 0;
        LogUtil.d(LOG_TAG, "The member connect timer has been stopped.");
        // The conference is up, so the member timeout is cancelled and the refresh that led here
        // is over.
        timeoutHandler.removeCallbacks(memberConnectTimeoutRunnable);
        memberConnectTimeoutHandlerRegistered = false;
        refreshingVideo = false;
        // Without the provider, a 30 s provider timeout starts and the controls stay hidden.
        // Otherwise refresh, invite and the control bar are restored at once.
        if (!providerConnected) {
            LogUtil.d(LOG_TAG, "Waiting for provider - set timeoutHandler");
            timeoutHandler.postDelayed(providerConnectTimeoutRunnable, 30000L);
            providerConnectTimeoutHandlerRegistered = true;
        } else {
            refreshVideoBtn.setEnabled(true);
            inviteGuestBtn.setEnabled(true);
            setVisibility(R.id.engagement_message, View.GONE);
            setVisibility(R.id.engagement_control_bar, View.VISIBLE);
        }

        vidyoFailureReason = "";

        // The first start sends CONNECTED so the server marks the member connected. Later restarts
        // only report metrics.
        if (!memberHasConnected) {
            message_handler.sendEmptyMessage(MyApplication.CONNECTED);
        } else {
            message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
        }
    }

    /**
     * Starts the engagement timer. The timer is used to retrieve the current engagement status on a specified
     * time interval.
     */
    private void startEngagementTimer(long interval) {
        engagementTimer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only posts a message and the request
        // itself runs on the UI thread. A delay of 0 makes the first poll immediate.
        engagementTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Don't call here.  message queued
                message_handler.sendEmptyMessage(MyApplication.GET_ENGAGEMENT_STATUS);
            }
        }, 0, interval);
    }

    /**
     * Destroys the engagement timer.
     */
    private void killEngagementTimer() {
        // The null check makes this safe to call more than once. It is called from onDestroy, on a
        // finished status, and before each exit screen.
        if (engagementTimer != null) {
            engagementTimer.cancel();
            engagementTimer.purge();
            engagementTimer = null;
        }
    }

    /**
     * Stops the engagement timer and requests the wrap-up info from the server.
     */
    private void getWrapUpInfo() {
        // Polling stops before asking for wrap-up info. The reply arrives in onWrapUpInfoUpdated,
        // which opens the next screen.
        killEngagementTimer();
        message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final WrapUpInfoResponderFragment wrapupFragment = WrapUpInfoResponderFragment.newInstance(engagementInfo);
        ft.add(wrapupFragment, WRAPUP_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * This method goes to the VisitEndedActivity screen.
     */
    private void gotoVisitEnded() {
        killEngagementTimer();
        final Intent intent = VisitEndedActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * This method goes to the ProviderTransferredActivity screen when the visit is transferred.
     */
    private void gotoProviderTransferred() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        // Only the two decline-and-transfer end reasons are tracked. A transfer taken because
        // transferToProvider is set under another reason is not tracked here.
        if (eventTracker != null && engagementInfo != null
                && (engagementInfo.getEndReason() == EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER
                || engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER)) {
            eventTracker.trackDeclineAndTransfer();
        }
        killEngagementTimer();
        message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
        final Intent intent = ProviderTransferredActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This activity stays open; onActivityResult finishes it when the transfer screen returns.
        startActivityForResult(intent, REQUEST_CODE_TRANSFER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the transfer request finishes this console. Other request codes get only
        // the base handling.
        if (requestCode == REQUEST_CODE_TRANSFER) {
            // The launch-activity result carries the next screen's intent in data. It is started before this
            // activity finishes, and a null data is skipped.
            if (resultCode == ProviderTransferredActivity.RESULT_CODE_LAUNCH_ACTIVITY) {
                if (data != null) {
                    startActivity(data);
                }
            }
            finish();
        }
    }

    /**
     * Sets up the video subsystem.
     */
    private void setupVideo(){
        // bcView is created here because setupView inserts it into the layout next. A null
        // certificate path is passed on unchanged.
        bcView = new LmiDeviceManagerView(this, this);
        String caFileName = writeCaCertificates();
        if (!app.initializeVideo(caFileName, this)) {
            LogUtil.e(LOG_TAG, "failed to initializeVideo. set vidyoFailureReason to init");
            // A failed initialisation records "init" and queues CONFERENCE_ERROR. The message is
            // handled after onCreate returns, once the views and timeoutHandler exist.
            vidyoFailureReason = "init";
            message_handler.sendEmptyMessage(MyApplication.CONFERENCE_ERROR);
        }
    }

    /**
     * Starts the actual engagement of the video console.
     */
    private void startEngagement() {
        // Polling starts before login, so status arrives even while the video connection is still
        // being set up.
        startEngagementTimer(statusUpdateInterval);
        LogUtil.d(LOG_TAG, "Start Engagement - play sound");
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.prov_enter_eng_alert);
        // The player releases itself when the alert sound completes.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        });
        mPlayer.start();
        if (entryVibrator!=null) {
            LogUtil.d(LOG_TAG, "Start Engagement - vibrate");
            entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);
        }

        // The accelerometer listener is registered here as well as in onResume. The stored flag
        // lets onResume skip a second registration and lets onStop unregister it.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        final Sensor gSensor= sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorListenerStarted = sensorManager.registerListener(this, gSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        // Limited bandwidth is chosen unless Wi-Fi is connected. The result of the login arrives
        // as LOGIN_SUCCESS or LOGIN_FAILED on the handler.
        if (vidyoLoginStatus==false) {
            if (!Utils.isWifiConnected(this)) {
                LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
                app.SetLimitedBandwidth(true);
            } else {
                LogUtil.d(LOG_TAG, "Setting Vidyo Config to BEST_QUALITY");
                app.SetLimitedBandwidth(false);
            }
            app.HideToolBar(true);
            app.SetSelfViewLoopbackPolicy(1);
            loginToVidyo();
        }
    }

    /**
     * Sets up the layout in the console.
     */
    private void setupView() {
        // add the vidyo surface into the container
        final FrameLayout engagementConsole = (FrameLayout) findViewById(R.id.engagement_console);
        if (engagementConsole != null) {
            // Index 0 puts the video surface beneath the message, control bar and other overlays
            // in the container.
            engagementConsole.addView(bcView, 0);
        }

        final View engagementMessage = findViewById(R.id.engagement_message);

        final Provider provider = engagementInfo.getProvider();
        final String providerName = provider.getFirstName() + ' ' + provider.getLastName();

        // format the message
        final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
        if (engagementMessageText != null) {
            engagementMessageText.setText(Utils.formatMessage(this,
                    getString(R.string.conversation_waiting_for_provider), providerName));
        }
        if (engagementMessage != null) {
            engagementMessage.setVisibility(View.VISIBLE);
            engagementMessage.bringToFront();
        }

        // hide the control bar until connected
        setVisibility(R.id.engagement_control_bar, View.INVISIBLE);

        // wait up to 30 seconds before showing the failure if member can't connect
        timeoutHandler = new Handler();
        LogUtil.d(LOG_TAG, "The engagement timer has started");

        timeoutHandler.postDelayed(memberConnectTimeoutRunnable, 30000L);
        memberConnectTimeoutHandlerRegistered = true;

        endBtn = (Button) findViewById(R.id.button_end);
        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmEndEngagement();
            }
        });
        endBtn.setEnabled(true);

        refreshVideoBtn = findViewById(R.id.button_refresh_video);
        refreshVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshVideo(true, false);
            }
        });
        // Refresh and invite stay disabled until a conference starts with the provider present, or
        // the provider joins.
        refreshVideoBtn.setEnabled(false);

        inviteGuestBtn = findViewById(R.id.button_invite_guest);
        // check the installation config
        if (MemberAppData.getInstance().getInstallationConfiguration().isEnableMultipleVideoParticipants()) {
            inviteGuestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check the number of invitations
                    if (invitesLeft == 0) {
                        showMaxInvitesReachedDialog();
                    } else {
                        inviteGuest();
                    }
                }
            });
            // Computed only while still -1. For example, a maximum of 3 with one invite email
            // already on the visit leaves 2. The button starts disabled until the provider is
            // present.
            if (invitesLeft == -1 ) {
                final int maxInvites = MemberAppData.getInstance().getInstallationConfiguration().getMaxVideoInvites();
                invitesLeft = maxInvites - ((engagementInfo.getInviteEmails() != null) ? engagementInfo.getInviteEmails().size() : 0);
                inviteGuestBtn.setEnabled(false);
            }
        } else {
            inviteGuestBtn.setVisibility(View.GONE);
        }

        videoAlarmImage = (ImageView) findViewById(R.id.video_alarm);
        videoAlarmSpacing = findViewById(R.id.video_alarm_spacer);

        videoAlarmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(LOG_TAG, "clicked video alarm image");
                showExplainAlarmsDialog();
            }
        });

        dockToggleBtn = (ImageView)findViewById(R.id.button_toggle_dock);
        dockToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(LOG_TAG, "clicked toggle dock");
                app.ToggleParticipantDock();
            }
        });

        micToggleBtn = (ImageView)findViewById(R.id.button_toggle_mic);
        micToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each toggle is ignored unless the base class reports active media. The button is
                // disabled until the matching *_UPDATED message re-enables it and sets its icon.
                if (isMediaStateActive()) {
                    LogUtil.d(LOG_TAG, "clicked toggle mic");
                    micToggleBtn.setEnabled(false);
                    app.ToggleMicrophone();
                }
            }
        });

        speakerToggleBtn = (ImageView)findViewById(R.id.button_toggle_speaker);
        speakerToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMediaStateActive()) {
                    LogUtil.d(LOG_TAG, "clicked toggle speaker");
                    speakerToggleBtn.setEnabled(false);
                    app.ToggleSpeaker();
                }
            }
        });

        cameraToggleBtn = (ImageView)findViewById(R.id.button_toggle_camera);
        cameraToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMediaStateActive()) {
                    LogUtil.d(LOG_TAG, "clicked toggle camera");
                    cameraToggleBtn.setEnabled(false);
                    app.ToggleCamera();
                }
            }
        });

        final View errorCancelView = findViewById(R.id.engagement_cancel_text);
        // This cancel text starts out leading to the cancel dialog. participantsChanged later
        // rebinds it to the end dialog once the provider has connected.
        errorCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(LOG_TAG, "clicked cancel text");
                confirmCancelEngagement();
            }
        });
    }

    /**
     * Call if the number of max invitations is reached.
     */
    private void showMaxInvitesReachedDialog() {
        final int max = MemberAppData.getInstance().getInstallationConfiguration().getMaxVideoInvites();
        final CharSequence prompt = getString(R.string.get_started_invite_guest_limit_reached, max);
        CustomAlertDialogFragment.showSimpleDialog(this, "maxInvitesReachedDialogTag", prompt);
    }

    /**
     * Cancels the visit with the recorded reason, or with "member not connected" if none was set.
     * Metrics go out first, and both responder outcomes finish the activity.
     */
    private void sendVidyoFailure() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        if (vidyoFailureReason == null) {
            vidyoFailureReason = "member not connected";
        }
        message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
        LogUtil.d(LOG_TAG, "Cancelling engagement because of vidyo failure reason=" + vidyoFailureReason);
        final VidyoEngagementFailureResponderFragment responder = VidyoEngagementFailureResponderFragment.newInstance(engagementInfo, vidyoFailureReason);
        ft.add(responder, "VidyoEngagementFailureResponderFragment");
        ft.commit();
    }

    /**
     * Called from the end dialog. It marks the end as the member's own, so onWrapUpInfoUpdated
     * later chooses WrapUpActivity.
     */
    private void endNow() {
        final Button btnEnd = (Button) findViewById(R.id.button_end);
        if (btnEnd != null) {
            btnEnd.setEnabled(false);
        }

        refreshVideoBtn.setEnabled(false);
        inviteGuestBtn.setEnabled(false);

        engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);
        sendEndEngagement();

        memberRequestedEnd = true;
        engagementEnding = true;
        message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);

        // Leaving produces a conference-ended event. Because engagementEnding is already true,
        // conferenceEnded keeps the ending text and participantsChanged ignores the departure.
        if (conferenceActive) {
            app.LeaveConference();  // engagementEnding must be true
        }
    }

    /**
     * Confirms the ending of the engagement in a dialog fragment.
     */
    private void confirmEndEngagement() {
        // Used by the end button, by the cancel text after the provider joins, and by CONFIRM_END.
        // Only the positive button ends the visit.
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.console_end_engagement_message), R.string.console_end, R.string.misc_cancel, false);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                endNow();
            }

            @Override
            public void onNegativeClick(int id) {
                // do nothing
            }
        };
        CustomAlertDialogFragment.showDialog(this, "end_engagement", params, listener);
    }

    /**
     * A yes answer cancels through sendVidyoFailure rather than ending normally, so the current
     * failure reason goes to the server.
     */
    private void confirmCancelEngagement() {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                getString(R.string.console_cancel_engagement_message), R.string.misc_yes, R.string.misc_no, false);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                sendVidyoFailure();
            }

            @Override
            public void onNegativeClick(int id) {
                // do nothing
            }
        };
        CustomAlertDialogFragment.showDialog(this, "cancel_engagement", params, listener);
    }

    /**
     * Logs in to vidyo.
     */
    private void loginToVidyo() {
        // Only one login may be in flight. The stored response is cleared so account info is
        // fetched again after the new login.
        if (!loggingInToVidyo) {
            vidyoResponse = null;
            loggingInToVidyo = true;
            LogUtil.d(LOG_TAG, "Requesting Login to vidyo");
            app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
            vidyoFailureReason = "login";
        } else {
            LogUtil.d(LOG_TAG, "Login to vidyo already requested");
        }
    }

    private void vidyoLoginSuccess() {
        // A success is accepted only while a login is pending. One arriving after a reset has
        // cleared loggingInToVidyo is logged and otherwise ignored.
        if (loggingInToVidyo) {
            LogUtil.d(LOG_TAG, "Vidyo Login Success");
            loggingInToVidyo = false;
            vidyoLoginStatus = true;
            vidyoLoginCount = 0;
            // memberLoggedIn is never cleared here, so metrics report that a login succeeded at
            // some point during the visit.
            memberLoggedIn = true;
            checkConferenceState();
        } else {
            LogUtil.d(LOG_TAG, "received unexpected login success from vidyo");
        }
    }

    private void vidyoLoginFailed() {
        LogUtil.d(LOG_TAG, "Vidyo Login Failed");
        loggingInToVidyo = false;
        vidyoLoginStatus = false;
        // Counts the failure and re-enters the state machine, which tries again until the count
        // passes vidyoLoginAttempts.
        vidyoLoginCount= vidyoLoginCount + 1;
        checkConferenceState();
    }

    /**
     * Drops login and conference state without re-entering the state machine. A later status poll
     * sees joinedRoom set with no active conference and starts an automatic refresh.
     */
    private void vidyoForcedLogout() {
        LogUtil.d(LOG_TAG, "Forced Logout from Vidyo");
        loggingInToVidyo = false;
        vidyoLoginStatus = false;
        conferenceActive = false;
        if (!joinedRoom) {
            LogUtil.e(LOG_TAG, "got vidyoForcedLogout before conference started");
            joinedRoom = true;
        }
    }

    private void refreshVideo(boolean updateMessage, boolean automatic) {
        // A refresh already in progress ignores further requests until conferenceStarted or the
        // provider's return clears the flag.
        if (!refreshingVideo) {

            // Automatic refreshes count once per outage through automaticRefreshIncrement. Each
            // manual press counts separately.
            if (automatic) {
                if (automaticRefreshIncrement) {
                    automaticRefreshCount++;
                    automaticRefreshIncrement = false;
                }
                LogUtil.d(LOG_TAG, "Automatic refreshing Video - count=" + automaticRefreshCount);
                message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);

            } else {
                manualRefreshCount++;
                LogUtil.d(LOG_TAG, "Manual refreshing Video - count=" + manualRefreshCount);
                message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
            }

            final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
            if (updateMessage && engagementMessageText != null) {
                engagementMessageText.setText(R.string.refresh_video_loading);
                setVisibility(R.id.engagement_error_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
            }
            final View engagementMessage = findViewById(R.id.engagement_message);
            if (engagementMessage != null) {
                engagementMessage.setVisibility(View.VISIBLE);
                engagementMessage.bringToFront();
            }

            // hide the control bar
            setVisibility(R.id.engagement_control_bar, View.INVISIBLE);
            // Clearing the response and retry count makes the rejoin fetch fresh account info.
            // refreshVideoCount restarts the wait limit checked by status polls.
            vidyoResponse = null;
            vidyoRetryCount = 0;
            refreshVideoBtn.setEnabled(false);
            refreshingVideo = true;
            refreshVideoCount = 0;

            // A new 30 s member timeout covers the rejoin. If no conference starts in time, the
            // failure text appears.
            timeoutHandler.postDelayed(memberConnectTimeoutRunnable, 30000L);
            memberConnectTimeoutHandlerRegistered = true;

            inviteGuestBtn.setEnabled(false);
            // Leaving leads to conferenceEnded and a status poll, whose refreshing branch then
            // calls checkConferenceState to rejoin. If no conference is active, the next regular
            // poll takes that branch directly.
            if (conferenceActive) {
                app.LeaveConference();
            }
        }
    }

    /**
     * Shows the end alert.
     */
    private void showEndAlert() {
        // endNearAlertShown keeps the alert to one showing until an accepted extension clears it.
        CustomAlertDialogFragment.showSimpleDialog(this, "end_times", R.string.console_the_end_is_near_message);
        endNearAlertShown = true;
    }

    /**
     * Stops the vidyo system
     */
    private void stopDevices() {
        LogUtil.i(LOG_TAG, "Stopping devices");
        vidyoLoginStatus = false; // so we might not be logged in next time back in the app.
        // Each Runnable and the call receiver is removed only if its flag says it was registered,
        // avoiding unregistering a receiver that was never registered.
        if (memberConnectTimeoutHandlerRegistered) {
            timeoutHandler.removeCallbacks(memberConnectTimeoutRunnable);
            memberConnectTimeoutHandlerRegistered = false;
        }
        if (providerConnectTimeoutHandlerRegistered) {
            timeoutHandler.removeCallbacks(providerConnectTimeoutRunnable);
            providerConnectTimeoutHandlerRegistered = false;
        }
        if (blockingCallReceiverRegistered) {
            unregisterReceiver(blockingCallReceiver);
            blockingCallReceiverRegistered = false;
        }
    }

    /**
     * Rotates the screen based on the rotation passed in. Valid rotation values are handled, otherwise
     * it is ignored.
     */
    private void rotateScreen(int rotation) {
        // Map the display rotation to the vidyo orientation values.
        switch (rotation) {
            case Surface.ROTATION_0:
                LogUtil.d(LOG_TAG, "Set orientation to up");
                app.SetOrientation(ORIENTATION_UP);
                break;
            case Surface.ROTATION_90:
                LogUtil.d(LOG_TAG, "Set orientation to right");
                app.SetOrientation(ORIENTATION_RIGHT);
                break;
            case Surface.ROTATION_180:
                LogUtil.d(LOG_TAG, "Set orientation to down");
                app.SetOrientation(ORIENTATION_DOWN);
                break;
            case Surface.ROTATION_270:
                LogUtil.d(LOG_TAG, "Set orientation to left");
                app.SetOrientation(ORIENTATION_LEFT);
                break;
        }

        // Remember the rotation to prevent re-requesting it.
        currentRotation = rotation;
    }

    /**
     * Updates the button bar to reflect the current state.
     */
    private void updateButtonBar() {
        // The dock button is enabled only while app reports at least one docked participant.
        int count = app.GetDockCount();
        if (count > 0) {
            dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_default);
            dockToggleBtn.setEnabled(true);
        } else {
            dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_muted);
            dockToggleBtn.setEnabled(false);
        }

        // Each monitored alarm type indexes into app.GetAlarms, and a type past the array's end
        // counts as -1. For example, monitoring types 0 and 3 with alarms {1, 0} gives levels 1
        // and -1, so the maximum is 1 and the icon turns yellow.
        final boolean showVidyoAlarms = getResources().getBoolean(R.bool.show_vidyo_alarms);
        final int[] monitorVidyoAlarms = getResources().getIntArray(R.array.monitor_vidyo_alarms);
        if (monitorVidyoAlarms.length > 0) {
            final int[] alarms = app.GetAlarms();
            int maxAlarmLevel = -1;
            for (int alarmType : monitorVidyoAlarms) {
                int alarm = -1;
                if (alarmType < alarms.length) {
                    alarm = alarms[alarmType];
                }
                maxAlarmLevel = Math.max(maxAlarmLevel, alarm);
                if (alarm > 0) {
                    LogUtil.d(LOG_TAG, "Alarm type = " + alarmType + " level=" + alarm);
                }
            }
            LogUtil.d(LOG_TAG, "Max Alarm level=" + maxAlarmLevel);
            // With alarms not shown, the level is only logged and the image is left as it is.
            if (showVidyoAlarms) {
                videoAlarmImage.setVisibility(View.VISIBLE);
                videoAlarmSpacing.setVisibility(View.VISIBLE);
                // 2 is the critical alarm level, 1 the warning level
                if (maxAlarmLevel == 2) {
                    videoAlarmImage.setImageResource(R.drawable.ic_alarm_red);
                } else if (maxAlarmLevel == 1) {
                    videoAlarmImage.setImageResource(R.drawable.ic_alarm_yellow);
                } else {
                    videoAlarmImage.setImageResource(R.drawable.ic_alarm_green);
                }
            }
        }
    }

    private void participantsChanged() {
        boolean hasParticipantIds;
        // Participant changes are ignored while ending, and before the server has acknowledged the
        // member connected. onMemberConnectedResponse re-sends PARTICIPANTS_CHANGED once it has.
        if (engagementEnding) {
            LogUtil.d(LOG_TAG, "Participant Changed but engagement ending");
            return;
        }

        if (!memberHasConnected) {
            LogUtil.d(LOG_TAG, "Participant Changed but member not connected");
            return;
        }

        final int participantCount = app.GetParticipantCount();
        LogUtil.d(LOG_TAG, "Participant Changed count=" + participantCount);

        final String[] participantIds = app.GetParticipantEntityIds();
        // The id list counts as usable only when there is at least one participant and the first
        // id is not empty. Otherwise, provider presence falls back to counting heads.
        hasParticipantIds = participantCount > 0 && !TextUtils.isEmpty(participantIds[0]);

        LogUtil.d(LOG_TAG, "Participant Ids=" + Arrays.toString(participantIds));

        if (!providerHasConnected) {
            // Before the provider has ever connected, any second participant is taken as the
            // provider's arrival. The provider timeout is cancelled, the controls are shown, and
            // the cancel link switches to ending the visit.
            if (participantCount > 1) {
                LogUtil.d(LOG_TAG, "The provider connect timer has been stopped.");
                if (providerConnectTimeoutHandlerRegistered) {
                    timeoutHandler.removeCallbacks(providerConnectTimeoutRunnable);
                    providerConnectTimeoutHandlerRegistered = false;
                }

                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    engagementMessageText.setText("");
                }
                setVisibility(R.id.engagement_message, View.GONE);
                setVisibility(R.id.engagement_control_bar, View.VISIBLE);
                final TextView engagementErrorText = (TextView) findViewById(R.id.engagement_error_text);
                engagementErrorText.setText(R.string.video_error_wait_or_end);
                final TextView engagementCancelText = (TextView) findViewById(R.id.engagement_cancel_text);
                engagementCancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmEndEngagement();
                    }
                });
                engagementCancelText.setText(R.string.video_error_end_visit);

                refreshingVideo = false;
                refreshVideoBtn.setEnabled(true);
                inviteGuestBtn.setEnabled(true);
                providerHasConnected = true;
                providerConnected = true;
                providerTimedout = false;
                vidyoFailureReason = "";
                // The argument 1 passed to the base class's media status update here matches
                // provider presence, with -1 used when the provider leaves.
                updateMediaStatus(1);

                LogUtil.d(LOG_TAG, "Cleared vidyo failure reason - provider joined");
                message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
            }
        } else if (participantCount > 0) {
            // Provider had connected and participants are changed
            boolean providerInConference = false;
            // Once the provider has connected, presence is decided by finding providerEntityId
            // among the participant ids. Without usable ids, more than one participant counts as
            // present.
            if (hasParticipantIds && !TextUtils.isEmpty(providerEntityId)) {
                for (String entityId : participantIds) {
                    if (entityId.equals(providerEntityId)) {
                        LogUtil.d(LOG_TAG, "Provider in conference. entityId=" + providerEntityId);
                        providerInConference = true;
                        break;
                    }
                }
            } else {
                providerInConference = participantCount > 1;
                if (providerInConference) {
                    LogUtil.d(LOG_TAG, "Provider in conference. entityId null but more than 2 in conference");
                }
            }

            // The provider has left. A new 30 s provider timeout starts, the controls are hidden,
            // and the disconnect is reported unless the visit has already finished.
            if (providerConnected && !providerInConference) {
                // Provider was in conference, no longer there
                LogUtil.d(LOG_TAG, "Provider no longer in conference");
                timeoutHandler.postDelayed(providerConnectTimeoutRunnable, 30000L);
                providerConnectTimeoutHandlerRegistered = true;

                refreshVideoBtn.setEnabled(false);
                inviteGuestBtn.setEnabled(false);
                providerConnected = false;
                providerTimedout = false;
                setVisibility(R.id.engagement_error_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
                setVisibility(R.id.engagement_control_bar, View.INVISIBLE);
                updateMediaStatus(-1);
                if (!engagementFinished) {
                    LogUtil.d(LOG_TAG, "Provider disconnected");
                    vidyoFailureReason = "provider disconnected";
                    message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
                }
            } else if (!providerConnected && providerInConference) {
                // provider was gone, now is back in conference
                LogUtil.d(LOG_TAG, "Provider rejoined conference");
                if (providerConnectTimeoutHandlerRegistered) {
                    timeoutHandler.removeCallbacks(providerConnectTimeoutRunnable);
                    providerConnectTimeoutHandlerRegistered = false;
                }
                refreshingVideo = false;
                refreshVideoBtn.setEnabled(true);
                inviteGuestBtn.setEnabled(true);
                providerConnected = true;
                providerTimedout = false;
                setVisibility(R.id.engagement_message, View.GONE);
                setVisibility(R.id.engagement_control_bar, View.VISIBLE);
                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    engagementMessageText.setText("");
                }
                updateMediaStatus(1);
                if (!engagementFinished) {
                    LogUtil.d(LOG_TAG, "Cleared vidyo failure reason - provider rejoined");
                    vidyoFailureReason = "";
                    message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
                }
            }
        }
        // Reached on every change that passes the early returns, including a zero-participant
        // update after the provider connected, which leaves the state flags untouched.
        updateButtonBar();
    }

    /**
     * Any network interface change is treated as a conference error, so the conference is reset
     * and rejoined.
     */
    private void networkInterfaceChanged() {
        conferenceError();
    }

    private void updateTimeRemaining(final EngagementStatus status) {
        Integer timeRemaining = status.getRemainingMins();
        final boolean hidePatientTimer = status.isHidePatientTimer();
        final TextView timeLeft = (TextView) findViewById(R.id.engagement_time_left);
        if (timeLeft != null) {
            // The timer appears only when the server allows it, reports minutes, and the provider
            // has connected. For example, 5 uses the formatted plural string and 1 uses the
            // singular one.
            if ((!hidePatientTimer) && (timeRemaining != null) && providerHasConnected) {
                timeLeft.setVisibility(View.VISIBLE);

                if (timeRemaining != 1) {
                    timeLeft.setText(Utils.formatMessage(VideoConsoleActivity.this, getString(R.string.console_time_left), timeRemaining));
                } else {
                    timeLeft.setText(R.string.console_time_left_1);
                }
            } else {
                timeLeft.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showExplainAlarmsDialog() {
        final ExplainAlarmsDialogFragment fragment = ExplainAlarmsDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), ExplainAlarmsDialogFragment.TAG);
    }

    /**
     * The offer is shown once per visit, since extensionAlertShown is never cleared. While the
     * dialog is open, extensionAlertVisible holds back the end-near alert.
     */
    private void showExtensionAlert(String extensionCopay, int extensionTime) {
        final String providerName = engagementInfo.getProvider().fullName();
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.console_extension_message, providerName, extensionCopay, extensionTime),
                R.string.misc_yes, R.string.misc_no, true);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                extensionConfirm(true);
            }

            @Override
            public void onNegativeClick(int id) {
                extensionConfirm(false);
            }
        };
        CustomAlertDialogFragment.showDialog(this, EXTENSION_ALERT_DIALOG, params, listener);
        extensionAlertShown = true;
        extensionAlertVisible = true;
    }

    private void inviteGuest() {
        final FragmentManager fm = getSupportFragmentManager();
        final InviteGuestDialogFragment dialog = InviteGuestDialogFragment.newInstance(engagementInfo);
        dialog.show(fm, "InviteGuestDialogFragment");
    }

    @Override
    public void onGuestInvited(String email) {
        // The local count drops at once. The next status poll with an active conference replaces
        // it with the server's figure through updateInvites.
        invitesLeft--;
        inviteGuestBtn.setEnabled(true);
        LogUtil.d(LOG_TAG, "invited " + email + " to engagement. " + invitesLeft + " invites left");
    }

    /**
     * Called from onEngagementStatus only while the conference is active.
     */
    private void updateInvites(final EngagementStatus status) {
        // check the installation config
        if (MemberAppData.getInstance().getInstallationConfiguration().isEnableMultipleVideoParticipants()) {
            // update the invites left number as of the last request to the server
            invitesLeft = status.getVideoInvitesLeft();
        }
    }

    /*
     * ****************************************************************************************************
     * VIDYO Network Call Execution Routines.
     * ****************************************************************************************************
     */

    /**
     * Gets the current vidyo account info from the service for this client.
     */
    private void getVidyoAccountInfo() {
        // Only one account request may be in flight. Its outcome arrives in
        // onVidyoMyAccountUpdated or onVidyoMyAccountError, both of which clear the flag.
        if (!requestingVidyoAccountInfo) {
            requestingVidyoAccountInfo = true;
            LogUtil.d(LOG_TAG, "Requesting vidyo account info");
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final VidyoMyAccountResponderFragment responder = VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
            ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
            if (!engagementFinished) {
                vidyoFailureReason = "account Info";
            }
        } else {
            LogUtil.w(LOG_TAG, "Request for vidyo account info in progress");
        }
    }

    private void joinRoom() {
        // Relies on checkConferenceState having confirmed vidyoResponse and its request eid are
        // present. Another join is not issued until joiningConference is cleared by an
        // acknowledgement, an error, a conference start, a resume or a reset.
        String requestEid = vidyoResponse.getRequestEid();
        if (!joiningConference) {
            LogUtil.i(LOG_TAG, "JoinRoom() - joining conference");
            LogUtil.d(LOG_TAG, "Attempting to join room with eid: " + requestEid);
            joiningConference = true;
            joinedConference = false;
            app.PortalServiceJoinConference(requestEid, true, true, true);
            if (!engagementFinished) {
                vidyoFailureReason = "join";
            }
        } else {
            LogUtil.i(LOG_TAG, "Already attempting to join room with eid: " + requestEid);
        }
    }

    private void joinedRoom() {
        LogUtil.i(LOG_TAG, "JoinedRoom() - joined vidyo conference");
        joiningConference = false;
        joinedConference = true;
        // An acknowledged join counts toward vidyoRetryCount, so repeated joins that never reach a
        // started conference still hit the retry limit. conferenceStarted zeroes the count.
        vidyoRetryCount++;
    }

    private void joinRoomError() {
        LogUtil.i(LOG_TAG, "JoinRoomError() - failed to join vidyo conference");
        joiningConference = false;
        providerConnected = false;
        // A failed join discards the response, so the next pass fetches account info before trying
        // to join again.
        vidyoResponse = null;
        vidyoRetryCount++;
        if (!engagementFinished) {
            vidyoFailureReason = "join";
            message_handler.sendEmptyMessage(MyApplication.UPDATE_VIDEO_METRICS);
        }
        checkConferenceState();
    }

    /*
     * ****************************************************************************************************
     * Android Service Call Execution Routines.
     * ****************************************************************************************************
     */

    /**
     * Informs the app (and the engagement engine) that the member has connected.
     */
    private void sendMemberConnected() {
        LogUtil.i(LOG_TAG, "Sending memberConnected");
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        // Runs for each CONNECTED message, including the retries sent by onMemberConnectedError.
        // The server's answer arrives in onMemberConnectedResponse or onMemberConnectedError.
        if (eventTrackers != null && engagementInfo != null) {
            eventTrackers.trackVisitStarted(engagementInfo);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final MemberConnectedResponderFragment responder = MemberConnectedResponderFragment.newInstance(engagementInfo);
        ft.add(responder, MEMBER_CONNECTED_RESPONDER_TAG);
        // commitAllowingStateLoss here, like the status requests.
        ft.commitAllowingStateLoss();
    }

    /**
     * Sends a signal to the app to end the engagement.
     */
    private void sendEndEngagement() {
        // hide the cancel messages
        setVisibility(R.id.engagement_error_text, View.INVISIBLE);
        setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
        setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);

        // format the message
        final View engagementMessage = findViewById(R.id.engagement_message);

        final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
        if (engagementMessageText != null) {
            engagementMessageText.setText(R.string.ending_engagement_text);
        }
        if (engagementMessage != null) {
            engagementMessage.setVisibility(View.VISIBLE);
            engagementMessage.bringToFront();
        }

        // hide the control bar
        setVisibility(R.id.engagement_control_bar, View.INVISIBLE);

        // disable the refresh and invite buttons
        if (refreshVideoBtn != null) {
            refreshVideoBtn.setEnabled(false);
        }
        if (inviteGuestBtn != null) {
            inviteGuestBtn.setEnabled(false);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final EndEngagementResponderFragment responder = new EndEngagementResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable("engagementInfo", engagementInfo);
        responder.setArguments(args);
        ft.add(responder, END_ENGAGEMENT_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /*
     * ****************************************************************************************************
     * Fragment Manager Routines.
     * ****************************************************************************************************
     */

    /**
     * Sends the new extension selection to the server.
     *
     * @param confirm True if they extend, False if they do not.
     */
    private void extensionConfirm(boolean confirm) {
        // The server's reply arrives in onExtendEngagement.
        LogUtil.d(LOG_TAG, "User has replied " + ((confirm) ? "Yes" : "No") + " to extension");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final ExtendEngagementResponderFragment responder = ExtendEngagementResponderFragment.newInstance(engagementInfo, confirm);
        ft.add(responder, EXTEND_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    /*
     * ****************************************************************************************************
     * Bridging Interface Callback Routines from the responder fragments
     * ****************************************************************************************************
     */

    @Override
    public void onExtendEngagement(boolean extended) {
        extensionAlertVisible = false;
        // Accepting an extension re-arms the end-near alert for the new end time; declining keeps
        // it as it was.
        if (extended) {
            endNearAlertShown = false;
        }
        LogUtil.d(LOG_TAG, "Application acknowledged paid extension response: " + Boolean.toString(extended) + ".");
    }

    @Override
    public void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse) {
        LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called");
        requestingVidyoAccountInfo = false;
        // Stores the new account response and re-enters the state machine, which then checks
        // member status and joins.
        this.vidyoResponse = vidyoResponse;
        checkConferenceState();
    }

    @Override
    public void onVidyoMyAccountError() {
        LogUtil.d(LOG_TAG, "onVidyoMyAccountError called");
        requestingVidyoAccountInfo = false;
        vidyoResponse = null;
        // An error counts toward vidyoRetryCount but does not re-enter the state machine itself;
        // the next pass made from elsewhere will request again.
        vidyoRetryCount++;
    }

    public void sendUpdatedVideoMetrics() {
        // The reason is read once so the logged value and the sent value match. The account id is
        // the dependent's when the visit is for a dependent, otherwise the member's.
        final String vidyoFailurereason = vidyoFailureReason;
        LogUtil.d(LOG_TAG, "Sending the updated Video metrics for engagament id" + engagementInfo.getEngagementId().getEncryptedId() + " vidyo failure reason=" + vidyoFailurereason);
        final MemberAppData memAppData = MemberAppData.getInstance();
        String accountId;
        if (engagementInfo.getDependentId() != null) {
            accountId = engagementInfo.getDependentId().getEncryptedId();
        } else {
            accountId = memAppData.getMemberInfo().getId().getEncryptedId();
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Replaces any pending metrics responder, so only the newest snapshot is kept under the
        // tag.
        final Fragment oldFragment = fm.findFragmentByTag(VIDEO_METRICS_RESPONDER_TAG);
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        final VideoMetricsResponderFragment responder = VideoMetricsResponderFragment.newInstance(engagementInfo,
                accountId, memberHasConnected, memberLoggedIn, memberRequestedEnd,
                vidyoFailurereason, manualRefreshCount, automaticRefreshCount);
        ft.add(responder, VIDEO_METRICS_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onVidyoEngagementFailureComplete() {
        LogUtil.d(LOG_TAG, "onVidyoEngagementFailureComplete");
        finish();
    }

    @Override
    public void onVidyoEngagementFailureError() {
        LogUtil.d(LOG_TAG, "onVidyoEngagementFailureError");
        finish();
    }

    @Override
    public void onWrapUpInfoUpdated(WrapUp wrapup) {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        if (eventTrackers != null && wrapup != null) {
            eventTrackers.trackVisitDone(engagementInfo, wrapup);
        }
        final Intent intent;
        // A visit the member ended opens WrapUpActivity; any other end opens
        // EndConversationActivity. Either way this console finishes.
        if ((engagementInfo != null && engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END)
                || memberRequestedEnd) {
            // member chose to end video visit
            intent = WrapUpActivity.makeIntent(this, engagementInfo, wrapup);
        } else {
            intent = EndConversationActivity.makeIntent(this, engagementInfo, wrapup);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onEngagementStatus(EngagementStatus status) {
        // A failed poll is only logged; the next timer tick tries again.
        if (!status.isSuccessful()) {
            LogUtil.w(LOG_TAG, "Engagement status update failed.");
        } else {
            LogUtil.d(LOG_TAG, "Engagement status returned successfully");

            // A finished visit stops polling and maps the server's end reason text, ignoring case,
            // onto EndReason. Unknown text falls back to PROVIDER_DECLINE.
            if (status.isEngagementFinished()) {
                LogUtil.d(LOG_TAG, "Engagement has finished");
                engagementFinished = true;
                killEngagementTimer();

                LogUtil.d(LOG_TAG, "End Reason: " + status.getEndReason());

                engagementInfo.setTransferToProvider(status.getTransferToProvider());
                engagementInfo.setQuickTransfer(status.isEligibleForQuickTransfer());

                if (status.getEndReason().equalsIgnoreCase("provider_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("provider_decline_and_transfer")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER);
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline_and_transfer")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER);
                } else if (status.getEndReason().equalsIgnoreCase("provider_logout")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_LOGOUT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DISCONNECT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_bail")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_BAIL);
                } else if (status.getEndReason().equalsIgnoreCase("member_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);
                } else if (status.getEndReason().equalsIgnoreCase("member_cancel")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_CANCEL);
                } else if (status.getEndReason().equalsIgnoreCase("provider_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_END);
                } else if (status.getEndReason().equalsIgnoreCase("waiting_room_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.WAITING_ROOM_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("engagement_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ENGAGEMENT_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("member_disconnect_pre_threshold")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_DISCONNECT_PRE_THRESHOLD);
                } else if (status.getEndReason().equalsIgnoreCase("member_disconnect_post_threshold")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_DISCONNECT_POST_THRESHOLD);
                } else if (status.getEndReason().equalsIgnoreCase("member_forced_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT);
                } else {
                    LogUtil.w(LOG_TAG, "Unexpected end reason: " + status.getEndReason());
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                }

                if (status.getDeclinedComments() != null) {
                    engagementInfo.setDeclinedComments(status.getDeclinedComments());
                }

                // Routing after the finish: a decline-and-transfer reason, or any set
                // transferToProvider, opens the transfer screen. Member end, post-threshold
                // disconnect, engagement expiry and provider end fetch wrap-up info. Everything
                // else opens the visit-ended screen.
                if ((engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER) ||
                        (engagementInfo.getEndReason() == EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER)) {
                    gotoProviderTransferred();
                } else {
                    if (engagementInfo.getTransferToProvider() != null) {
                        gotoProviderTransferred();
                    } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END
                            || engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_DISCONNECT_POST_THRESHOLD
                            || engagementInfo.getEndReason() == EngagementInfo.EndReason.ENGAGEMENT_EXPIRED
                            || engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_END) {
                        getWrapUpInfo();
                    } else {
                        gotoVisitEnded();
                    }
                }
            } else if (refreshingVideo) {
                if (conferenceActive) {
                    refreshVideoCount++;
                    LogUtil.d(LOG_TAG, "waiting for conference to end on refresh: Refresh attempt " + refreshVideoCount + " of "
                            + refreshVideoAttempts);
                    if (refreshVideoCount > refreshVideoAttempts) {
                        message_handler.sendEmptyMessage(MyApplication.CONFERENCE_ERROR);
                        refreshVideoCount = 0;
                    }
                } else {
                    LogUtil.d(LOG_TAG, "refresh - joining conference");
                    checkConferenceState();
                }
            } else if (resetConference) {
                checkConferenceState();
            } else if (joinedConference && !conferenceActive) {
                checkConferenceState();
            } else if (joinedRoom && !conferenceActive && !engagementEnding) {
                LogUtil.w(LOG_TAG, "we did join a room but conference is not currently active");
                vidyoFailureReason = "member disconnected";
                refreshVideo(false, true);
            } else if (joinedRoom && conferenceActive && providerHasConnected && !providerConnected) {
                final View engagementMessage = findViewById(R.id.engagement_message);
                // format the message
                final Provider provider = engagementInfo.getProvider();
                final String providerName = provider.getFirstName() + ' ' + provider.getLastName();
                final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
                vidyoFailureReason = "provider disconnected";
                if (engagementMessageText != null) {
                    engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                            getString(R.string.video_provider_reconnect), providerName));
                    if (providerTimedout) {
                        engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                                getString(R.string.video_provider_reconnect_failed_info), providerName));
                    } else {
                        engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                                getString(R.string.video_provider_reconnect), providerName));
                    }
                }
                if (engagementMessage != null) {
                    engagementMessage.setVisibility(View.VISIBLE);
                    engagementMessage.bringToFront();
                }
            }
            // In one poll the extension offer takes precedence over the end-near alert, and the
            // end alert waits until any extension dialog is answered.
            if (status.isPaidExtensionOffered() && !extensionAlertShown) {
                showExtensionAlert(status.getExtensionCopay(), status.getExtensionTime());
            } else if (status.isEndAlert() && !extensionAlertVisible && !endNearAlertShown && providerHasConnected) {
                showEndAlert();
            }
            // Refresh and invite are re-enabled only when the console is settled: not refreshing,
            // not ending, joined, and with the provider present.
            if (!refreshingVideo && !engagementEnding && joinedRoom && providerConnected) {
                refreshVideoBtn.setEnabled(true);
                inviteGuestBtn.setEnabled(true);
            }
            updateTimeRemaining(status);
            if (conferenceActive) {
                updateButtonBar();
                updateInvites(status);
            }
        }
    }

    @Override
    public void onEndEngagement(boolean ended) {
        LogUtil.i(LOG_TAG, "Engagement ended on server.");
        // The immediate poll should find the visit finished and route to the next screen.
        message_handler.sendEmptyMessage(MyApplication.GET_ENGAGEMENT_STATUS);
    }

    @Override
    public void onMemberConnectedResponse() {
        LogUtil.d(LOG_TAG, "Application acknowledged that we are connected.  Conversation should be starting up.");
        final Display display = getWindowManager().getDefaultDisplay();
        // Applies the current rotation now that the member is connected. PARTICIPANTS_CHANGED is
        // then re-sent because participantsChanged ignored changes until memberHasConnected was
        // set.
        final int currentRotation = display.getRotation();

        rotateScreen(currentRotation);
        memberHasConnected = true;
        message_handler.sendEmptyMessage(MyApplication.PARTICIPANTS_CHANGED);
    }

    @Override
    public void onMemberConnectedError() {
        LogUtil.e(LOG_TAG, "Error trying to mark member as connected.");
        memberHasConnected = false;
        // For example, errors one to three each increment the count and re-send CONNECTED. The
        // fourth error finds the count at 3, resets it to 0, and escalates to CONFERENCE_ERROR.
        if (memberConnectedRetryCount < memberConnectedRetryAttempts) {
            memberConnectedRetryCount++;
            LogUtil.i(LOG_TAG, "Retrying member connected retryCount=" + memberConnectedRetryCount);
            message_handler.sendEmptyMessage(MyApplication.CONNECTED);
        } else {
            memberConnectedRetryCount = 0;
            LogUtil.e(LOG_TAG, "Member Connected too many retries resetting conference");
            message_handler.sendEmptyMessage(MyApplication.CONFERENCE_ERROR);
        }
    }

    /*
     * ****************************************************************************************************
     * LMI Callback Routines.
     * ****************************************************************************************************
     */

    private void resizeVideo() {
        LogUtil.d(LOG_TAG, "resizeVideo");
        // Pushes the view's current size, then the display rotation, to the video layer.
        if (bcView != null) {
            final int width = bcView.getWidth();
            final int height = bcView.getHeight();
            LmiDeviceManagerViewResize(width, height);
        }
        final WindowManager wm = getWindowManager();
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            if (display != null) {
                final int rotation = display.getRotation();
                rotateScreen(rotation);
            }
        }
    }

    @Override
    public void LmiDeviceManagerViewRender() {
        // The view's render, resize and touch callbacks are forwarded directly to app.
        app.Render();
    }

    @Override
    public void LmiDeviceManagerViewResize(int width, int height) {
        app.Resize(width, height);
    }

    @Override
    public void LmiDeviceManagerViewRenderRelease() {
        // After the render surface is released, size and rotation are sent again for the next
        // surface.
        app.RenderRelease();
        resizeVideo();
    }

    @Override
    public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
        app.TouchEvent(id, type, x, y);
    }

    /*
     * ****************************************************************************************************
     * Vidyo Interface Callback Routines.
     * ****************************************************************************************************
     */

    private void speakerUpdated() {
        boolean isMuted = app.IsSpeakerMuted();
        LogUtil.i(LOG_TAG, "Speaker Updated. isMuted = " + isMuted);
        // The base class's overload is told the new mute state. Then the button disabled by its
        // click handler is re-enabled and given the muted or default icon.
        speakerUpdated(Boolean.valueOf(isMuted));
        speakerToggleBtn.setEnabled(true);
        if (isMuted) {
            speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_muted);
        } else {
            speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_default);
        }
    }

    private void micUpdated() {
        boolean isMuted = app.IsMicrophoneMuted();
        LogUtil.i(LOG_TAG, "Mic Updated. isMuted = " + isMuted);
        micUpdated(Boolean.valueOf(isMuted));
        micToggleBtn.setEnabled(true);
        if (isMuted) {
            micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_muted);
        } else {
            micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_default);
        }
    }

    private void cameraUpdated() {
        boolean isMuted = app.IsCameraMuted();
        LogUtil.i(LOG_TAG, "Camera Updated. isMuted = " + isMuted);
        cameraUpdated(Boolean.valueOf(isMuted));
        cameraToggleBtn.setEnabled(true);
        if (isMuted) {
            cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_muted);
        } else {
            cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_default);
        }
    }

    private void setVisibility(int resource, int visibility) {
        // A view missing from the layout is skipped quietly.
        final View view = findViewById(resource);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /*
     * handler to deal with async calls from the vidyo library
     */
    private static final class MessageHandler extends Handler {
        /**
         * A static class holding an explicit activity reference, rather than an implicit outer
         * one, so onDestroy can cut the link by setting this field to null.
         */
        VideoConsoleActivity activity;

        public MessageHandler(VideoConsoleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the activity is detached or finishing. Otherwise each code
            // is routed to one console method on the UI thread; CAMERA_SWITCHED and VIDEO_UPDATED
            // both lead to cameraUpdated, and unknown codes are ignored.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case MyApplication.GET_ENGAGEMENT_STATUS:
                        activity.requestEngagementStatus();
                        break;
                    case MyApplication.CONNECTED:
                        activity.sendMemberConnected();
                        break;
                    case MyApplication.END_ENGAGEMENT:
                        activity.sendEndEngagement();
                        break;
                    case MyApplication.LOGIN_SUCCESS:
                        activity.vidyoLoginSuccess();
                        break;
                    case MyApplication.JOIN_CONFERENCE:
                        activity.checkConferenceState();
                        break;
                    case MyApplication.CONFERENCE_STARTED:
                        activity.conferenceStarted();
                        break;
                    case MyApplication.CONFERENCE_ENDED:
                        activity.conferenceEnded();
                        break;
                    case MyApplication.CONFERENCE_ERROR:
                        activity.conferenceError();
                        break;
                    case MyApplication.CAMERA_SWITCHED:
                        activity.cameraUpdated();
                        break;
                    case MyApplication.UPDATE_BUTTON_BAR:
                        activity.updateButtonBar();
                        break;
                    case MyApplication.REFRESH_VIDYO:
                        activity.refreshVideo(true, true);
                        break;
                    case MyApplication.LOGIN_FAILED:
                        activity.vidyoLoginFailed();
                        break;
                    case MyApplication.FORCED_LOGOUT:
                        activity.vidyoForcedLogout();
                        break;
                    case MyApplication.PARTICIPANTS_CHANGED:
                        activity.participantsChanged();
                        break;
                    case MyApplication.CONFIRM_CANCEL:
                        activity.confirmCancelEngagement();
                        break;
                    case MyApplication.CONFIRM_END:
                        activity.confirmEndEngagement();
                        break;
                    case MyApplication.UPDATE_VIDEO_METRICS:
                        activity.sendUpdatedVideoMetrics();
                        break;
                    case MyApplication.NETWORK_INTERFACE_CHANGED:
                        activity.networkInterfaceChanged();
                        break;
                    case MyApplication.JOINED_CONFERENCE:
                        activity.joinedRoom();
                        break;
                    case MyApplication.JOIN_CONFERENCE_ERROR:
                        activity.joinRoomError();
                        break;
                    case MyApplication.SPEAKER_UPDATED:
                        activity.speakerUpdated();
                        break;
                    case MyApplication.MIC_UPDATED:
                        activity.micUpdated();
                        break;
                    case MyApplication.VIDEO_UPDATED:
                        activity.cameraUpdated();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
