/*
 * Walks a member through visits in the app under Robolectric, with AndroidHost acting as the
 * device and a local member server holding the data. Each test signs in and moves from screen to
 * screen by tapping and typing what a user sees. It then reads the server's live JSON to check
 * what the visit stored, such as topics, answers, card, state or end reason. The tap helper looks
 * in showing dialogs before the top screen and runs the app until it settles after each tap, so
 * the tests read as plain steps. A new host is built before each test and stopped after it, so no
 * screen or server carries over.
 */
package com.taldavo.android.member.engagement;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ReviewInsuranceActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.engagement.VideoConsoleActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visit as a member goes through it, from "Talk now" or "Start visit" to the waiting room. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /**
     * Built anew for each test; it holds the screen stack and the member server that the helpers
     * below read.
     */
    AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // A new host resets the app's static data and starts its own server instance, so tests do
        // not share server state.
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // One test sets a French default locale to change which providers match; the locale is set
        // back to US here, not to whatever it was before the test.
        Locale.setDefault(Locale.US);
        // Finishes every screen still on the stack and stops the server.
        host.stop();
    }

    @Test
    public void startVisitWithProvider() throws Exception {
        // The screen reached after sign-in is used as is, without going through home().
        host.signIn(null, "solo", "password1");
        talkNow("Anna Lee");
        // An empty phone number must be refused with an error on the field, and this is checked
        // before the valid number is typed.
        type(R.id.get_started_phone, "");
        tap("Continue");
        assertEquals("Enter a 10-digit phone number",
                String.valueOf(((TextView) host.top().findViewById(R.id.get_started_phone)).getError()));
        type(R.id.get_started_phone, "(617) 555-0188");
        type(R.id.get_started_guest_emails, "pat@example.com");
        tap("Continue");
        tap("Cold, cough or flu");
        type(0, "No");
        host.top().findViewById(R.id.your_visit_disclaimer_checkbox).performClick();
        tap("Continue");
        tap("Asthma");
        tap("Continue");
        // The search text is only the start of a name; the full entry is picked from the results.
        type(R.id.medications_search_text, "amox");
        tap("Add");
        tap("Amoxicillin 500 mg");
        tap("Continue");
        type(R.id.vitals_weight, "150");
        tap("Continue");
        type(R.id.review_insurance_subscriber_id, "SUB-77");
        tap("Continue");

        // Both the member record and the newest visit with this provider are read from the
        // server's data after the last Continue.
        JsonObject solo = member("solo"), e = visitWith("prv-lee");
        assertTrue(e.has("_started"));
        assertEquals("[\"top-cold\"]", e.get("_topics").toString());
        // The typed answer comes first, and the second entry is an empty string.
        assertEquals("[\"No\",\"\"]", e.get("_triageAnswers").toString());
        assertEquals("(617) 555-0188", e.get("callback").getAsString());
        assertEquals("[\"pat@example.com\"]", e.get("inviteEmails").toString());
        JsonObject health = solo.getAsJsonObject("_health");
        // The condition is stored as an object that is marked current.
        assertTrue(health.get("conditions").toString().contains("{\"name\":\"Asthma\",\"current\":true}"));
        assertTrue(health.get("medications").toString().contains("Amoxicillin 500 mg"));
        assertEquals(150, health.getAsJsonObject("vitals").get("weight").getAsDouble(), 0);
        assertEquals("SUB-77", solo.getAsJsonObject("subscription").get("subscriberId").getAsString());
    }

    /** Android takes back the intake while the member is away and the network is down on their return: the answers still go on. */
    @Test
    public void intakeGoesOnAfterTheScreenIsTakenBack() throws Exception {
        host.signIn(null, "member", "password1");
        tap("Start visit");
        tap("Connect now");
        tap("Continue");
        // The server goes down before the screen is rebuilt, so the next step can only come from
        // what the activity saved in its state.
        host.server.stop();
        // Saves the top screen's state, destroys the screen and builds it anew from that state
        // alone.
        host.reclaimTop();
        host.top().findViewById(R.id.your_visit_disclaimer_checkbox).performClick();
        tap("Continue");
        // The screen description is the failure message, so a failing run shows where the app
        // stopped.
        assertTrue(host.describe(), texts().contains("[Medical History]"));
    }

    @Test
    public void startBookedAppointmentVisit() throws Exception {
        host.signIn(null, "member", "password1");
        // Counted before the visit so the check below can show that the booked appointment is
        // started in place, with no new engagement added.
        int engagements = host.serverData().getAsJsonArray("engagements").size();
        tap("Start visit");
        tap("Connect now");
        intake();
        // With the answers on file, the intake ends on the payment screen.
        assertTrue(host.top() instanceof PaymentInfoActivity);
        tap("Continue");

        assertEquals(engagements, host.serverData().getAsJsonArray("engagements").size());
        assertTrue(engagement("eng-appt-soon").has("_started"));
    }

    @Test
    public void choosePharmacyAndShippingAddress() throws Exception {
        home();
        talkNow("Ben Ortiz");
        tap("Continue");
        tap("Harbor Pharmacy");
        tap("Search");
        tap("Beacon Hill Drugs");
        // A search result row shows the name, the street and the city line as three separate
        // texts.
        assertTrue(texts().contains("[Beacon Hill Drugs] [31 Charles Street] [Boston, MA 02114]"));
        tap("Beacon Hill Drugs");
        tap("Search");
        tap("MailRx Direct");
        // Opens the form for another address; run() lets the screen show it before the fields are
        // typed.
        host.top().findViewById(R.id.shipping_address_another_section).performClick();
        host.run();
        type(R.id.shipping_address1, "9 Elm Street");
        type(R.id.shipping_address2, "");
        type(R.id.shipping_city, "Salem");
        // A four-digit ZIP is refused with an error on the field; the five-digit one typed next
        // passes.
        type(R.id.shipping_zip, "0197");
        tap("Continue");
        assertEquals("Enter a 5-digit ZIP code", String.valueOf(((TextView) host.top().findViewById(R.id.shipping_zip)).getError()));
        type(R.id.shipping_zip, "01970");
        tap("Continue");
        assertTrue(texts().contains("[MailRx Direct] [500 Commerce Way] [Columbus, OH 43215]"));
        // The chosen address shows as one text with a line break, the street above the city, state
        // and ZIP.
        assertTrue(texts().contains("[9 Elm Street\nSalem, MA 01970]"));
    }

    @Test
    public void attachPhotos() throws Exception {
        home();
        talkNow("Ben Ortiz");
        tap("Continue");
        tap("Attach a photo");
        // Attaching asks for permissions first; allowPermissions answers that request as granted.
        allowPermissions();
        host.server.stop(); // the network drops while the photo is sent
        takePhoto();
        assertTrue(texts().contains("The photo could not be sent. Check your connection."));
        // After the restart, the app's server setting is written again, the same way the host's
        // constructor points the app at the server.
        host.server.start();
        host.app.getSharedPreferences("MyPrefsFile", 0).edit()
                .putString("online_care_base_url", host.server.getBaseUrl()).commit();
        tap("Retry");
        // Exactly one document is stored, typed as JPEG through the jpg mapping that takePhoto
        // registers.
        JsonArray documents = member("member").getAsJsonArray("_documents");
        assertEquals(1, documents.size());
        assertEquals("image/jpeg", documents.get(0).getAsJsonObject().get("mimeType").getAsString());

        // Taps the attachment by the start of its name.
        tap("photo_");
        tap("Delete");
        // documents is the array taken from the live server data before Delete, not a new read.
        assertEquals(0, documents.size());
        assertTrue(texts().contains("[Attach a photo]"));
        assertFalse(texts().contains("photo_"));
    }

    @Test
    public void readPrivacyNotice() throws Exception {
        home();
        talkNow("Ben Ortiz");
        tap("Continue");
        tap("View the notice");
        // The notice opens in a dialog, and its WebView is looked up in the latest showing dialog.
        WebView notice = (WebView) host.dialogs().get(0).findViewById(R.id.disclaimer_content);
        assertTrue(texts().contains("[Notice of Privacy Practices]"));
        // The notice is loaded as data rather than from a URL, so its content is read from the
        // last loadData call.
        assertTrue(shadowOf(notice).getLastLoadData().data.contains("keeps your health information private"));
        host.dialogs().get(0).dismiss();
        host.run();

        // Searched from the top screen's window among shown views, with the question text as a
        // prefix.
        TextView question = (TextView) find(host.top().getWindow().getDecorView(), "Do you think this is an emergency?", true);
        Spanned text = (Spanned) question.getText();
        // The first clickable span in the question is clicked directly, since performClick on the
        // TextView does not dispatch to spans.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(question);
        host.run();
        assertEquals("https://www.example.com/emergency-care.html",
                shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void reviewInsuranceAfterEligibilityProblem() throws Exception {
        home();
        talkNow("Ben Ortiz");
        // The visit is for a dependent whose coverage cannot be confirmed, which brings up the
        // message below.
        tap("Sam T Morgan");
        intake();
        assertTrue(texts().contains("The dependent's insurance information could not be confirmed."));
        tap("Confirm Info");
        assertTrue(host.top() instanceof ReviewInsuranceActivity);
        assertTrue(texts().contains("[Blue Harbor Health]"));
        type(R.id.review_insurance_subscriber_id, "BHH-204-5539");
        tap("Continue");
        // The first dependent in the member's record holds the updated subscriber ID.
        JsonObject sam = member("member").getAsJsonArray("_dependents").get(0).getAsJsonObject();
        assertEquals("BHH-204-5539", sam.getAsJsonObject("subscription").get("subscriberId").getAsString());
        // Waits up to five seconds for the payment screen, moving the looper clock forward in
        // half-second steps.
        host.waitFor(PaymentInfoActivity.class, 5000);
        // Confirmed coverage gives the $10.00 cost, not the full $49.00 seen when the problem is
        // skipped; texts() is the failure message.
        assertTrue(texts(), texts().contains("$10.00") && !texts().contains("$49.00"));
        tap("Continue");
        assertTrue(visitWith("prv-ortiz").has("_started"));
    }

    @Test
    public void costAndPayment() throws Exception {
        home();
        talkNow("Ben Ortiz");
        intake();
        assertTrue(texts().contains("$10.00"));
        // An unknown coupon brings up a dialog, and the cost stays at $10.00.
        type(R.id.couponTextField, "BOGUS");
        tap("Apply");
        tap("OK");
        assertTrue(texts().contains("$10.00"));

        tap("Use a different credit card");
        type(R.id.nameOnCreditCard, "Alex Morgan");
        type(R.id.creditCardNumber, "5555555555554444");
        type(R.id.ccAddress1, "12 Harbor Street");
        type(R.id.ccCity, "Boston");
        // Spinners are set by the shown text of a row, through select().
        select(R.id.ccStateFilter, "Massachusetts");
        type(R.id.ccZipCode, "02110");
        type(R.id.ccSecCode, "123");
        select(R.id.ccMonthSpinner, "November");
        select(R.id.ccYearSpinner, "2031");
        tap("Continue");
        // The card shows as its brand and its last four digits.
        assertTrue(texts().contains("[MasterCard - 4444]"));

        type(R.id.couponTextField, "SAVE10");
        tap("Apply");
        // With SAVE10 applied, the $10.00 cost drops to $0.00.
        assertTrue(texts().contains("$0.00"));
        tap("Continue");
        assertTrue(host.top() instanceof WaitingRoomActivity);
        JsonObject e = visitWith("prv-ortiz");
        assertEquals("SAVE10", e.get("couponCode").getAsString());
        assertEquals("4444", e.getAsJsonObject("_card").get("lastDigits").getAsString());
        assertEquals("WAITING", e.get("_state").getAsString());
    }

    @Test
    public void firstAvailableProvider() throws Exception {
        home();
        firstAvailable();
        // Right after the search starts, its in-progress view is visible.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.matchmaker_search_in_progress).getVisibility());
        // Back during a search asks whether to stop it, and Stop ends it on the server.
        host.top().onBackPressed();
        host.run();
        tap("Stop");
        // No matchmaker request is left on the member's record.
        assertFalse(member("member").has("_matchmaker"));
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);

        firstAvailable();
        // Runs the app's timers for eight seconds so the search can find a provider and start the
        // visit.
        host.runFor(8000);
        JsonObject e = visitWith("prv-lee");
        assertTrue(e.get("isMatchmakerConversation").getAsBoolean());
        assertTrue(e.has("_started"));
    }

    @Test
    public void firstAvailableSearchExhausted() throws Exception {
        Locale.setDefault(Locale.FRENCH); // no family provider speaks French
        home();
        firstAvailable();
        // Three seconds of timers are enough for the search to run out.
        host.runFor(3000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.matchmaker_search_exhausted).getVisibility());
        tap("OK");
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);

        // the search is over, so back leaves at once without asking to stop it
        firstAvailable();
        host.runFor(3000);
        host.top().onBackPressed();
        // run() returns the screen on top, which must be the provider list after a single back.
        assertTrue(host.describe(), host.run() instanceof ShowPracticeProvidersActivity);
    }

    @Test
    public void waitingRoom() throws Exception {
        home();
        talkNow("Ben Ortiz");
        intake();
        tap("Continue");
        // The waiting room states the queue length and the provider's name and specialty.
        assertTrue(texts().contains("[There is 1 patient ahead of you to see Ben Ortiz, Internal Medicine.]"));
        // Tapping the provider's picture opens the details that are checked next.
        host.top().findViewById(R.id.provider_details_image_wrapper).performClick();
        host.run();
        assertTrue(texts().contains("[Languages] [English] [Education] [Tufts University School of Medicine, 2009] [Experience] [17 years]"));

        // The top screen is paused and stopped and the UI is reported hidden, so readiness has to
        // reach the member by notification.
        host.background();
        // Eleven seconds of timers let the provider become ready while the app is away.
        host.runFor(11000);
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the ready one.
        Notification ready = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your provider is ready. Tap to start your visit.",
                ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the app at StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(ready.contentIntent).getSavedIntent()
                .getComponent().getClassName());
        assertEquals("READY", visitWith("prv-ortiz").get("_state").getAsString());
        // Coming back leads straight to the video console.
        assertTrue(host.foreground() instanceof VideoConsoleActivity);
    }

    @Test
    public void waitingRoomCancel() throws Exception {
        home();
        talkNow("Ben Ortiz");
        intake();
        tap("Continue");
        // Cancel needs a second tap: the first one only changes the button's text.
        tap("Cancel");
        assertTrue(texts().contains("[Tap again to cancel]"));
        tap("Tap again to cancel");
        assertEquals("MEMBER_CANCEL", visitWith("prv-ortiz").get("endReason").getAsString());
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);
    }

    @Test
    public void chatWithCareAssistant() throws Exception {
        home();
        talkNow("Julia Kim");
        intake();
        // Chat lines are the list adapter's items, each made of the sender's name, a colon and the
        // text.
        ListView chat = (ListView) host.top().findViewById(R.id.chat_list);
        assertEquals("Care assistant: Hello, I'm the care assistant. Tell me a little about why you are visiting today.",
                chat.getAdapter().getItem(0));
        type(R.id.chat_text, "I have had a cough for a week.");
        tap("Send");
        assertEquals("Alex: I have had a cough for a week.", chat.getAdapter().getItem(1));
        // Five and a half seconds let the reply arrive.
        host.runFor(5500);
        assertEquals("Care assistant: Thank you. The provider will be with you shortly.", chat.getAdapter().getItem(2));
    }

    @Test
    public void suggestedTransfer() throws Exception {
        home();
        talkNow("Daniel Weiss");
        intake();
        tap("Continue");
        // The expected text is the start of a longer one, hence no closing bracket.
        assertTrue(texts().contains("[Daniel Weiss is not available right now. Anna Lee, Family Medicine, can see you sooner."));
        // Switching ends the first visit as a member cancel before the transfer starts.
        tap("Switch");
        assertEquals("MEMBER_CANCEL", visitWith("prv-weiss").get("endReason").getAsString());
        assertTrue(texts().contains("[You are being transferred to Anna Lee, Family Medicine.]"));
        // Five seconds let the transfer finish and the new visit screen show.
        host.runFor(5000);
        assertTrue(texts().contains("[Your visit with Anna Lee, Family Medicine]"));
    }

    @Test
    public void suggestedTransferRefusedForTheVisitOrForGood() throws Exception {
        home();
        talkNow("Daniel Weiss");
        intake();
        tap("Continue");
        // Keep Waiting declines the suggestion for this visit only; the visit is then cancelled so
        // that a second one can start.
        tap("Keep Waiting");
        assertTrue(visitWith("prv-weiss").get("_suggestDeclined").getAsBoolean());
        tap("Cancel");
        tap("Tap again to cancel");

        talkNow("Daniel Weiss");
        intake();
        tap("Continue");
        // Don't Ask Again is stored on the member rather than on the visit.
        tap("Don't Ask Again");
        assertTrue(member("member").get("_noTransferSuggestions").getAsBoolean());
    }

    @Test
    public void movedToAnotherProvider() throws Exception {
        home();
        talkNow("Ivan Jones");
        // The visit is for a dependent, and the transfer must keep that dependent.
        tap("Mia Morgan");
        intake();
        tap("Continue");
        // The first provider declines and transfers the visit.
        assertEquals("PROVIDER_DECLINE_AND_TRANSFER", visitWith("prv-jones").get("endReason").getAsString());
        assertTrue(texts().contains("[You are being transferred to Anna Lee, Family Medicine.]"));
        host.runFor(5000);
        JsonObject transfer = visitWith("prv-lee");
        assertEquals("dep-mia", transfer.get("_dependent").getAsString());
        assertTrue(transfer.get("quickTransfer").getAsBoolean());
        assertTrue(transfer.has("_started"));
    }

    @Test
    public void transferAtAnotherCostGoesThroughTheIntakeAgain() throws Exception {
        home();
        talkNow("Ivan Jones");
        intake();
        tap("Continue");
        // A transfer to a provider at another cost sends the member through the intake again,
        // reached within five seconds.
        host.waitFor(StartVisitActivity.class, 5000);
        tap("Continue");
        // A different topic is picked, so the new visit must hold only that topic.
        tap("Sinus or ear pain");
        host.top().findViewById(R.id.your_visit_disclaimer_checkbox).performClick();
        // Bounded like intake(), so a step that will not move on cannot loop forever.
        for (int step = 0; step < 4 && host.top() instanceof StartVisitActivity; step++) {
            tap("Continue");
        }
        JsonObject transfer = visitWith("prv-lee");
        assertEquals("[\"top-sinus\"]", transfer.get("_topics").toString());
    }

    @Test
    public void visitDidNotHappen() throws Exception {
        // Starts from another practice, whose providers end the visit without seeing the member.
        home("Clearview Dermatology");
        talkNow("Frank Hill");
        intake();
        tap("Continue");
        // The decline screen shows three texts: who could not take the visit, that there is no
        // charge, and the provider's note.
        assertTrue(texts().contains("[Frank Hill could not take your visit.] [You will not be charged for this visit.] "
                + "[Note from Frank Hill: This needs to be seen in person. Please book a visit at a dermatology office.]"));
        tap("Find Another Provider");
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);

        // the next provider has to leave before the visit
        talkNow("Olivia Grant");
        intake();
        tap("Continue");
        assertTrue(texts().contains("[Olivia Grant had to leave the visit.] [You will not be charged for this visit.] "
                + "[Note from Olivia Grant: I was called away to an emergency. Please start a new visit.]"));
    }

    @Test
    public void eligibilityProblemSkipped() throws Exception {
        home();
        talkNow("Ben Ortiz");
        // The visit is for a dependent whose coverage check fails.
        tap("Sam T Morgan");
        intake();
        // Skipping the insurance check leaves the full $49.00 cost.
        tap("Skip");
        assertTrue(texts().contains("[The dependent's insurance information is not accurate. You may pay the full cost.] "
                + "[Questions? Call 8005550199.]"));
        assertTrue(texts().contains("$49.00"));
    }

    @Test
    public void signedInOnAnotherDeviceWhileWaiting() throws Exception {
        home();
        talkNow("Ben Ortiz");
        intake();
        tap("Continue");
        // A second login for the same member from another device id, sent straight to the server
        // over HTTP with Basic authentication.
        HttpURLConnection tablet = (HttpURLConnection) new URL(
                host.server.getBaseUrl() + "/restws/api/login?deviceId=tablet").openConnection();
        tablet.setRequestMethod("POST");
        tablet.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("member:password1".getBytes()));
        assertEquals(200, tablet.getResponseCode());
        // Five and a half seconds let the app's polling see the forced disconnect.
        host.runFor(5500);
        assertEquals("MEMBER_FORCED_DISCONNECT", visitWith("prv-ortiz").get("endReason").getAsString());
        // OK on the notice leads back to the provider list.
        tap("OK");
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);
    }

    // ---- helpers

    /** Signs the member in and goes to the home screen as a user would, past the reminders. */
    void home() {
        home("Harbor Urgent Care");
    }

    void home(String practice) {
        host.signIn(null, "member", "password1");
        // Back leaves the screen reached after sign-in, which holds the reminders.
        host.top().onBackPressed();
        host.run();
        ((ListView) host.top().findViewById(R.id.menu_drawer_list)).performItemClick(null, 0, 0);
        host.run();
        // Declines the sharing question that comes up on the way.
        tap("Don't share");
        // Dismiss is tapped only when a text is exactly Dismiss, since texts() wraps each text in
        // brackets.
        if (texts().contains("[Dismiss]")) {
            tap("Dismiss");
        }
        tap(practice);
    }

    /** Searches for the first available family doctor, paying the copay. */
    void firstAvailable() {
        // Dismiss closes the notice that comes up before the intake; the last Continue leaves the
        // payment screen, which starts the search.
        tap("See the first available provider");
        tap("Dismiss");
        intake();
        tap("Continue");
    }

    /** The visit for the member with the answers on file: continues through every intake step. */
    void intake() {
        // The first Continue leaves the screen that comes before the disclaimer.
        tap("Continue");
        host.top().findViewById(R.id.your_visit_disclaimer_checkbox).performClick();
        // At most four more taps, stopping as soon as the intake screen is left, so a shorter
        // intake works and a stuck step cannot loop forever.
        for (int step = 0; step < 4 && host.top() instanceof StartVisitActivity; step++) {
            tap("Continue");
        }
    }

    /**
     * Rows are built from the adapter with no parent, so they are matched by their own visibility
     * and by text prefix; the first row that starts with the item is chosen.
     */
    void select(int spinner, String item) {
        Spinner view = (Spinner) host.top().findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (find(view.getAdapter().getView(i, null, view), item, false) != null) {
                view.setSelection(i);
                // Lets the screen react to the new selection before the next step.
                host.run();
                return;
            }
        }
        // Puts the adapter in the message when no row matches.
        throw new AssertionError(item + " not in " + view.getAdapter());
    }

    /** Plays the system's permission dialog: the user allows what the screen asked for. */
    void allowPermissions() {
        // Takes the last permission request the top screen made.
        ShadowActivity.PermissionsRequest request =
                shadowOf(host.top()).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // An all-zero result array grants every permission, since PERMISSION_GRANTED is 0.
        host.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        host.run();
    }

    /** Plays the camera app: it writes a picture where TakePhotoActivity asked and returns OK. */
    void takePhoto() throws Exception {
        // Lets the app find image/jpeg for a .jpg file, the type the server is later seen to
        // store.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // Reads the URI the screen handed to the camera from its private photoUri field.
        Field field = host.top().getClass().getDeclaredField("photoUri");
        field.setAccessible(true);
        try (OutputStream out = new FileOutputStream(((Uri) field.get(host.top())).getPath())) {
            // Writes an 8 by 8 black RGB image as JPEG to the URI's file path.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // Returns RESULT_OK with no data intent, since the picture is already at the given path.
        shadowOf(host.top()).receiveResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        host.run();
    }

    String texts() {
        // Gives the top screen's class and its shown texts, each in brackets, then the texts of
        // showing dialogs; the tests' contains checks rely on these brackets.
        return host.describe();
    }

    /** Opens a provider from the home screen and taps "Talk now" over mobile data. */
    void talkNow(String provider) {
        tap(provider);
        // Taps Wait when some shown text is exactly Wait, otherwise Talk now.
        tap(texts().contains("[Wait]") ? "Wait" : "Talk now");
        tap("Connect now");
    }

    /**
     * Sets the text directly on the top screen's view; no key events are sent.
     */
    void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    JsonObject member(String username) {
        // Scans the members in order and returns the first with this username; when none matches,
        // an AssertionError names the username.
        for (JsonElement m : host.serverData().getAsJsonArray("members")) {
            if (username.equals(m.getAsJsonObject().get("username").getAsString())) {
                return m.getAsJsonObject();
            }
        }
        throw new AssertionError(username);
    }

    JsonObject engagement(String id) {
        // The first engagement with this id, or an AssertionError naming the id.
        for (JsonElement e : host.serverData().getAsJsonArray("engagements")) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    /** The newest visit with this provider on the server. */
    JsonObject visitWith(String provider) {
        // The last match in array order is kept, or null when there is none; comparing through
        // JsonPrimitive means an engagement without _provider does not match instead of failing.
        JsonObject newest = null;
        for (JsonElement e : host.serverData().getAsJsonArray("engagements")) {
            if (new JsonPrimitive(provider).equals(e.getAsJsonObject().get("_provider"))) {
                newest = e.getAsJsonObject();
            }
        }
        return newest;
    }

    /**
     * Taps what a user sees with this text (or content description): in a showing dialog first,
     * then on the screen on top; a list row is tapped as its list's item, also when scrolled out
     * of sight.
     */
    void tap(String text) {
        // Showing dialogs come first, latest first, so a dialog's button wins over the same text
        // on the screen behind it.
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : host.dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(host.top().getWindow().getDecorView());
        View view = null;
        // find adds a NUL to the view's text, so text plus NUL matches only a whole text; once a
        // view is found the inner loop stops, so the prefix pass has effect only when no exact
        // match exists.
        for (String wanted : new String[] {text + "\0", text}) { // the exact text first, then a beginning
            for (int i = 0; i < roots.size() && view == null; i++) {
                view = find(roots.get(i), wanted, true);
            }
        }
        if (view != null) {
            // Climbs to the nearest clickable ancestor, but a view inside a list is clicked as the
            // list's item at its position.
            while (!view.isClickable() && view.getParent() instanceof View) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    host.run();
                    return;
                }
                view = (View) view.getParent();
            }
            // The view reached is clicked: either a clickable one, or the topmost one when no
            // ancestor was clickable.
            view.performClick();
            host.run();
            return;
        }
        // Nothing shown matched, so the rows are built from each adapter, which lets rows scrolled
        // out of sight still be tapped.
        for (View root : roots) {
            if (tapItem(root, text)) {
                host.run();
                return;
            }
        }
        throw new AssertionError("nothing shows \"" + text + "\": " + host.describe());
    }

    private static View find(View view, String text, boolean shown) {
        // The content description is checked before visibility, so a view found by it is returned
        // even when hidden.
        if (view.getContentDescription() != null && (view.getContentDescription() + "\0").startsWith(text)) {
            return view;
        }
        // With shown true the view and all its parents must be visible; with false only the view's
        // own visibility counts, as for adapter rows built with no parent.
        if (shown ? !view.isShown() : view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The added NUL lets a search text ending in NUL match only the whole text, while a plain
        // search text matches any beginning.
        if (view instanceof TextView && (((TextView) view).getText() + "\0").startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean tapItem(View view, String text) {
        // Hidden branches are skipped whole.
        if (!view.isShown()) {
            return false;
        }
        // Each adapter position is built anew with getView, including rows not on screen; the
        // first row that matches is clicked as an item.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (find(row, text, false) != null) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        // Goes on into child views to reach lists nested in the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapItem(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
