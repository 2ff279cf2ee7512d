/*
 * Robolectric tests drive the member app's video visit end to end through an AndroidHost, which
 * supplies the application, a member server and a stepped clock, and they check the console's
 * views together with the server's record of the engagement. Most tests reach the console through
 * reachConsole and then wait for the control bar through connected, while guest tests launch an
 * invite deep link instead. The system properties videoclient.fail and videoclient.participants
 * are set before the step they should affect and are cleared in tearDown. Engagement records are
 * read and edited directly in the server's private ids map, keyed by the engagementId that
 * reachConsole captures.
 */
package com.taldavo.android.member.console;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.EndConversationActivity;
import com.taldavo.android.member.activity.engagement.VideoConsoleActivity;
import com.taldavo.android.member.activity.engagement.VisitEndedActivity;
import com.taldavo.android.member.activity.engagement.WrapUpActivity;
import com.taldavo.android.member.activity.participant.VideoConferenceEndedActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import memberserver.MemberServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video visit reached as a member reaches it: signed in, the booked visit with Dr. Lee started through
 * the visit screens and the waiting room; and the guest console reached from an invitation link.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConsoleTest {

    /**
     * Owns the application and the member server for one test, and is stopped in tearDown.
     */
    private AndroidHost host;
    private MyApplication app;
    /**
     * Only set by reachConsole, so engagement() and lastMetrics() are meaningful only after a
     * visit has been reached.
     */
    private String engagementId;

    @Before
    public void setUp() throws Exception {
        // a new process: the screens' shared session flags start afresh too (earlier tests may have set them)
        for (String flag : new String[] {"isReauthenticationRequired", "isTimeoutReached", "appInBackground"}) {
            // The field is looked up by name, so renaming it in BaseApplicationFragmentActivity
            // makes getDeclaredField throw and fails every test here.
            java.lang.reflect.Field field = BaseApplicationFragmentActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            // The null target works because these flags are static; they outlive a single test, so
            // they are reset before the host starts its first screen.
            field.setBoolean(null, false);
        }
        // The host is created only after the flags are reset, so the first activity already sees
        // them false.
        host = new AndroidHost();
        app = (MyApplication) host.app;
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so a leftover value would change the video client's
        // behaviour in the next test.
        System.clearProperty("videoclient.fail");
        System.clearProperty("videoclient.participants");
        host.stop();
    }

    @Test
    public void videoVisit() {
        VideoConsoleActivity console = visit();
        assertEquals("IN_PROGRESS", engagement().get("_state").getAsString());
        assertEquals(View.GONE, console.findViewById(R.id.engagement_message).getVisibility());
        assertEquals(View.VISIBLE, console.findViewById(R.id.engagement_control_bar).getVisibility());
        // Advances the host clock six seconds so the countdown label has refreshed before it is
        // read.
        host.runFor(6000);
        assertEquals("15 minutes left", text(R.id.engagement_time_left));

        tap(R.id.button_toggle_mic);
        tap(R.id.button_toggle_speaker);
        tap(R.id.button_toggle_camera);
        // Each toggle was tapped once, so all three are muted; the next tap on the mic turns only
        // the mic back on.
        assertTrue(app.IsMicrophoneMuted() && app.IsSpeakerMuted() && app.IsCameraMuted());
        assertEquals(R.drawable.ic_engagement_mic_muted, image(R.id.button_toggle_mic));
        assertEquals(R.drawable.ic_engagement_speakers_muted, image(R.id.button_toggle_speaker));
        assertEquals(R.drawable.ic_engagement_camera_muted, image(R.id.button_toggle_camera));
        tap(R.id.button_toggle_mic);
        assertFalse(app.IsMicrophoneMuted());
        assertEquals(R.drawable.ic_engagement_mic_default, image(R.id.button_toggle_mic));
        assertTrue(console.findViewById(R.id.button_toggle_mic).isEnabled());
        // With the two default participants the dock button stays disabled.
        assertFalse(console.findViewById(R.id.button_toggle_dock).isEnabled()); // nobody beyond the member and the provider
        System.setProperty("videoclient.participants", "3");
        // Raising the count to three takes effect only when the callback fires and host.run()
        // drains the resulting UI work.
        app.participantsChangedCallback();
        host.run();
        tap(R.id.button_toggle_dock);
        assertTrue(console.findViewById(R.id.button_toggle_dock).isEnabled());

        assertEquals(R.drawable.ic_alarm_green, image(R.id.video_alarm));
        tap(R.id.video_alarm);
        assertTrue(host.describe(), host.describe().contains("Connection Quality"));
        // Dismisses the quality dialog so it no longer sits on top for later lookups.
        host.click("OK");

        AudioManager audio = (AudioManager) console.getSystemService(android.content.Context.AUDIO_SERVICE);
        // A state of 1 means a headset is plugged in, which turns the speakerphone off; a state of
        // 0 turns it back on.
        console.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.run();
        assertFalse(audio.isSpeakerphoneOn());
        console.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.run();
        assertTrue(audio.isSpeakerphoneOn());
        // The listener the console registered with the AudioManager; a transient loss mutes camera
        // and mic, and a gain restores both.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(app.IsCameraMuted() && app.IsMicrophoneMuted());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(app.IsCameraMuted() || app.IsMicrophoneMuted());
    }

    @Test
    public void refreshByHandAndAfterANetworkDrop() {
        VideoConsoleActivity console = visit();
        // The manual refresh must still end with a visible control bar, which connected waits for.
        tap(R.id.button_refresh_video);
        connected(console);

        // A disconnected Wi-Fi broadcast makes the console reconnect by itself, counted as one
        // automatic retry next to the one manual retry.
        console.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        false, NetworkInfo.State.DISCONNECTED)));
        connected(console);
        JsonObject metrics = lastMetrics();
        assertEquals("1", metrics.get("manualRetryCount").getAsString());
        assertEquals("1", metrics.get("autoRetryCount").getAsString());
    }

    @Test
    public void endTheVisit() {
        VideoConsoleActivity console = visit();
        tap(R.id.button_end);
        host.click("End");
        // The end button is checked as disabled right after the confirmation, before the wrap-up
        // screen arrives.
        assertFalse(console.findViewById(R.id.button_end).isEnabled());
        assertEquals(WrapUpActivity.class, host.waitFor(WrapUpActivity.class, 20000).getClass());
        assertEquals("MEMBER_END", engagement().get("endReason").getAsString());
    }

    @Test
    public void cancelAVisitThatFailedToConnect() {
        // Makes the video client's login fail, so the console shows its failure message and the
        // no-charge cancel text instead of the call.
        System.setProperty("videoclient.fail", "login");
        Activity console = reachConsole();
        assertEquals("We could not connect you to the visit.", text(R.id.engagement_message_text));
        assertEquals(View.VISIBLE, console.findViewById(R.id.engagement_cancel_no_charge_text).getVisibility());
        host.click("cancel the visit");
        host.click("Yes");
        assertTrue(console.isFinishing());
        assertEquals("MEMBER_DISCONNECT_PRE_THRESHOLD", engagement().get("endReason").getAsString());
    }

    @Test
    public void buyExtraTimeThenTheEndIsNear() {
        visit();
        // Moves the connection time back 12 minutes; with the 10 bought minutes added, 11 more
        // minutes then bring the visit near its end.
        minutesPass(12);
        host.runFor(6000);
        assertTrue(host.describe(), host.describe().contains("for 10 more minutes at $25.00"));
        host.click("Yes");
        assertEquals(10, engagement().get("_extMinutes").getAsInt());
        minutesPass(11);
        host.runFor(6000);
        assertTrue(host.describe(), host.describe().contains("Your visit will end soon."));
    }

    @Test
    public void inviteAGuest() {
        visit();
        // An invalid address leaves the dialog open with an error on its field and records no
        // invite.
        invite("not an address");
        host.click("Invite");
        assertEquals("Please enter valid e-mail addresses.", String.valueOf(field().getError()));
        assertEquals(0, engagement().getAsJsonArray("_invites").size());
        field().setText("aunt@example.org");
        host.click("Invite");
        invite("uncle@example.org");
        host.click("Invite");
        assertEquals(2, engagement().getAsJsonArray("_invites").size());
        host.runFor(6000);
        tap(R.id.button_invite_guest);
        // After two invites the limit of 2 guests is reported instead of a new invite dialog.
        assertTrue(host.describe(), host.describe().contains("You can invite up to 2 guests."));
    }

    @Test
    public void joinAsAnInvitedGuest() {
        Activity console = guest();
        assertEquals(View.VISIBLE, console.findViewById(R.id.visit_control_bar).getVisibility());
        // The server stamps the invite's record with _connected once the guest has joined.
        assertNotNull(server().get("inv-guest-1").get("_connected"));
        // Two presses labelled Leave are needed before the ended screen.
        host.click("Leave");
        host.click("Leave");
        host.waitFor(VideoConferenceEndedActivity.class, 5000);
        assertTrue(host.describe(), host.describe().contains("You left the visit."));
    }

    // ---- the branches the jobs rest on

    @Test
    public void aRefreshWhoseLeaveNeverEndsResetsTheConnectionAfterThreePolls() {
        VideoConsoleActivity console = visit();
        // With leave failing, the refresh never finishes its leave; after 12 seconds no automatic
        // retry has happened yet, and connected then waits for the reset that counts one.
        System.setProperty("videoclient.fail", "leave");
        tap(R.id.button_refresh_video);
        host.runFor(12000);
        assertEquals("0", lastMetrics().get("autoRetryCount").getAsString());
        connected(console);
        assertEquals("1", lastMetrics().get("autoRetryCount").getAsString());
    }

    @Test
    public void theProviderLeavingHidesTheControlsUntilTheyReturn() {
        VideoConsoleActivity console = visit();
        // One participant means the provider is gone: the controls hide, refresh is disabled and a
        // failure reason is logged.
        System.setProperty("videoclient.participants", "1");
        app.participantsChangedCallback();
        host.run();
        assertEquals(View.INVISIBLE, console.findViewById(R.id.engagement_control_bar).getVisibility());
        assertFalse(console.findViewById(R.id.button_refresh_video).isEnabled());
        assertEquals("provider disconnected", lastMetrics().get("videoFailureReason").getAsString());
        System.setProperty("videoclient.participants", "2");
        app.participantsChangedCallback();
        host.run();
        assertEquals(View.VISIBLE, console.findViewById(R.id.engagement_control_bar).getVisibility());
    }

    @Test
    public void theGuestSeesTheVisitOnlyWhileTheMemberAndTheProviderAreIn() {
        Activity console = guest();
        // For a guest, two participants means the member or the provider is missing.
        System.setProperty("videoclient.participants", "2");
        app.participantsChangedCallback();
        host.run();
        assertEquals(View.INVISIBLE, console.findViewById(R.id.visit_control_bar).getVisibility());
        assertEquals("Waiting for the others to reconnect…", text(R.id.visit_message_text));
        // Clearing the property returns the client to its default count, under which
        // joinAsAnInvitedGuest sees the controls.
        System.clearProperty("videoclient.participants");
        app.participantsChangedCallback();
        host.run();
        assertEquals(View.VISIBLE, console.findViewById(R.id.visit_control_bar).getVisibility());
    }

    @Test
    public void theProviderDroppingOutLeadsToTheVisitEndedScreen() {
        visit();
        // Editing the server record directly stands for the provider dropping out; the console has
        // to notice within ten seconds.
        engagement().addProperty("_state", "FINISHED");
        engagement().addProperty("endReason", "PROVIDER_DISCONNECT");
        host.waitFor(VisitEndedActivity.class, 10000);
    }

    @Test
    public void theProviderEndingTheVisitLeadsToTheEndScreen() {
        visit();
        // Sixteen minutes passes the 15 minutes the console reports at the start of a visit.
        minutesPass(16);
        // waitFor is asked for WrapUpActivity, but the screen actually reached must be
        // EndConversationActivity.
        assertEquals(EndConversationActivity.class, host.waitFor(WrapUpActivity.class, 20000).getClass());
        assertEquals("PROVIDER_END", engagement().get("endReason").getAsString());
    }

    // ---- helpers

    /** Signs in and starts the booked visit with Dr. Lee, through the visit screens and the waiting room. */
    private Activity reachConsole() {
        host.signIn(null, "member", "password1");
        host.click("Start visit");
        host.click("Connect now");
        host.click("Continue");
        host.top().findViewById(R.id.your_visit_disclaimer_checkbox).performClick();
        // the health steps and the payment screen
        for (int step = 0; step < 8 && host.top().getClass().getSimpleName().matches("StartVisitActivity|PaymentInfoActivity"); step++) {
            host.click("Continue");
        }
        Activity console = host.waitFor(VideoConsoleActivity.class, 10000);
        // The encrypted id in the console's intent is the key of the engagement in the server's
        // ids map.
        engagementId = ((EngagementInfo) console.getIntent().getParcelableExtra("engagementInfo")).getEngagementId().getEncryptedId();
        return console;
    }

    private Activity guest() {
        // The inviteId in the link is also the key that joinAsAnInvitedGuest reads from the
        // server.
        Activity console = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("taldavomember://videoInvite?inviteId=inv-guest-1")));
        assertTrue(host.describe(), console instanceof com.taldavo.android.member.activity.participant.VideoConsoleActivity);
        return console;
    }

    private VideoConsoleActivity visit() {
        return connected((VideoConsoleActivity) reachConsole());
    }

    private VideoConsoleActivity connected(VideoConsoleActivity console) {
        // The deadline is wall-clock time while the host runs in 500 ms steps; if it passes, the
        // assertion reports host.describe() as its message.
        long end = System.currentTimeMillis() + 20000;
        while (console.findViewById(R.id.engagement_control_bar).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            host.runFor(500);
        }
        assertEquals(host.describe(), View.VISIBLE, console.findViewById(R.id.engagement_control_bar).getVisibility());
        return console;
    }

    private void tap(int id) {
        // Acts on the topmost activity, not necessarily the console, then drains the pending work
        // so its effects can be asserted.
        host.top().findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Compares drawables by the resource id Robolectric recorded when each one was created.
        return shadowOf(((ImageView) host.top().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void invite(String email) {
        tap(R.id.button_invite_guest);
        field().setText(email);
    }

    private EditText field() {
        // Takes the first open dialog, which must be the invite dialog.
        Dialog dialog = host.dialogs().get(0);
        return find((ViewGroup) dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first EditText it finds, or null when there is none.
     */
    private static EditText find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, JsonObject> server() {
        try {
            java.lang.reflect.Field ids = MemberServer.class.getDeclaredField("ids");
            ids.setAccessible(true);
            // Reads the server's private map by reflection; the cast is unchecked, so a different
            // value type fails only when an entry is used.
            return (Map<String, JsonObject>) ids.get(host.server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject engagement() {
        return server().get(engagementId);
    }

    private JsonObject lastMetrics() {
        host.run();
        com.google.gson.JsonArray metrics = engagement().getAsJsonArray("_metrics");
        // Takes the newest metrics entry; an empty _metrics array makes get(-1) throw.
        return metrics.get(metrics.size() - 1).getAsJsonObject();
    }

    /** Time passes in the visit: the server counts the visit's minutes from when the member connected. */
    private void minutesPass(int minutes) {
        JsonObject e = engagement();
        // For 12 minutes the connection time moves 720,000 ms earlier; the long literal keeps the
        // product from overflowing int, and the record must already hold _connected.
        e.addProperty("_connected", e.get("_connected").getAsLong() - minutes * 60_000L);
    }
}
