/*
 * Robolectric tests that sign in through a fresh AndroidHost and drive the app by visible text.
 * They check which activity comes up, the text host.describe() gives for the screen, and the data
 * the host's server holds. menu opens the navigation drawer through the home item and draws frames
 * so it slides, then hands the entry to tap. tap finds the first shown text, climbs to its list
 * row and clicks it through the list, else leaves the click to host.click. press, type and error
 * act on views of the top activity by id, and some tests change the server's seed or the device
 * configuration first.
 */
package com.taldavo.android.member.account;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.activity.dependent.MyDependentActivity;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.settings.MyAccountActivity;
import com.taldavo.android.member.activity.settings.MyPreferencesActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from sign-in: settings, my account, my dependents, secure messages, web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Created anew in start before each test and stopped in stop after it, which JUnit runs even
     * when the test fails.
     */
    private AndroidHost host;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Signs in and goes from the appointment that can begin to the appointments list, a screen with the main menu. */
    private void signIn(String user) {
        // A null link is a plain launch; Back then leaves the screen that sign-in lands on for
        // this user.
        host.signIn(null, user, "password1").onBackPressed();
        // The 5000 is the limit the host gets for this wait; tests that sign in as solo call
        // host.signIn directly instead of this helper.
        host.waitFor(ShowAppointmentsActivity.class, 5000);
    }

    /** Opens the main menu with its toggle and picks an entry. */
    private Activity menu(String entry) {
        // Kept before tapping, since the entry may start another activity; frames are drawn for
        // this activity both after the toggle and after the pick.
        Activity top = host.top();
        // android.R.id.home is the toolbar's drawer toggle; the shadow hands it to the activity as
        // a menu selection.
        shadowOf(top).clickMenuItem(android.R.id.home);
        frames(top);
        Activity picked = tap(entry);
        frames(top);
        return picked;
    }

    /** Robolectric draws no frames; the drawer slides only while they are drawn. */
    private static void frames(Activity activity) {
        // The bitmap is sized to the decor view, so the window must already be laid out:
        // Bitmap.createBitmap refuses a zero width or height.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms give one second of main-looper time, each followed by a draw so
        // the drawer's animation moves on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** Taps the list row that shows this text, else whatever shows it. */
    private Activity tap(String text) {
        // Only the top activity's window is searched; text that shows only in a dialog ends up
        // with host.click.
        View view = find(host.top().getWindow().getDecorView(), text);
        // Climbs from the matched text to the child of the nearest AdapterView, stopping at the
        // root, whose parent is not a View. Example: a TextView in a row layout inside a ListView
        // climbs once, to the row.
        while (view != null && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // Nothing found, or no list above it: host.click gets the text instead.
        if (view == null || !(view.getParent() instanceof AdapterView)) {
            return host.click(text);
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // performItemClick reaches the list's OnItemClickListener, which a performClick on the row
        // itself would not; the id comes from the adapter for that position.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        return host.run();
    }

    /**
     * Depth-first in child order, returning the first TextView whose text contains the string,
     * case-sensitive, so "My account" also matches any longer text holding it. A subtree that is
     * not shown is skipped whole.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // The ViewGroup check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * findViewById searches only the top activity; an id it lacks gives null and the click throws
     * a NullPointerException.
     */
    private Activity press(int id) {
        host.top().findViewById(id).performClick();
        return host.run();
    }

    /**
     * setText replaces the field's whole content without any key events.
     */
    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /**
     * Null once the screen has cleared the error, as the dependent test expects after the first
     * name is filled.
     */
    private CharSequence error(int id) {
        return ((EditText) host.top().findViewById(id)).getError();
    }

    private Activity back() {
        host.top().onBackPressed();
        return host.run();
    }

    /**
     * Assertions search this text for runs of bracketed texts in screen order, such as "[My
     * dependents] [Your account at ".
     */
    private String screen() {
        return host.describe();
    }

    @Test
    public void settingsOpensAccountPreferencesAndDependents() throws Exception {
        signIn("member");
        assertTrue(menu("Settings") instanceof SettingsActivity);
        assertTrue(tap("My preferences") instanceof MyPreferencesActivity);
        assertTrue(back() instanceof SettingsActivity);
        assertTrue(tap("My account") instanceof MyAccountActivity);
        assertTrue(back() instanceof SettingsActivity);
        assertTrue(tap("My dependents") instanceof MyDependentsActivity);
        assertTrue(screen().contains("[Sam T Morgan]"));
    }

    @Test
    public void settingsOnATabletShowsAccountAndDependentsBesideTheList() throws Exception {
        signIn("member");
        // The + merges these qualifiers into the current ones: smallest width 600dp and an 800dp
        // by 1200dp screen, set after sign-in and before the settings screen opens.
        RuntimeEnvironment.setQualifiers("+sw600dp-w800dp-h1200dp");
        Activity settings = menu("Settings");
        assertTrue(screen(), screen().contains("[My dependents] [Your account at "));
        // Identity with the settings activity shows the tablet layout opens the dependents pane in
        // place instead of starting another activity.
        assertTrue(tap("My dependents") == settings && screen().contains("[My dependents] [Mia Morgan]"));
        assertTrue(tap("Sam T Morgan") == settings && screen().contains("[My dependents] [Sam T Morgan] [DOB 6/1/15]"));
        // My preferences still starts its own activity on a tablet.
        assertTrue(tap("My preferences") instanceof MyPreferencesActivity);
    }

    @Test
    public void myAccountShowsTheMemberFromTheServer() throws Exception {
        signIn("member");
        menu("Settings");
        tap("My account");
        // The account screen shows the host server's base URL twice: in its heading and as a row
        // of its own.
        String base = host.server.getBaseUrl();
        assertTrue(screen(), screen().contains("[Your account at " + base + "] [Alex J Morgan] [4/12/85] "
                + "[Male] [alex.morgan@example.com] [" + base + "] [Phone] [(617) 555-0123] "
                + "[Address] [12 Harbor Street\nApt 4\nBoston, MA 02110] [Username] [member]"));
    }

    @Test
    public void myAccountShowsOnlyWhatTheMemberHas() throws Exception {
        // Keeps the last members entry whose username is member; if none matches, member stays
        // null and the next line throws.
        JsonObject member = null;
        for (JsonElement each : host.serverData().getAsJsonArray("members")) {
            member = "member".equals(each.getAsJsonObject().get("username").getAsString()) ? each.getAsJsonObject() : member;
        }
        // The seed is changed before sign-in so the account screen loads the changed member:
        // gender F shows as Female, and without phoneNumber the text runs from the server URL
        // straight to the Address row.
        member.addProperty("gender", "F");
        member.addProperty("username", "Alex.Morgan@example.com");
        member.addProperty("formattedAddress", "75 Summer Street, Boston, MA 02111");
        member.remove("phoneNumber");
        // Signs in under the changed username, so the altered member is the one loaded.
        signIn("Alex.Morgan@example.com");
        menu("Settings");
        tap("My account");
        assertTrue(screen(), screen().contains("[Female] [alex.morgan@example.com] ["
                + host.server.getBaseUrl() + "] [Address] [75 Summer Street, Boston, MA 02111] [Member]"));
    }

    @Test
    public void addAndOpenADependent() throws Exception {
        signIn("member");
        menu("Settings");
        tap("My dependents");
        assertTrue(press(R.id.my_dependents_addBtn) instanceof AddDependentActivity);
        type(R.id.add_dependent_first_name, "Robin");
        type(R.id.add_dependent_last_name, "Morgan");
        ((DatePicker) host.top().findViewById(R.id.add_dependent_dob)).updateDate(2019, 2, 5);
        press(R.id.add_dependent_female);
        assertTrue(press(R.id.add_dependent_btn) instanceof MyDependentsActivity);
        // DatePicker.updateDate takes a zero-based month, so the 2 picked above reaches the server
        // as 03; the substring also fixes the order in which the fields are written.
        assertTrue(host.serverData().toString().contains("\"firstName\":\"Robin\",\"lastName\":\"Morgan\",\"dob\":\"2019-03-05\",\"gender\":\"F\""));
        // The new dependent must be listed ahead of the one already seeded.
        assertTrue(screen(), screen().contains("[Robin Morgan] [DOB 3/5/19] [Sam T Morgan]"));
        assertTrue(tap("Robin Morgan") instanceof MyDependentActivity);
        assertTrue(screen(), screen().contains("[Robin Morgan] [DOB 3/5/19]"));
    }

    @Test
    public void addDependentAndNewMessageCheckTheirFields() throws Exception {
        signIn("member");
        menu("Settings");
        tap("My dependents");
        press(R.id.my_dependents_addBtn);
        // With every field empty only the first name is reported; once it is filled, the next
        // press clears that error and reports the last name.
        press(R.id.add_dependent_btn);
        assertEquals("Enter the first name", error(R.id.add_dependent_first_name).toString());
        type(R.id.add_dependent_first_name, "Mia");
        press(R.id.add_dependent_btn);
        assertNull(error(R.id.add_dependent_first_name));
        assertEquals("Enter the last name", error(R.id.add_dependent_last_name).toString());
        type(R.id.add_dependent_last_name, "Morgan");
        ((DatePicker) host.top().findViewById(R.id.add_dependent_dob)).updateDate(2018, 8, 20);
        // Unlike the add test, no gender is picked here: the screen stays and a failure dialog
        // shows, dismissed next.
        assertTrue(press(R.id.add_dependent_btn) instanceof AddDependentActivity);
        assertTrue(screen(), screen().contains("dialog:  [The dependent could not be added.]"));
        host.click("OK");

        // Two Back presses leave the add and list screens for one whose drawer can open Messages.
        back();
        back();
        menu("Messages");
        assertTrue(press(R.id.inbox_new_message_btn) instanceof NewMessageActivity);
        press(R.id.new_message_send);
        assertEquals("Enter a subject", error(R.id.new_message_subject).toString());
        type(R.id.new_message_subject, "Refill");
        // With a subject but no body, sending stays on the screen and flags the body.
        assertTrue(press(R.id.new_message_send) instanceof NewMessageActivity);
        assertEquals("Enter a message", error(R.id.new_message_body).toString());
    }

    @Test
    public void readAndWriteSecureMessages() throws Exception {
        signIn("member");
        assertTrue(menu("Messages") instanceof InboxActivity);
        // The inbox header counts unread messages; opening the unread one turns the count to none
        // while the message shows in a dialog.
        assertTrue(screen(), screen().contains("[1 unread message] [Your lab results] [Dr. Anna Lee, "));
        tap("Your lab results");
        assertTrue(screen(), screen().contains("[No unread messages] [Your lab results]"));
        assertTrue(screen().contains("dialog:  [Your lab results] [Hi Alex, your blood test results are normal"));
        host.click("OK");
        assertTrue(press(R.id.inbox_new_message_btn) instanceof NewMessageActivity);
        type(R.id.new_message_subject, "Refill");
        type(R.id.new_message_body, "Please renew my inhaler.");
        // A sent message returns to the inbox with a toast, is stored in the server's
        // secureMessages and leads the list.
        assertTrue(press(R.id.new_message_send) instanceof InboxActivity);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertTrue(host.serverData().get("secureMessages").toString().contains("\"subject\":\"Refill\",\"body\":\"Please renew my inhaler.\""));
        assertTrue(screen(), screen().contains("[No unread messages] [Refill] [Alex Morgan, "));
    }

    @Test
    public void withoutDependentsOrMessagesTheEmptyStatesShow() throws Exception {
        // solo skips the signIn helper, so the drawer opens straight from the screen sign-in lands
        // on.
        host.signIn(null, "solo", "password1");
        menu("Settings");
        tap("My dependents");
        assertTrue(screen(), screen().contains("[Add a dependent]"));
        // The empty state has its own add button, with an id different from the list's.
        assertTrue(press(R.id.my_dependents_none_addMoreBtn) instanceof AddDependentActivity);
        type(R.id.add_dependent_first_name, "Robin");
        type(R.id.add_dependent_last_name, "Lin");
        ((DatePicker) host.top().findViewById(R.id.add_dependent_dob)).updateDate(2019, 2, 5);
        press(R.id.add_dependent_btn);
        // The list shows the added dependent and keeps its add prompt after it.
        assertTrue(screen(), screen().contains("MyDependentsActivity:  [Robin Lin] [DOB 3/5/19] [Add a dependent]"));
        back();
        back();
        menu("Messages");
        assertTrue(screen(), screen().contains("[No unread messages] [You have no messages.] [New message]"));
    }

    @Test
    public void webPageHandsPdfLinksToPdfTools() throws Exception {
        // Before sign-in, the active network is set to a connected Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.signIn(null, "member", "password1");
        host.click("Start visit");
        host.click("Continue");
        // the practice's triage question links to a page
        TextView question = (TextView) find(host.top().getWindow().getDecorView(), "When to get emergency care");
        Spanned text = (Spanned) question.getText();
        // Runs the link's first ClickableSpan as a tap would; the text must be Spanned and hold at
        // least one span, or the cast or the index throws.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(question);
        Activity page = host.run();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("https://www.example.com/emergency-care.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView does not call its client, so page start and finish are sent by hand:
        // start must show a loading dialog and finish must leave no dialog.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(screen(), screen().contains("dialog:  [Loading...]"));
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(host.dialogs().isEmpty());

        // a link to another page loads in the web view, a PDF is downloaded and opened in a viewer
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/urgent-care.html"));
        String pdf = "https://www.example.com/emergency-guide.pdf";
        // true means the client took the link itself, and the PDF goes to DownloadManager instead
        // of the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, pdf));
        DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A query without filters lists every request; the first must be the PDF's.
        Cursor download = downloads.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        assertEquals(pdf, download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        // Marks the request done in the shadow, then sends the completion broadcast with its id;
        // idling the main looper delivers it.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer is started for a result from the page activity; the application's queue of
        // started activities is drained of its next entry too.
        Intent viewer = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());

        // Back walks the page history first
        shadowOf(web).setCanGoBack(true);
        // With history to go back to, Back calls goBack once instead of leaving the page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The close button ends the page and returns to the visit start screen.
        assertTrue(press(R.id.closeBtn) instanceof StartVisitActivity);
    }
}
