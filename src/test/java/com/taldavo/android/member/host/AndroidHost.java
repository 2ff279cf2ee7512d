package com.taldavo.android.member.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavo.android.member.restws.RestClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import memberserver.MemberServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system for the app under Robolectric: starts the replacement member service
 * on a free loopback port and points the app's server setting at it, launches StartActivity, runs
 * the services the app starts, idles the main looper and follows the activities it starts, keeping
 * a back stack with results.
 */
public class AndroidHost {

    public final MemberServer server = new MemberServer();
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** When set, each screen started is named here. */
    public java.io.PrintStream trace;
    private Activity described;

    public AndroidHost() throws IOException {
        // a new process: the app's static state starts afresh, as the application's start sets it
        try {
            java.lang.reflect.Field instance = com.taldavo.android.member.entities.MemberAppData.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.onCreate();
        // the device's decoder plays the app's alert sound (the waiting room's video is a stand-in it can't play)
        int alert = com.taldavo.android.member.R.raw.prov_enter_eng_alert;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + alert),
                new ShadowMediaPlayer.MediaInfo(playingTime(alert), 0));
        server.start();
        app.getSharedPreferences("MyPrefsFile", 0).edit()
                .putString("online_care_base_url", server.getBaseUrl()).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE);
    }

    private int playingTime(int sound) throws IOException {
        try (InputStream in = new BufferedInputStream(app.getResources().openRawResource(sound))) {
            AudioInputStream audio = AudioSystem.getAudioInputStream(in);
            return (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    /** Launches the app as the launcher or a link would, and runs it until it waits for the user. */
    public Activity launch(Intent link) {
        Intent intent = link != null ? link : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(app.getPackageName(), "com.taldavo.android.member.activity.StartActivity"));
        start(intent, -1);
        return run();
    }

    /** Launches the app and signs in on the splash screen's form; returns the screen reached. */
    public Activity signIn(Intent link, String user, String password) {
        Activity splash = launch(link);
        if (!(splash instanceof com.taldavo.android.member.activity.SplashActivity)) {
            return splash;
        }
        ((android.widget.EditText) splash.findViewById(com.taldavo.android.member.R.id.splash_username)).setText(user);
        ((android.widget.EditText) splash.findViewById(com.taldavo.android.member.R.id.splash_password)).setText(password);
        splash.findViewById(com.taldavo.android.member.R.id.splash_sign_in).performClick();
        return run();
    }

    /** Runs the app until it waits for the user; returns the screen on top. */
    public Activity run() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                if (RestClientService.class.getName().equals(service.getComponent().getClassName())) {
                    Robolectric.buildIntentService(RestClientService.class, service).create().handleIntent();
                }
                continue;
            }
            ShadowActivity.IntentForResult started = nextStarted();
            if (started != null) {
                start(started.intent, started.requestCode);
                continue;
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                finishTop();
                continue;
            }
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    requestCodes.remove(i);
                    stack.remove(i).stop().destroy();
                }
            }
            if (trace != null && !stack.isEmpty() && top() != described) {
                described = top();
                trace.println(describe());
            }
            return stack.isEmpty() ? null : top();
        }
        throw new IllegalStateException("the app does not settle: " + describe());
    }

    /**
     * Runs the app for the given time, for its polls and timers: as long in real time (timer threads)
     * and at least as long on the main looper's clock, however slow the machine.
     */
    public Activity runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        Activity top = run();
        for (long step = 0; step < millis / 500 || System.currentTimeMillis() < end; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            top = run();
        }
        return top;
    }

    /** The member switches to another app: the top screen is paused and stopped, and the app's UI is hidden. */
    public void background() {
        stack.get(stack.size() - 1).pause().stop();
        top().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        run();
    }

    /** The member comes back to the app. */
    public Activity foreground() {
        stack.get(stack.size() - 1).restart().resume();
        return run();
    }

    /** Android takes back the top screen while the member is away and makes it anew from its saved state alone. */
    public Activity reclaimTop() {
        ActivityController<? extends Activity> old = stack.get(stack.size() - 1);
        android.os.Bundle state = new android.os.Bundle();
        old.pause().saveInstanceState(state).stop().destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.get().getClass(), old.getIntent());
        stack.set(stack.size() - 1, controller);
        controller.setup(state);
        return run();
    }

    /** The replacement service's state, for tests that check what it holds. */
    public JsonObject serverData() {
        try {
            java.lang.reflect.Field data = MemberServer.class.getDeclaredField("data");
            data.setAccessible(true);
            return (JsonObject) data.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        Activity top = run();
        for (long step = 0; !screen.isInstance(top) && (step < millis / 500 || System.currentTimeMillis() < end); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            top = run();
        }
        if (!screen.isInstance(top)) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but " + describe());
        }
        return (T) top;
    }

    public void stop() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private ShadowActivity.IntentForResult nextStarted() {
        // Robolectric records each start twice: with its request code, and as a plain intent.
        ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            return; // an outside app opened by its action (a viewer, the dialer, a browser)
        }
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return; // an outside app (a browser, the camera, a dialer): nothing to show here
        }
        if (trace != null) {
            trace.println("-> " + screen.getName());
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.get(stack.size() - 1).get().finish();
                finishTop();
            }
        }
        boolean singleTopFlag = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int mode = launchMode(screen);
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean singleTop = i == stack.size() - 1 && (singleTopFlag || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP);
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
            if (screen.isInstance(stack.get(i).get()) && (singleTop || clearTop)) {
                // cleared to, a standard screen without single-top is finished too and made anew
                boolean anew = !singleTop && !singleTopFlag && mode == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
                while (stack.size() > (anew ? i : i + 1)) {
                    top().finish();
                    finishTop();
                }
                if (!anew) {
                    stack.get(i).pause().newIntent(intent).resume();
                    return;
                }
                break;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
        if (stack.size() > 1) {
            stack.get(stack.size() - 2).stop();
        }
    }

    private int launchMode(Class<? extends Activity> screen) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).launchMode;
        } catch (Exception e) {
            return 0;
        }
    }

    private void finishTop() {
        ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
        int requestCode = requestCodes.remove(requestCodes.size() - 1);
        Activity done = finished.get();
        finished.pause();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(below.get()).receiveResult(new Intent(app, done.getClass()),
                        shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            below.restart().start().resume();
        }
        finished.stop().destroy();
    }

    /**
     * Clicks what a user sees with this text, in a showing dialog first, else on the screen on top
     * (the view itself or its nearest clickable parent), then runs the app.
     */
    public Activity click(String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View view = find(root, text);
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                if (view.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    return run();
                }
                view = (View) view.getParent();
            }
            if (view != null) {
                view.performClick();
                return run();
            }
        }
        throw new AssertionError("nothing shows \"" + text + "\": " + describe());
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialogs showing, the latest first. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(0, dialog);
            }
        }
        return showing;
    }

    /** The screen on top, its showing dialogs and their visible texts. */
    public String describe() {
        if (stack.isEmpty()) {
            return "(no screen)";
        }
        Activity top = top();
        StringBuilder text = new StringBuilder(top.getClass().getName() + ": ");
        texts(top.getWindow().getDecorView(), text);
        for (Dialog dialog : dialogs()) {
            text.append("\n  dialog: ");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
