package com.taldavo.android.member.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;

import java.util.List;

/**
 * The parent class of all activities. This class provides for global forced
 * renewal and timeout handling.
 */
public abstract class BaseApplicationFragmentActivity extends AppCompatActivity {

    /**
     * logging tag.
     */
    protected static final String LOG_TAG = BaseApplicationFragmentActivity.class
            .getName();

    /**
     * Action of the broadcast that makes every live activity close itself; each instance registers
     * for it in onCreate.
     */
    protected static final String KILL_APP = "kill";

    /**
     * Permission, declared in the manifest at signature level, that a sender of KILL_APP must hold.
     */
    protected static final String KILL_APP_PERMISSION = "com.taldavo.android.member.permission.KILL_APP";

    /**
     * flag indicating reauthentication is required.
     */
    protected static boolean isReauthenticationRequired;

    /**
     * flag indicating the application should timeout.
     */
    protected static boolean isTimeoutReached;

    /**
     * flag indicating the application is in the background.
     */
    protected static boolean appInBackground;

    /**
     * last background timestamp.
     */
    protected static long timestamp;

    /**
     * timeout duration in milliseconds.
     */
    protected static int timeout = 120000;

    /**
     * called when the activity is started.
     *
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate called for " + getClass().getSimpleName());

        // Registered here and unregistered in onDestroy; keep the two paired, since unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(mKillReceiver, new IntentFilter(KILL_APP), KILL_APP_PERMISSION, null);

        // A smallest width under 600dp counts as a phone and is locked to portrait; wider screens
        // keep the default orientation handling.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            // you're on phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Turning the screen off counts as going to the background and starts the timeout clock,
        // just as hiding the UI does.
        registerReceiver(mScreenOffReceiver, intentFilter);

        logStack();
    }

    /**
     * called when the activity is terminated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.d(LOG_TAG, "onDestroy called for " + getClass().getSimpleName());

        unregisterReceiver(mKillReceiver);
        
        unregisterReceiver(mScreenOffReceiver);

        logStack();
    }

    /**
     * called when the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(LOG_TAG, "onPause called  for " + getClass().getSimpleName());
        CustomIndeterminate.destroyInstance("activity onPause");
    }

    /**
     * called when the activity starts. this method tracks the app launch,
     * requests a login if required and checks timeout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(LOG_TAG, "onResume called for " + getClass().getSimpleName());

        final MemberAppData memAppData = MemberAppData.getInstance();

        // A null device id means the normal app start never ran, so the activity finishes without
        // tracking, login or timeout handling.
        if (memAppData.getDeviceId() == null) {
            // this activity has been instantiated w/o the app being started 1st
            LogUtil.e(LOG_TAG,
                    "activity " + getClass().getSimpleName()
                            + " started from outside the app");
            finish();
        } else {
            final EventTrackerCollection eventTrackers = memAppData
                    .getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackAppLaunchFromBase(this);
            }

            if (isReauthenticationRequired && memAppData.getAccountKey() == null) {
                // if we're in a transitory state during which a login is required
                // do it here.
                requestLogin();
            } else {
                // checkTimeout must run before appToForeground, because appToForeground clears the
                // background flag and the timestamp that checkTimeout reads.
                checkTimeout();
            }
            appToForeground();
        }
    }

    @Override
    public void onTrimMemory(final int level) {
        // Only TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded; every other trim level is
        // ignored here.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            appToBackground();
        }
    }

    /**
     * called when the application is sent to the background.
     */
    private void appToBackground() {
        LogUtil.d(LOG_TAG, "The application has been sent to the background");
        appInBackground = true;
        // The timeout state is static, so the time recorded by one activity is checked by
        // whichever activity resumes next.
        timestamp = System.currentTimeMillis();
    }

    /**
     * called when the application has returned to the foreground.
     */
    private void appToForeground() {
        LogUtil.d(LOG_TAG,
                "The application has been sent to the foreground");
        appInBackground = false;
        // Zero means no background time is recorded; checkTimeout skips the comparison while it is
        // zero.
        timestamp = 0;
        LogUtil.d(LOG_TAG, "reset background timeout flags");
    }

    /**
     * checks to see if a timeout has occurred between the last background timestamp and now.
     */
    private void checkTimeout() {
        LogUtil.d(LOG_TAG, "checking timeout");
        final long currentTime = System.currentTimeMillis();
        boolean timedout = false;

        LogUtil.d(LOG_TAG, "current time = " + currentTime + ". timeout = "
                + timeout);

        // A timeout needs a recorded time, a positive timeout and the app still flagged as
        // backgrounded. The elapsed time must strictly exceed the timeout: with the default 120000
        // ms, a resume 120001 ms after backgrounding times out, but one exactly 120000 ms later
        // does not.
        if (timestamp > 0 && timeout > 0) {
            // potential timeout.
            if ((currentTime - timestamp) > timeout && appInBackground) {
                // timed out.
                timedout = true;
            }
        }

        if (timedout) {
            LogUtil.i(LOG_TAG, "timed out - handling.");
            handleTimeout();
        }
    }

    /**
     * called when a result is returned from another activity.
     * A non-OK result for request code 101 leads back to the login.
     *
     * @param requestCode {@inheritDoc}
     * @param resultCode  {@inheritDoc}
     * @param data        {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancel, clears the account and shows the
        // splash screen with its full display time.
        if (requestCode == 101
                && resultCode != RESULT_OK) {
            requestLogin(false);
        }
    }

    /**
     * method to log the stack for debugging
     */
    private void logStack() {
        final ActivityManager am = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        // At most two tasks are listed; this is used only for debug logging.
        final List<ActivityManager.RunningTaskInfo> runningTasks = am
                .getRunningTasks(2);
        LogUtil.d(LOG_TAG, "There are " + runningTasks.size() + " tasks");
        for (final ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
            final int numActivities = runningTaskInfo.numActivities;
            final int numRunning = runningTaskInfo.numRunning;
            LogUtil.d(LOG_TAG,
                    "Task with base activity "
                            + runningTaskInfo.baseActivity.getShortClassName()
                            + " top activity "
                            + runningTaskInfo.topActivity.getShortClassName()
                            + " has " + numActivities + " activities "
                            + numRunning + " are running");
        }
    }

    /**
     * This method provides common handling of timeouts. In most cases it requests the user to log
     * back into the application.
     */
    protected void handleTimeout() {
        // Subclasses may override this to handle a timeout without forcing a login.
        LogUtil.d(LOG_TAG, "in handleTimeoutfor " + getClass().getSimpleName());
        requestLogin();
    }

    /**
     * Clears the account and sends the user back to the splash screen, bypassing the splash time.
     */
    public void requestLogin() {
        requestLogin(true, null);
    }

    public void requestLogin(boolean bypassSplashTime) {
        requestLogin(bypassSplashTime, null);
    }

    /**
     * Clears the account, starts the splash screen and finishes this activity.
     *
     * @param bypassSplashTime whether the splash screen should skip its display time
     * @param bundle           extras passed on to the splash screen, may be null
     */
    protected void requestLogin(boolean bypassSplashTime, Bundle bundle) {
        LogUtil.d(LOG_TAG, "in requestLogin " + getClass().getSimpleName());

        LogUtil.d(LOG_TAG, "Clearing MemberAppData");

        MemberAppData memAppData = MemberAppData.getInstance();
        // The account is cleared before the splash screen starts. This activity then finishes, so
        // it does not stay in the back stack under the splash.
        memAppData.clearAccount();

        final Intent intent = SplashActivity.makeIntent(this, bypassSplashTime);
        // Null and empty bundles are both skipped, so the splash intent then carries only the
        // extras from makeIntent.
        if (bundle != null && !bundle.isEmpty()) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
    }

    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.d(LOG_TAG, "killing activity");
            // This finishes only this instance. One broadcast still closes every activity because
            // each one registered its own receiver.
            BaseApplicationFragmentActivity.this.finish();
        }
    };

    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The filter only admits ACTION_SCREEN_OFF, so this check only repeats that rule.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil.i("[BroadcastReceiver]", "Screen OFF");
                appToBackground();
            }
        }
    };

}
