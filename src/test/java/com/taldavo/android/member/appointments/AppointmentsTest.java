package com.taldavo.android.member.appointments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.appointments.CheckDeviceForVisitActivity;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentReadinessActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentDetailActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentReadinessResultsActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.appointments.TechCheckPermissionsActivity;
import com.taldavo.android.member.activity.appointments.VisitNotOnThisDeviceActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.host.AndroidHost;
import com.taldavo.android.member.tracking.BaseEventTracker;
import com.taldavo.android.member.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hand-off after sign-in, state of residence, session guard and tracking, and the appointment
 * jobs (readiness wizard, text reminders, my appointments, start, cancel, open from a link or a
 * reminder), from sign-in against the replacement server. Seed: "member" has an appointment that
 * can begin now (eng-appt-soon) and one in two days for Sam (eng-appt-later); "riley" has one
 * tomorrow and has not done the tech check; "solo" has none.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    private static final String LATER = "taldavomember://appointment?engagementId=eng-appt-later";

    private AndroidHost host;
    private Application app;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        app = host.app;
    }

    @After
    public void stop() {
        host.stop();
    }

    // ---- The hand-off, state of residence, session guard, tracking

    /** The service gets the device's push token; it says Riley is not ready for tomorrow's appointment; "remind me later" goes home. */
    @Test
    public void theHandOffStartsTheReadinessFlowForTheNextAppointment() {
        assertTrue(host.describe(), signIn(null, "riley") instanceof CheckForAppointmentReadinessActivity);
        assertTrue(host.serverData().toString().contains("\"_pushToken\":\"" + MemberAppData.getInstance().getGcmRegistrationId() + "\""));
        assertShows("with Dr. Ben Ortiz, Internal Medicine");

        assertTrue(host.describe(), click(R.string.appt_ready_remind_later) instanceof ShowPracticeProvidersActivity);
    }

    /** Routing: the inbox link skips readiness, an unknown appointment goes home, her own opens the flow. */
    @Test
    public void readinessRoutingFollowsTheLinkAndTheServer() {
        assertTrue(host.describe(), signIn("taldavomember://inbox", "riley") instanceof InboxActivity);
        assertTrue(host.describe(), signIn("taldavomember://appointment?engagementId=eng-none", "riley")
                instanceof ShowPracticeProvidersActivity);
        assertTrue(host.describe(), signIn("taldavomember://appointment?engagementId=eng-appt-riley", "riley")
                instanceof CheckForAppointmentReadinessActivity);
    }

    /**
     * The device was last found in New York while the member lives in Massachusetts. No keeps
     * it; Yes, even after the screen turned, moves it, on the server too, so the next sign-in does
     * not ask again. (Robolectric's geocoder answers per instance, out of a test's reach, so the
     * address stays in MemberAppData as an earlier fetch left it.)
     */
    @Test
    public void aDeviceInAnotherStateAsksToMoveTheLegalResidence() {
        Address newYork = new Address(Locale.US);
        newYork.setAdminArea("New York");
        newYork.setCountryCode("US");
        MemberAppData.getInstance().setGeoLocationAddress(newYork);
        String question = app.getString(R.string.current_location_changed, "New York");

        signIn(null, "member");
        assertShows(question);
        assertTrue(click(R.string.misc_no) instanceof ShowAppointmentDetailActivity);
        assertEquals("MA", member().getState().getCode());

        signIn(null, "member");
        host.top().recreate(); // the phone turns while the question shows
        host.run();
        click(R.string.misc_yes);
        assertEquals("NY", member().getState().getCode());

        assertTrue(signIn(null, "member") instanceof ShowAppointmentDetailActivity);
        assertFalse(host.describe(), host.describe().contains(question));
    }

    /** Under two minutes with the screen off keeps the session; over two minutes asks to sign in again. */
    @Test
    public void afterMoreThanTwoMinutesInTheBackgroundTheNextScreenAsksToSignInAgain() throws Exception {
        signIn(null, "member");
        screenOffFor(110_000);
        host.top().onBackPressed();
        assertTrue(host.describe(), host.run() instanceof ShowAppointmentsActivity);

        screenOffFor(130_000);
        assertTrue(host.describe(), tap("Carla Nguyen") instanceof SplashActivity);
        assertNull(MemberAppData.getInstance().getAccountKey());
    }

    /** A screen started before the app's start finishes; "kill" closes every screen; 101 not OK signs in again. */
    @Test
    public void strangersFinishKillClosesEveryScreenAndAFailedReauthenticationSignsInAgain() {
        assertTrue(Robolectric.buildActivity(ShowAppointmentsActivity.class).setup().get().isFinishing());

        signIn(null, "member");
        host.top().onBackPressed();
        host.run();
        app.sendBroadcast(new Intent("kill"));
        assertNull(host.run());

        Activity home = signIn(null, "member");
        shadowOf(home).callOnActivityResult(101, Activity.RESULT_CANCELED, null);
        assertTrue(host.describe(), host.run() instanceof SplashActivity);
    }

    /**
     * The build's six trackers have no SDK keys and stay off, so a seventh that records is
     * added to the app's collection: sign-in, screens and booking an appointment reach it.
     */
    @Test
    public void signInScreensAndAppointmentEventsReachTheTrackers() {
        final List<String> events = new ArrayList<>();
        MemberAppData.getInstance().getEventTrackerCollection().addEventTracker(new BaseEventTracker() {
            @Override
            public void initializeTracking(Application application) {
            }

            @Override
            public void destroyTracking() {
            }

            @Override
            public void setUserId(Identity identity) {
                events.add("user " + identity.getEncryptedId());
            }

            @Override
            public void trackSucessfulLogin() {
                events.add("login");
            }

            @Override
            public void trackScreen(Fragment screen) {
                events.add(screen.getClass().getSimpleName());
            }

            @Override
            public void trackAppointmentScheduled(Dependent dependent) {
                events.add("scheduled for " + (dependent == null ? "me" : dependent.getFirstName()));
            }
        });
        signIn(null, "solo");
        assertEquals("[user mem-2, login]", events.subList(0, 2).toString());

        host.click("Scheduling");
        tap("Anna Lee");
        findTimeSlot().performClick();
        host.run();
        click(R.string.appointment_button_text);
        assertTrue(events.toString(), events.contains("scheduled for me"));
        assertEquals("AppointmentConfirmedFragment", events.get(events.size() - 1));
    }

    // ---- Readiness wizard and text reminders

    /** Summary, no text reminders, this device, tech check passes; OK shows the appointment; the server keeps it. */
    @Test
    public void theReadinessWizardWalksToItsResultAndTheServerKeepsIt() {
        signIn(null, "riley");
        click(R.string.misc_continue);
        assertTrue(click(R.string.appt_ready_no_thanks) instanceof CheckDeviceForVisitActivity);
        assertFalse(member().isAppointmentReminderTextsEnabled());
        assertTrue(click(R.string.misc_yes) instanceof ShowAppointmentReadinessResultsActivity);
        assertShows(app.getString(R.string.appt_ready_tech_check_result_ready));

        assertTrue(host.describe(), click(R.string.misc_done) instanceof ShowAppointmentDetailActivity);
        assertShows("with Dr. Ben Ortiz");

        assertTrue(host.describe(), signIn(null, "riley") instanceof ShowPracticeProvidersActivity);
    }

    /** Tech check: denied asks to retry, denied for good offers the settings; not now gives "not ready". */
    @Test
    public void aDeniedTechCheckRetriesThenEndsNotReady() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(null, "riley");
        click(R.string.misc_continue);
        click(R.string.appt_ready_no_thanks);
        assertTrue(host.describe(), click(R.string.misc_yes) instanceof TechCheckPermissionsActivity);

        systemDenies(R.string.misc_continue, true);
        assertShows(app.getString(R.string.appt_ready_tech_check_permissions_2, "camera", "microphone") + " "
                + app.getString(R.string.appt_ready_tech_permissions_retry_text));
        systemDenies(R.string.misc_retry, false);
        assertShows(app.getString(R.string.appt_ready_tech_permissions_settings_text));

        assertTrue(click(R.string.misc_not_now) instanceof ShowAppointmentReadinessResultsActivity);
        assertShows(app.getString(R.string.appt_ready_tech_check_result_not_ready));
        assertTrue(host.describe(), click(R.string.misc_ok) instanceof ShowAppointmentDetailActivity);
    }

    /** In the wizard: a short number is refused with its message, a valid one signs up (the server keeps it); not on this device. */
    @Test
    public void textRemindersRefuseAnInvalidNumberAndSignUpAValidOne() {
        signIn(null, "riley");
        Activity reminders = click(R.string.misc_continue);
        EditText phone = (EditText) reminders.findViewById(R.id.phone_number_text);
        phone.setText("555");
        click(R.string.misc_continue);
        assertEquals(Utils.formatMessage(app, app.getString(R.string.get_started_phoneNumber_text), 10),
                String.valueOf(phone.getError()));

        phone.setText("6175550177");
        assertTrue(click(R.string.misc_continue) instanceof CheckDeviceForVisitActivity);

        click(R.string.misc_no);
        assertTrue(host.top() instanceof VisitNotOnThisDeviceActivity);
        assertTrue(host.describe(), click(R.string.misc_ok) instanceof ShowAppointmentDetailActivity);

        signIn(null, "riley");
        assertEquals("6175550177", member().getPhoneNumber());
        assertTrue(member().isAppointmentReminderTextsEnabled());
    }

    /** In My Preferences: with no number on file the server refuses text reminders; the switch goes back. */
    @Test
    public void myPreferencesRefuseTextRemindersWithoutANumber() {
        signIn(null, "riley");
        click(R.string.appt_ready_remind_later);
        menu("Settings");
        tap("My preferences");
        Switch reminders = (Switch) host.top().findViewById(R.id.appoitment_reminder_toggle);
        assertFalse(reminders.isChecked());

        reminders.performClick();
        host.run();
        assertShows(app.getString(R.string.appt_ready_member_update_error));
        assertFalse(reminders.isChecked());
        assertFalse(member().isAppointmentReminderTextsEnabled());
    }

    // ---- My appointments, start, cancel, link and reminder

    /**
     * A linked appointment in the member's time zone; polling brings its cancellation made on
     * another device and the reminder of the one due now; the list then offers only that one.
     */
    @Test
    public void myAppointmentsAndTheirDetailsAreKeptCurrentByPolling() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            Activity details = signIn(LATER, "member");
            assertShows(app.getString(R.string.appointment_details_header_early_text));
            assertShows("with Dr. Carla Nguyen");
            assertShows("for Sam T Morgan");
            assertShows(inHonolulu(details, R.string.appointment_details_startTime));
            assertEquals(View.VISIBLE, details.findViewById(R.id.appointment_details_btnCancelAppointment).getVisibility());

            cancelElsewhere("eng-appt-later");
            waitForText(app.getString(R.string.appointment_reminder_button_startAppointment));
            click(R.string.misc_dismiss);
            assertShows(app.getString(R.string.appointment_details_header_cancelled));
            assertEquals(View.GONE, details.findViewById(R.id.appointment_details_btnCancelAppointment).getVisibility());
            host.top().onBackPressed();
            assertTrue(host.run() instanceof ShowAppointmentsActivity);
            assertFalse(host.describe().contains("Carla Nguyen"));
            Activity soon = tap("Anna Lee");
            assertShows(inHonolulu(soon, R.string.appointment_details_startTime));
            assertShows(app.getString(R.string.appointment_details_header_begin_text));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    /** Decision tree: the header and the controls each status gives. */
    @Test
    public void theDetailsShowWhatEachStatusAllows() {
        signIn(null, "solo");
        assertDetails("CANCELLED", "EARLY", "mobile", false, R.string.appointment_details_header_cancelled, "");
        assertDetails("COMPLETE", "ON_TIME", "mobile", false, R.string.appointment_details_header_complete_text, "");
        assertDetails("IN_PROGRESS", "ON_TIME", "mobile", false, R.string.appointment_details_header_in_progress_text, "");
        assertDetails("EXPIRED", "ON_TIME", "mobile", false, R.string.appointment_details_header_late_text, "");
        assertDetails("SCHEDULED", "LATE", "mobile", false, R.string.appointment_details_header_late_text, "");
        assertDetails("SCHEDULED", "ON_TIME", "phone", false, R.string.appointment_details_header_mobile_not_supported, "");
        assertDetails("SCHEDULED", "NO_PROVIDER", null, false, R.string.appointment_details_header_no_providers, "");
        assertDetails("SCHEDULED", "EARLY", "mobile", true, R.string.appointment_details_header_early_text, "cancel");
        assertDetails("SCHEDULED", "EARLY", "mobile", false, R.string.appointment_details_header_early_text, "cancel text");
        assertDetails("SCHEDULED", "ON_TIME", "mobile", true, R.string.appointment_details_header_begin_text, "start");
        assertDetails("OTHER", "ON_TIME", "mobile", false, 0, "");
    }

    /** Off Wi-Fi the configuration allows a limited video after a warning; the visit screen gets the provider. */
    @Test
    public void anOnTimeAppointmentStartsItsVisitAfterTheWifiWarning() {
        signIn(null, "member");
        click(R.string.appointment_details_btnStartVisit);
        assertShows(app.getString(R.string.provider_details_forceWifiVidyoConnectivity_description));
        assertTrue(host.describe(), click(R.string.provider_details_wifi_connect) instanceof StartVisitActivity);
        assertShows("Anna Lee");
    }

    /** Wi-Fi rule: refused off Wi-Fi when the configuration wants it; on Wi-Fi the visit starts at once. */
    @Test
    public void withoutLimitedVideoOnlyWifiStartsTheVisit() {
        signIn(null, "member");
        JsonObject config = new Gson().toJsonTree(MemberAppData.getInstance().getInstallationConfiguration()).getAsJsonObject();
        config.addProperty("allowLimitedBandwidthVideo", false);
        MemberAppData.getInstance().setInstallationConfiguration(new Gson().fromJson(config, InstallationConfiguration.class));

        click(R.string.appointment_details_btnStartVisit);
        assertShows(app.getString(R.string.provider_details_wifi_required));
        assertTrue(click(R.string.misc_ok) instanceof ShowAppointmentDetailActivity);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        assertTrue(host.describe(), click(R.string.appointment_details_btnStartVisit) instanceof StartVisitActivity);
    }

    /** The early appointment is cancelled after a confirmation, and the list no longer offers it. */
    @Test
    public void anEarlyAppointmentIsCancelledAndLeavesTheList() {
        signIn(LATER, "member");
        click(R.string.appointment_details_btnCancelAppointment);
        assertShows(app.getString(R.string.appointment_details_cancelAppointment_text));
        assertTrue(host.describe(), click(R.string.misc_yes) instanceof ShowAppointmentsActivity);
        assertShows("Anna Lee");
        assertFalse(host.describe(), host.describe().contains("Carla Nguyen"));
    }

    /** Error path: a cancel that does not reach the service shows its error and stays. */
    @Test
    public void aFailedCancelShowsItsError() {
        signIn(LATER, "member");
        app.getSharedPreferences("MyPrefsFile", 0).edit().putString("online_care_base_url", "http://127.0.0.1:1").commit();
        click(R.string.appointment_details_btnCancelAppointment);
        assertTrue(click(R.string.misc_yes) instanceof ShowAppointmentDetailActivity);
        assertShows(app.getString(R.string.appointment_details_cancelAppointment_error_text));
    }

    /**
     * A link opens its appointment with a greeting. Opened from the inbox link, the app shows
     * the reminder of the appointment due now on the practices screen (after a share request);
     * its "start" opens it.
     */
    @Test
    public void aLinkOpensItsAppointmentAndAReminderStartsTheOneDueNow() throws Exception {
        signIn(LATER, "member");
        assertShows(app.getString(R.string.appointment_details_header_greeting, "Alex"));
        assertShows("with Dr. Carla Nguyen");
        host.stop();

        host = new AndroidHost();
        signIn("taldavomember://inbox", "member");
        menu(app.getString(R.string.menu_practice_display));
        click(R.string.share_dependents_deny);
        waitForText(app.getString(R.string.appointment_reminder_button_startAppointment));
        assertTrue(click(R.string.appointment_reminder_button_startAppointment) instanceof ShowAppointmentDetailActivity);
        assertShows("with Dr. Anna Lee");
        assertShows(app.getString(R.string.appointment_details_header_begin_text));
    }

    // ---- helpers

    private Activity signIn(String link, String user) {
        return host.signIn(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)), user, "password1");
    }

    private Activity click(int text) {
        return host.click(app.getString(text));
    }

    private void assertShows(String text) {
        assertTrue("no \"" + text + "\" in " + host.describe(), host.describe().contains(text));
    }

    private static Member member() {
        return MemberAppData.getInstance().getMemberInfo();
    }

    /** Runs the app with its timers until the text shows, for up to ten seconds. */
    private void waitForText(String text) {
        for (int i = 0; i < 20 && !host.describe().contains(text); i++) {
            host.runFor(500);
        }
        assertShows(text);
    }

    /** The screen goes off and the given time passes before the member comes back. */
    private void screenOffFor(long millis) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        Field since = BaseApplicationFragmentActivity.class.getDeclaredField("timestamp");
        since.setAccessible(true);
        since.setLong(null, since.getLong(null) - millis);
    }

    /**
     * Presses what asks for the permissions and answers as the system's permission screen does:
     * each one denied, askable again or not.
     */
    private void systemDenies(int button, boolean askAgain) {
        Activity check = host.top();
        View pressed = null;
        for (Dialog dialog : host.dialogs()) {
            pressed = pressed != null ? pressed : find(dialog.getWindow().getDecorView(), app.getString(button));
        }
        (pressed != null ? pressed : find(check.getWindow().getDecorView(), app.getString(button))).performClick();
        Intent request = shadowOf(check).getNextStartedActivityForResult().intent;
        shadowOf(app).getNextStartedActivity();
        String[] asked = shadowOf(check).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[i], askAgain);
            denied[i] = PackageManager.PERMISSION_DENIED;
        }
        shadowOf(check).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        host.run();
    }

    /** The member cancels an appointment on another device, through the service. */
    private void cancelElsewhere(String engagementId) throws Exception {
        MemberAppData data = MemberAppData.getInstance();
        Request cancel = new Request.Builder().url(host.server.getBaseUrl() + "/restws/api/appointment/" + engagementId + "/cancel")
                .header("Authorization", Credentials.basic(data.getAccountKey(), data.getDeviceToken()))
                .post(RequestBody.create(null, new byte[0])).build();
        assertEquals(204, new OkHttpClient().newCall(cancel).execute().code());
    }

    /** The start of the appointment on this details screen, as the device in Honolulu shows it. */
    private String inHonolulu(Activity details, int format) {
        Appointment shown = details.getIntent().getParcelableExtra("appointment");
        return Utils.formatMessageTimeZone(app, TimeZone.getTimeZone("Pacific/Honolulu"), app.getString(format),
                new Date(shown.getScheduledStartTimestamp()));
    }

    /** Opens the details of an appointment in this state and checks its header and what it offers. */
    private void assertDetails(String disposition, String checkIn, String provider, boolean cancelLink, int header, String offers) {
        String json = "{'mobileDisposition':'" + disposition + "','checkInStatus':'" + checkIn + "','startMargin':'15',"
                + "'showAppointmentCancelLink':" + cancelLink + ",'scheduledStartTimestamp':" + System.currentTimeMillis()
                + ",'practiceName':'Harbor Urgent Care','practicePhoneNumber':'8005550100','specialty':{'title':'Pediatrics'},"
                + "'engagementId':{'encryptedId':'eng-none','persistentId':'1'}"
                + (provider == null ? "" : ",'provider':{'firstName':'Carla','lastName':'Nguyen','specialty':{'title':'Pediatrics'},"
                + "'supportsMobile':" + "mobile".equals(provider) + "}") + "}";
        Appointment appointment = new Gson().fromJson(json.replace('\'', '"'), Appointment.class);
        host.top().startActivity(ShowAppointmentDetailActivity.makeIntent(host.top(), appointment, false));
        Activity details = host.run();
        String state = disposition + " " + checkIn + " " + provider;
        TextView headerText = (TextView) details.findViewById(R.id.appointment_details_header_text);
        assertEquals(state, header == 0 ? "" : app.getString(header), headerText.isShown() ? headerText.getText().toString() : "");
        String shown = details.findViewById(R.id.appointment_details_btnStartVisit).isShown() ? "start"
                : details.findViewById(R.id.appointment_details_btnCancelAppointment).isShown() ? "cancel"
                : details.findViewById(R.id.appointment_details_cancelAppointment_text).isShown() ? "cancel text" : "";
        assertEquals(state, offers, shown);
    }

    /** The first time slot of the provider's schedule. */
    private View findTimeSlot() {
        android.widget.GridView slots = (android.widget.GridView) find(host.top().getWindow().getDecorView(), android.widget.GridView.class);
        return slots.getChildAt(0);
    }

    /** Opens the main menu with its toggle and picks an entry; Robolectric draws frames only when asked. */
    private void menu(String entry) {
        Activity top = host.top();
        shadowOf(top).clickMenuItem(android.R.id.home);
        View decor = top.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        tap(entry);
    }

    private Activity tap(String text) {
        return tap(find(host.top().getWindow().getDecorView(), text));
    }

    /** Taps a view as a user does: a list row through its list, anything else by a click. */
    private Activity tap(View view) {
        while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView) && !view.isClickable()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        return host.run();
    }

    /** The first shown view that is of this class or a TextView containing this text. */
    private static View find(View view, Object what) {
        if (!view.isShown()) {
            return null;
        }
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && ((TextView) view).getText().toString().contains((String) what)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
