/*
 * The application class loads two native video libraries when the class is first loaded and
 * installs MultiDex before onCreate. In onCreate it registers six event trackers in the shared
 * MemberAppData collection and starts them. Device id, device token and language key are stored in
 * a private preferences file and copied into MemberAppData. initializeVideo works out storage
 * directories and hands them to the native Construct call, and uninitializeVideo releases it.
 * Native code calls the @Keep methods, which post messages carrying the constants below to the
 * static handler, so a handler must be set before such a callback fires.
 */
package com.taldavo.android.member.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.AdWordsTracker;
import com.taldavo.android.member.tracking.AppBoyTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.tracking.FacebookTracker;
import com.taldavo.android.member.tracking.FiksuTracker;
import com.taldavo.android.member.tracking.GoogleAnalyticsTracker;
import com.taldavo.android.member.tracking.TuneTracker;
import com.taldavo.android.member.util.CostCheckHandler;

import java.io.File;
import java.io.IOException;

public class MyApplication extends Application {

    /**
     * Log tag for this class; some callbacks log under CostCheckHandler.LOG_TAG instead.
     */
    private static String TAG = MyApplication.class.getSimpleName();
    /**
     * Message what codes. The callbacks below send CAMERA_SWITCHED, UPDATE_BUTTON_BAR,
     * SPEAKER_UPDATED, MIC_UPDATED, VIDEO_UPDATED, CONFERENCE_STARTED, CONFERENCE_ENDED,
     * LOGIN_SUCCESS, LOGIN_FAILED, FORCED_LOGOUT, PARTICIPANTS_CHANGED, JOINED_CONFERENCE and
     * JOIN_CONFERENCE_ERROR, and whoever owns hdlr dispatches on them.
     */
    public final static int MSG_BOX = 1;
    public final static int CALL_RECEIVED = 2;
    public final static int GET_ENGAGEMENT_STATUS = 3;
    public final static int CONNECTED = 4;
    public final static int END_ENGAGEMENT = 5;
    public static final int LOGIN_SUCCESS = 6;
    public static final int JOIN_CONFERENCE = 7;
    public static final int CONFERENCE_STARTED = 8;
    public static final int CONFERENCE_ENDED = 9;
    public static final int CONFERENCE_ERROR = 10;
    public static final int CAMERA_SWITCHED = 11;
    public static final int UPDATE_BUTTON_BAR = 12;
    public static final int REFRESH_VIDYO = 13;
    public static final int LOGIN_FAILED = 14;
    public static final int FORCED_LOGOUT = 15;
    public static final int PARTICIPANTS_CHANGED = 16;
    public static final int CONFIRM_CANCEL = 17;
    public static final int CONFIRM_END = 18;
    public static final int UPDATE_VIDEO_METRICS = 19;
    public static final int PICTURE_SAVED = 20;
    public static final int PICTURE_PREVIEW = 21;
    public static final int NETWORK_INTERFACE_CHANGED = 22;
    public static final int JOINED_CONFERENCE = 23;
    public static final int JOIN_CONFERENCE_ERROR = 24;
    public static final int SPEAKER_UPDATED = 25;
    public static final int MIC_UPDATED = 26;
    public static final int VIDEO_UPDATED = 27;

    /**
     * Static, so setting it through any instance replaces the target for every callback; messages
     * go to whichever handler was set last.
     */
    static Handler hdlr;
    /**
     * Only stored and returned here; whatever reads it decides what suppression means.
     */
    private boolean suppressNotifications = false;

    /**
     * Holds the result of the last Construct call and is reset to false by uninitializeVideo.
     */
    boolean vidyoInitialized = false;

    public MyApplication() {
        super();
    }

    /**
     * Stores the handler in the static field, the same as calling setHandler.
     */
    public MyApplication(Handler h) {
        super();
        hdlr = h;

    }

    public void setHandler(Handler h) {
        hdlr = h;
    }

    static {
        // Every native method below binds to these libraries, so they are loaded in the static
        // initializer; if either is missing, loading this class fails with UnsatisfiedLinkError.
        System.loadLibrary("VidyoClientApp");
        System.loadLibrary("ndkVideoClient");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext, before onCreate, so that classes in
        // secondary dex files can be loaded once init starts using them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    protected void init() {
        // Runs before the getInstance call below, so the trackers are added to the collection of
        // the instance it sets up.
        MemberAppData.init();

        /*
         * Create the event tracker collection and add all the event track implementations that
         * we want to use. Then start all the trackers with initializeTracking.
         */
        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        eventTrackers.addEventTracker(new AdWordsTracker());
        eventTrackers.addEventTracker(new AppBoyTracker());
        eventTrackers.addEventTracker(new TuneTracker());
        eventTrackers.addEventTracker(new FacebookTracker());
        eventTrackers.addEventTracker(new FiksuTracker());
        eventTrackers.addEventTracker(new GoogleAnalyticsTracker());
        // Called only after all six trackers are added, so every one of them receives this
        // application as its context when tracking starts.
        eventTrackers.initializeTracking(this);
    }

    /**
     * Reads the id into MemberAppData. An absent key gives an empty string, not null, whereas
     * removeDeviceId sets null. This class never writes my_device_id.
     */
    public void setDeviceId() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        String deviceId = settings.getString("my_device_id", "");
        MemberAppData.getInstance().setDeviceId(deviceId);
    }

    /**
     * Same pattern as setDeviceId: a missing token is passed on as "".
     */
    public void setDeviceToken() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        String deviceToken = settings.getString("my_device_token", "");
        MemberAppData.getInstance().setDeviceToken(deviceToken);
    }

    /**
     * commit writes synchronously, so the stored value is on disk before the in-memory copy
     * changes. Its boolean result is ignored, so MemberAppData is updated even if the write fails.
     */
    public void saveDeviceToken(String deviceToken) {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("my_device_token", deviceToken);
        editor.commit();
        MemberAppData.getInstance().setDeviceToken(deviceToken);
    }

    /**
     * Persists the key under language_key and mirrors it in MemberAppData; no method here reads it
     * back at startup.
     */
    public void saveLanguageKey(String key) {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language_key", key);
        editor.commit();
        MemberAppData.getInstance().setLanguageKey(key);
    }

    /**
     * Deletes the stored id and clears the in-memory copy to null. A later setDeviceId would then
     * load "" rather than null.
     */
    public void removeDeviceId() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("my_device_id");
        editor.commit();
        MemberAppData.getInstance().setDeviceId(null);
    }

    public void setSuppressNotifications(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    /*
     * Sets up the VidyoClient native library
     */
    public boolean initializeVideo(String caFileName, Activity activity) {

        // Get internal memory directory location
        String androidInternalMemDir = null;
        // A failure here leaves the directory null, and Construct receives null as the resource
        // directory.
        try {
            androidInternalMemDir = getAndroidInternalMemDir();
        } catch (IOException e) {
        }

        // Get cache folder location
        String androidCacheDir = null;
        try {
            androidCacheDir = getAndroidCacheDir();
        } catch (IOException e) {
        }

        // Log directory: the cache folder, or the SD card if there is none
        String logDir = null;
        // The log directory prefers the app cache directory and falls back to a VidyoMobile folder
        // on external storage. If that also fails, logDir stays null.
        if (androidCacheDir != null) {
            logDir = androidCacheDir;
        } else {
            try {
                logDir = getAndroidSDcardMemDir();
            } catch (IOException e) {
            }
        }

        // Tell gdiClient the location of the log and resource files directory.
        this.vidyoInitialized = Construct(caFileName, logDir, androidInternalMemDir, activity);
        // Failure is only logged; callers must check the returned flag before using the other
        // native calls.
        if (!vidyoInitialized) {
            Log.e(TAG, "Vidyo library failed to initialize!");
        }

        return vidyoInitialized;
    }

    /**
     * Frees the native client through Dispose and marks video as uninitialized, so a later
     * initializeVideo constructs it again.
     */
    public void uninitializeVideo() {
        // Dispose gdiClient resources
        Dispose();
        this.vidyoInitialized = false;
    }

    private String getAndroidInternalMemDir() throws IOException {

        // Get the file directory
        File filesDir = getFilesDir();

        String strFilesDir = null;

        if (filesDir != null) {
            // A trailing slash is appended, so the native side gets a directory path ending in
            // "/".
            strFilesDir = filesDir.toString() + "/";
            Log.d(TAG, "file directory = " + strFilesDir);
        } else {
            Log.e(TAG, "Something went wrong, filesDir is null");
        }

        return strFilesDir;

    }

    /**
     * Returns null only when getCacheDir gives null, which is what makes initializeVideo fall back
     * to external storage.
     */
    private String getAndroidCacheDir() throws IOException {

        // Get the cache directory
        File cacheDir = getCacheDir();
        String strCacheDir = null;

        if (cacheDir != null) {
            strCacheDir = cacheDir.toString() + "/";
        }

        return strCacheDir;
    }

    private String getAndroidSDcardMemDir() throws IOException {

        File root = Environment.getExternalStorageDirectory();

        // The mkdirs result is ignored: the path is returned whether the folder already existed,
        // was created, or could not be made.
        File theDir = new File(root.getAbsolutePath() + "/VidyoMobile");
        theDir.mkdirs();
        String sdCardStoragePath = theDir.toString();

        String strSdcardDir = sdCardStoragePath + "/";
        return strSdcardDir;
    }

    /*
     * Java methods that can be called from native code
     */
    @Keep
    public void cameraSwitchCallback(String camera) {
        // Message.obtain takes a pooled message, and sendToTarget enqueues it on hdlr's thread, so
        // the handler runs on its own looper rather than on the native thread that called in.
        Message msg = Message.obtain();
        // Only this callback carries data: the camera string travels in obj for the receiver to
        // read.
        msg.obj = camera;

        msg.setTarget(hdlr);
        msg.what = CAMERA_SWITCHED;

        msg.sendToTarget();
    }

    @Keep
    public void updateButtonBarCallback() {
        Log.d(TAG, "Update button bar");
        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = UPDATE_BUTTON_BAR;

        msg.sendToTarget();
    }

    @Keep
    public void speakerUpdatedCallback() {
        // Logged under CostCheckHandler.LOG_TAG rather than TAG, as are the mic, video and
        // join-conference callbacks.
        Log.d(CostCheckHandler.LOG_TAG, "Speaker Updated");
        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = SPEAKER_UPDATED;

        msg.sendToTarget();
    }

    @Keep
    public void micUpdatedCallback() {
        Log.d(CostCheckHandler.LOG_TAG, "Mic Updated");
        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = MIC_UPDATED;

        msg.sendToTarget();
    }

    @Keep
    public void videoUpdatedCallback() {
        Log.d(CostCheckHandler.LOG_TAG, "Video Updated");
        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = VIDEO_UPDATED;

        msg.sendToTarget();
    }

    @Keep
    public void callEndedCallback() {
        Log.d(TAG, "Call ended received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = CONFERENCE_ENDED;

        msg.sendToTarget();
    }

    @Keep
    public void callStartedCallback() {
        Log.d(TAG, "Call started received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = CONFERENCE_STARTED;

        msg.sendToTarget();
    }

    @Keep
    public void loginSuccessfulCallback() {
        Log.d(TAG, "Login Successful received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = LOGIN_SUCCESS;

        msg.sendToTarget();
    }

    /**
     * Only logs; no message is sent to the handler for a logout.
     */
    @Keep
    public void logoutSuccessfulCallback() {
        Log.d(TAG, "Logout Successful received!");
    }

    @Keep
    public void loginFailedCallback() {
        Log.d(TAG, "Login Failed received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = LOGIN_FAILED;

        msg.sendToTarget();
    }

    @Keep
    public void forcedLogoutCallback() {
        Log.d(TAG, "forced logout received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = FORCED_LOGOUT;

        msg.sendToTarget();
    }

    @Keep
    public void participantsChangedCallback() {
        Log.d(TAG, "Participants Changed received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = PARTICIPANTS_CHANGED;

        msg.sendToTarget();
    }

    @Keep
    public void networkInterfaceChangedCallback() {
        // The event is logged and dropped, so NETWORK_INTERFACE_CHANGED is never posted from here.
        Log.d(TAG, "ignoring NETWORK_INTERFACE_CHANGED event from vidyo");
    }

    @Keep
    public void joinedConferenceCallback() {
        Log.d(CostCheckHandler.LOG_TAG, "Joined conference received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = JOINED_CONFERENCE;

        msg.sendToTarget();
    }

    /**
     * The join failure is delivered as JOIN_CONFERENCE_ERROR, not CONFERENCE_ERROR.
     */
    @Keep
    public void joinConferenceFailedCallback() {
        Log.d(CostCheckHandler.LOG_TAG, "Join conference failed received!");

        Message msg = Message.obtain();

        msg.setTarget(hdlr);
        msg.what = JOIN_CONFERENCE_ERROR;

        msg.sendToTarget();
    }

    /*
     * VidyoClient Native Methods
     */
    public native boolean Construct(String strCaFileName, String logDir, String resourceDir,
                                    Activity baseActivity);

    /**
     * Native methods bind by name to functions in the libraries loaded by the static initializer;
     * a call whose symbol is not found throws UnsatisfiedLinkError at call time.
     */
    public native void PortalServiceJoinConference(String conferenceId, boolean enableCamera,
                                                   boolean enableMicrophone, boolean enableSpeaker);

    public native void StartConferenceMedia();

    public native void Render();

    public native void RenderRelease();

    /**
     * Called by uninitializeVideo to release what Construct set up.
     */
    public native void Dispose();

    public native void Resize(int width, int height);

    // VidyoClient commands

    public native void LeaveConference();

    public native void Login(String token, String displayName, String resourceId);

    public native void Logout();

    public native void EnableAllVideoStreams();

    public native void DisableAllVideoStreams();

    public native void SetSpeakerVolume(int volume);

    public native void MuteMicrophone(boolean mute);

    public native void MuteCamera(boolean mute);

    public native void SetCameraDevice(int camera);

    public native void ToggleParticipantDock();

    public native int GetDockCount();

    public native void SetAllowLetterBoxVideoScaling(boolean allowed);

    public native void TouchEvent(int x, int y, int action, int pointer);

    public native void SetLimitedBandwidth(boolean isLimited);

    public native void SetParticipantLimits(int numParticipants);

    public native void HideToolBar(boolean hide);

    public native int GetParticipantCount();

    public native String[] GetParticipantEntityIds();

    /**
     * The int results of the frame methods come straight from native code and are passed through
     * without being interpreted here.
     */
    public native int SendAudioFrame(byte[] buff, int width, int height, int samplesPerChannel, int channels);

    public native int SendVideoFrame(byte[] buff, String frameFormat, int frameWidth, int frameHeight, int timeStamp, boolean submit);

    public native int GetAudioFrame(byte[] buffer, int frameSize, int sampleRate, int channels, int videoSampleRate);

    public native void SetEchoCancellation(boolean enable);

    public native int[] GetAlarms();

    /**
     * Unlike MuteMicrophone and MuteCamera, this returns a boolean from native code.
     */
    public native boolean MuteSpeaker(boolean mute);

    public native void SetOrientation(int value);

    public native boolean IsMicrophoneMuted();

    public native boolean IsSpeakerMuted();

    public native boolean IsCameraMuted();

    public native void SetSelfViewLoopbackPolicy(int policy);

    public native void SetPreviewModeON(boolean mode);

    /**
     * The toggle methods take no argument; the IsMicrophoneMuted, IsSpeakerMuted and IsCameraMuted
     * queries above return the resulting state.
     */
    public native void ToggleMicrophone();

    public native void ToggleCamera();

    public native void ToggleSpeaker();

}
