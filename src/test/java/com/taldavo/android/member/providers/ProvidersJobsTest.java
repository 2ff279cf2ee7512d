/*
 * Drives the member app's practice, provider, search, booking, visit and messaging flows under
 * Robolectric, from sign-in to the screen each flow ends on, and checks what each screen shows.
 * Each test gets a new AndroidHost in setUp, which tearDown stops. Tests combine the host's
 * signIn, click, run, describe and top with private helpers that open the drawer, tap list rows,
 * submit searches, pick dates and type into fields. Most helpers act on host.top() and then call
 * host.run() before anything reads the screen again. View lookup rests on all, which walks a view
 * tree depth first; find picks the first shown TextView with exactly the given text, and press
 * climbs from it to something tappable.
 */
package com.taldavo.android.member.providers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.payment.AddCreditCardForAppointmentActivity;
import com.taldavo.android.member.activity.providers.PracticeCategoriesActivity;
import com.taldavo.android.member.activity.providers.ShareDependentsActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.activity.providers.SpeedPassActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.host.AndroidHost;
import com.taldavo.android.member.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The practice, provider, search and booking jobs, each run from sign-in as a member
 * would, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersJobsTest {

    /**
     * Not final: one test stops this host partway through and assigns a new one, so tearDown
     * always stops whichever host is current.
     */
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // The constructor declares a checked IOException, which setUp passes on through its throws
        // clause.
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no server or screen carries over into
        // the next test.
        host.stop();
    }

    @Test
    public void theMenuReachesTheTopScreensAndLogsOut() {
        // Signs in as the member of several practices, so the home screen is the practice list
        // that the menu returns to.
        home();
        assertTrue(drawer("Appointments") instanceof ShowAppointmentsActivity);
        assertTrue(drawer("Messages") instanceof InboxActivity);
        assertTrue(drawer("Find care") instanceof ShowPracticeProvidersActivity);
        assertTrue(drawer("Settings") instanceof SettingsActivity);
        // Log out only asks for confirmation. The Yes in the dialog is what signs out and goes
        // back to the splash screen.
        drawer("Log out");
        assertTrue(host.click("Yes") instanceof SplashActivity);
        // The stored account key is cleared once the member has logged out.
        assertNull(MemberAppData.getInstance().getAccountKey());
        host.top().onBackPressed();
        // The back press on the sign-in form finishes the last screen, so run must return null.
        // The screen description is the failure message.
        assertNull(host.describe(), host.run()); // Back on the sign-in form leaves the app
    }

    @Test
    public void practicesShowInTabsByAvailabilityAndASinglePracticeSkipsTheList() {
        // This member belongs to exactly one practice, so sign-in goes straight to that practice,
        // titled with its name, instead of the list.
        assertTrue(host.signIn(null, "pat", "password1") instanceof ShowPracticeProvidersActivity);
        assertEquals("Northshore Counseling", title());
        // The first host is stopped and a new one built, so the second sign-in starts from a fresh
        // app and server.
        host.stop();
        host = newHost();

        home();
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.viewpager);
        // Without a filter there is a single page and the tab strip is hidden. All five practices
        // are cards on that page.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, host.top().findViewById(R.id.tabs).getVisibility());
        assertEquals(5, practices(pager, 0).size());
        // Filtering by a service brings up the tabs. A practice with both badges appears in tabs 1
        // and 2, and one with only scheduling appears only in tab 2. Tab 2 also ends with the
        // service's footer card.
        filter("Medical", "Urgent Care");
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.tabs).getVisibility());
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        assertEquals("[Harbor Urgent Care+now+schedule, Harbor Walk-in Clinic+schedule]", practices(pager, 0).toString());
        assertEquals("[Harbor Urgent Care+now+schedule]", practices(pager, 1).toString());
        assertEquals("[Harbor Urgent Care+now+schedule, Harbor Walk-in Clinic+schedule, footer]", practices(pager, 2).toString());

        // Tapping a card's name opens that practice, titled with its name and listing its
        // providers.
        host.click("Harbor Walk-in Clinic");
        assertEquals("Harbor Walk-in Clinic", title());
        assertTrue(host.describe(), host.describe().contains("[Richard Shah] [Family Medicine]"));
    }

    @Test
    public void aServiceFilterNarrowsTheListAndNamesIt() {
        home();
        // The chosen service narrows the list to the two practices that offer it, and it becomes
        // the screen title.
        filter("Behavioral Health", "Counseling and Therapy");
        assertEquals("Counseling and Therapy", title());
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.viewpager);
        assertEquals("[Northshore Counseling+now+schedule, Harborview Family Therapy+now+schedule]", practices(pager, 0).toString());

        // The filter button reopens the category screen. Choosing "All services" there removes the
        // filter and brings all five practices back.
        host.top().findViewById(R.id.filter_button).performClick();
        host.run();
        host.click("All services");
        assertEquals("All services", title());
        assertEquals(5, practices(pager, 0).size());
    }

    @Test
    public void aNameSearchNeedsThreeLettersAndListsProvidersAndPractices() throws Exception {
        home();
        // A two-letter query is refused with a dialog, and the name results stay hidden until the
        // dialog's OK dismisses it.
        search("ha");
        assertTrue(host.describe(), host.describe().contains("[Enter at least 3 characters to search.]"));
        assertFalse(host.top().findViewById(R.id.nameSearchResult).isShown());
        host.click("OK");

        search("har");
        // Provider matches and practice matches are two separate lists. The provider list is the
        // ListView inside the nameSearchResult view.
        ListView providers = (ListView) host.top().findViewById(R.id.nameSearchResult).findViewById(android.R.id.list);
        ListView practices = (ListView) host.top().findViewById(R.id.practiceList);
        // Before expansion the three provider rows are the view-all row at position 0 followed by
        // two providers, so row 2 is the second match. After "View all (3)" row 2 holds another
        // provider and the title changes to Providers.
        assertEquals(3, providers.getAdapter().getCount());
        assertEquals(3, practices.getAdapter().getCount());
        assertEquals("View all (3)", text(providers.getAdapter().getView(0, null, providers), R.id.name_search_view_all_text));
        assertEquals("Sharon Bell", text(providers.getAdapter().getView(2, null, providers), R.id.practice_providers_list_item_provider_name));
        host.click("View all (3)");
        assertEquals("Charlotte Reyes", text(providers.getAdapter().getView(2, null, providers), R.id.practice_providers_list_item_provider_name));
        assertEquals("Providers", title());

        // press item-clicks the row that holds the name, which opens the provider's details.
        assertTrue(press(providers, "Charlotte Reyes") instanceof ShowProviderDetailActivity);
        assertTrue(host.describe(), host.describe().contains("[Charlotte Reyes] [Psychology]"));
        // Two back presses leave the details and the expanded list. The practices ListView was
        // looked up earlier and has to be shown again, because find skips views that are not
        // shown.
        host.top().onBackPressed();
        host.run();
        host.top().onBackPressed();
        host.run();
        press(practices, "Harbor Walk-in Clinic");
        assertEquals("Harbor Walk-in Clinic", title());
    }

    @Test
    public void aPracticeListsProvidersAvailableNowScheduledAndFoundByName() throws Exception {
        home();
        // A practice opens on its available-now providers. The first-available row leads the list,
        // and scheduling-only providers are left out.
        host.click("Northshore Counseling");
        assertEquals("Northshore Counseling", title());
        String available = host.describe();
        assertTrue(available, available.contains("[See the first available provider] [Hana Quinn] [Psychiatry] [Available]"));
        assertFalse(available, available.contains("Eve Park"));

        // The Scheduling tab groups providers under a weekday date header and gives a count.
        // "times?" accepts both "1 appointment time" and "2 appointment times".
        host.click("Scheduling");
        String scheduled = host.describe();
        assertTrue(scheduled, scheduled.matches("(?s).*\\[\\w+day, \\w+ \\d+, \\d{4}\\] \\[Eve Park\\] \\[Psychology\\] \\[\\d+ appointment times?\\].*"));
        assertFalse(scheduled, scheduled.contains("Hana Quinn"));
        // Picks a day two days ahead in the selector of the providers fragment, then switches back
        // to the available-now tab.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate((TextView) host.top().findViewById(R.id.providers).findViewById(R.id.appointment_time_selector), day);
        host.click("Available now");
        assertTrue(host.describe(), host.describe().contains("[See the first available provider]"));

        host.top().onBackPressed();
        host.run();
        // A name search from the available-now tab lists only the matching provider, with their
        // specialty and wait. Back restores the full provider list.
        host.click("Available now");
        search("Kim");
        ListView found = (ListView) host.top().findViewById(R.id.searchedProviders).findViewById(android.R.id.list);
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(host.describe(), host.describe().contains("[Julia Kim] [Family Medicine] [Short wait]"));
        host.top().onBackPressed();
        host.run();
        assertTrue(host.describe(), host.describe().contains("[Anna Lee]"));
    }

    @Test
    public void allAppointmentTimesOfAServiceFollowTheChosenDate() {
        home();
        filter("Behavioral Health", "Counseling and Therapy");
        // The subcategory row opens the service's appointment times across practices, shown in
        // availabilitySearchResult with a date selector.
        press(host.top().findViewById(R.id.practice_subcategory_name), "Counseling and Therapy");
        View schedule = host.top().findViewById(R.id.availabilitySearchResult);
        TextView selector = (TextView) schedule.findViewById(R.id.appointment_time_selector);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // That selector starts at tomorrow's date, in the app's own date format.
        assertEquals(Utils.formatAppointmentDate(host.app, day.getTime()), selector.getText().toString());
        // Changing the filter while the schedule is shown keeps the schedule screen and marks it
        // with the "Available appointments" subtitle.
        filter("Medical", "Urgent Care");
        assertEquals("Available appointments", ((AppCompatActivity) host.top()).getSupportActionBar().getSubtitle());
        day = Calendar.getInstance();
        // Reads the shown date back through Utils, moves it one day on and picks that day. The
        // selector must then show exactly what pickDate returns.
        day.setTime(Utils.parseAppointmentDate(host.app, selector.getText().toString()));
        day.add(Calendar.DAY_OF_MONTH, 1);
        String date = pickDate(selector, day);
        assertEquals(date, selector.getText().toString());
        String list = host.describe();
        assertTrue(list, list.matches("(?s).*\\[Harbor (Urgent Care|Walk-in Clinic)\\] \\[\\d+ appointment times?\\].*"));
        // Opens whichever provider the chosen day lists. Their details show times for the same
        // date, so the chosen date carries into the details screen.
        press(schedule, list.contains("Richard Shah") ? "Richard Shah" : "Anna Lee");
        assertTrue(host.describe(), host.describe().contains("[Appointment times on " + date + "]"));
        host.top().onBackPressed();
        host.run();

        // For a day eight days ahead the list shows only that date and the prompt to choose
        // another date.
        day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 8);
        date = pickDate(selector, day);
        assertTrue(host.describe(), host.describe().contains("[" + date + "] [Choose another date.]"));
    }

    @Test
    public void providerDetailsShowStatusCostBackgroundWarningsAndTimesByDate() throws Exception {
        home();
        host.click("Available now");
        // list finds the providers ListView that is shown, because the fragment holds one list per
        // tab.
        press(list(R.id.providers), "Ben Ortiz");
        String busy = host.describe();
        // A busy provider's details show the number waiting, the wait status, the cost, languages,
        // education and board certification, in that order.
        assertTrue(busy, busy.contains("[Ben Ortiz] [Internal Medicine] [2 patients waiting] [Wait] [Cost: $49.00] [Languages] [English]"));
        assertTrue(busy, busy.contains("[Education] [Tufts University School of Medicine, 2009]"));
        assertTrue(busy, busy.contains("[American Board of Internal Medicine]"));
        host.top().onBackPressed();
        host.run();
        host.top().onBackPressed();
        host.run();
        host.click("Northshore Counseling");
        press(list(R.id.providers), "Hana Quinn");
        // For a provider who takes only existing patients, a notice appears and the Talk now
        // button is disabled.
        assertTrue(host.describe(), host.describe().contains("[This provider sees only existing patients.]"));
        assertFalse(host.top().findViewById(R.id.provider_details_btnTalkNow).isEnabled());
        host.top().onBackPressed();
        host.run();
        host.top().onBackPressed();
        host.run();

        // Opens the details from the name search results, then sets a date five days ahead. That
        // day has ten time slots, starting at 8:00 AM.
        search("Anna");
        press(host.top().findViewById(R.id.nameSearchResult), "Anna Lee");
        TextView selector = (TextView) host.top().findViewById(R.id.provider_details_appointment_date_selector);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        assertEquals(pickDate(selector, day), selector.getText().toString());
        GridView grid = (GridView) host.top().findViewById(R.id.provider_details_availability_grid);
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("8:00 AM", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
    }

    @Test
    public void anAppointmentRequestForANewDependentNeedsAPhoneAndAValidCardThenIsListed() {
        // Uses the member of the single practice, whose stored card has expired. The returned slot
        // time is checked later in the appointments list.
        String time = requestAtNorthshore("pat");
        ListView who = (ListView) host.top().findViewById(R.id.request_appointment_dependentsView);
        // Adds a dependent from the request screen. When the add screen finishes, the new person
        // is the checked row in the who-list.
        host.top().findViewById(R.id.request_appointment_addDependent).performClick();
        assertTrue(host.run() instanceof AddDependentActivity);
        set(R.id.add_dependent_first_name, "Noah");
        set(R.id.add_dependent_last_name, "Rivera");
        ((android.widget.DatePicker) host.top().findViewById(R.id.add_dependent_dob)).updateDate(2019, 2, 4);
        host.top().findViewById(R.id.add_dependent_btn).performClick();
        host.run();
        assertEquals("Noah Rivera", text(who.getAdapter().getView(who.getCheckedItemPosition(), null, who), R.id.choose_who_name_text));

        set(R.id.request_appointment_phone_number, "");
        host.click("Continue");
        assertEquals("Enter a phone number", error(R.id.request_appointment_phone_number));
        set(R.id.request_appointment_phone_number, "6175550177");
        host.click("Continue");
        assertTrue(host.describe(), host.describe().contains("[A card on file is needed to book a session.] [The card ending in 4242 has expired.]"));
        host.click("Request appointment");
        assertTrue(host.describe(), host.describe().contains("[Your credit card has expired. Add a different card.]"));
        host.click("OK");

        host.click("Add a credit card");
        // Year index 1 gives a future expiry. Once the card is accepted, the payment summary shows
        // its last four digits.
        fillCard("4111111111111111", "123", 1);
        host.click("Continue");
        assertTrue(host.describe(), host.describe().contains("[Visa - 1111] [Use a different credit card]"));
        host.click("Request appointment");
        // After the request is sent and the dialog closed, the app returns to the practice screen.
        // The appointment then appears at the chosen time, with the provider and the dependent.
        assertTrue(host.describe(), host.describe().contains("[Your request was sent. A confirmation will be e-mailed to pat.rivera@example.com.]"));
        host.click("Close");
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);
        drawer("Appointments");
        assertTrue(host.describe(), host.describe().matches("(?s).* at " + time + "\\] \\[with Dr. Eve Park, Psychology\\] \\[for Noah Rivera\\].*"));
    }

    @Test
    public void aNewCardIsCheckedFieldByFieldThenSavedAndUsed() {
        // This member has no card, so the request asks for one before going on.
        requestAtNorthshore("drew");
        host.click("Continue");
        host.click("Request appointment");
        assertTrue(host.describe(), host.describe().contains("[Add a credit card to request this appointment.]"));
        host.click("OK");
        host.click("Add a credit card");
        assertTrue(host.top() instanceof AddCreditCardForAppointmentActivity);
        // The icon beside the security code opens a help screen; back returns to the card form.
        host.top().findViewById(R.id.paymentInfo_secCode_img).performClick();
        host.run();
        assertTrue(host.describe(), host.describe().contains("[The security code is the 3-digit number on the back of Visa"));
        host.top().onBackPressed();
        host.run();

        // Each Continue stops at the first invalid field, in order: name, card number, ZIP code,
        // security code, expiry. The message sits on that field.
        host.click("Continue");
        assertEquals("Enter the name on the card", error(R.id.nameOnCreditCard));
        // The 16-digit number fails validation. Year index 0 leaves the expiry unpicked for the
        // final check.
        fillCard("1234567890123456", "1234", 0);
        host.click("Continue");
        assertEquals("Enter a valid card number", error(R.id.creditCardNumber));
        set(R.id.creditCardNumber, "378282246310005");
        set(R.id.ccZipCode, "0210");
        host.click("Continue");
        assertEquals("Enter a 5-digit ZIP code", error(R.id.ccZipCode));
        set(R.id.ccZipCode, "02108");
        set(R.id.ccSecCode, "123");
        host.click("Continue");
        assertEquals("The AmericanExpress security code has 4 digits", error(R.id.ccSecCode));
        set(R.id.ccSecCode, "1234");
        // All fields are valid except expiry, which is reported in a dialog rather than as a field
        // error.
        host.click("Continue");
        assertTrue(host.describe(), host.describe().contains("[Select the expiration month and year]"));
        host.click("OK");
        ((Spinner) host.top().findViewById(R.id.ccMonthSpinner)).setSelection(12);
        ((Spinner) host.top().findViewById(R.id.ccYearSpinner)).setSelection(1);
        host.click("Continue");

        // After it is accepted, the new card is shown by type and last four digits, and the
        // request goes through.
        assertTrue(host.describe(), host.describe().contains("[AmericanExpress - 0005]"));
        host.click("Request appointment");
        assertTrue(host.describe(), host.describe().contains("e-mailed to drew.foster@example.com"));
    }

    @Test
    public void talkNowChecksWifiThenStartsTheVisitWithThatProvider() {
        member();
        host.click("Clearview Dermatology");
        press(list(R.id.providers), "Frank Hill");
        // Talk now first checks the connection. Robolectric's default network is not Wi-Fi, so a
        // warning comes up, and "Try later" leaves the details screen in place.
        host.click("Talk now");
        assertTrue(host.describe(), host.describe().contains("[You are not on Wi-Fi. The video may be poor on a mobile network.] [Try later] [Connect now]"));
        host.click("Try later");
        assertTrue(host.top() instanceof ShowProviderDetailActivity);

        // The shadow of ConnectivityManager makes the active network a connected Wi-Fi network, so
        // the next Talk now skips the warning.
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(host.click("Talk now") instanceof StartVisitActivity);
        String visit = host.describe();
        // The visit screen names the provider and lists the member and their dependents as who the
        // visit is for.
        assertTrue(visit, visit.contains("[Your visit with Frank Hill, Dermatology] [Me] [Sam T Morgan] [Mia Morgan]"));
    }

    @Test
    public void firstAvailableGoesToTheVisitOrOffersSpeedPassFirst() {
        member();
        host.click("Northshore Counseling");
        // At this practice, first available goes straight to the visit. finish then back returns
        // to the practice list.
        assertTrue(host.click("See the first available provider") instanceof StartVisitActivity);
        assertTrue(host.describe(), host.describe().contains("[You will see the first available provider.]"));
        host.top().finish();
        host.run();
        host.top().onBackPressed();
        host.run();

        // From the available-now tab, first available goes to SpeedPass first. Copying without
        // accepting the privacy notices is refused, and "No thanks" goes on to the visit.
        host.click("Available now");
        assertTrue(host.click("See the first available provider") instanceof SpeedPassActivity);
        host.click("Continue");
        host.click("Copy my info");
        assertTrue(host.describe(), host.describe().contains("[Please accept the Notices of Privacy Practices to continue.]"));
        host.click("OK");
        assertTrue(host.click("No thanks") instanceof StartVisitActivity);
        assertTrue(host.describe(), host.describe().contains("[You will see the first available provider.]"));
    }

    @Test
    public void speedPassCopiesTheRecentVisitThenGoesToPayment() {
        member();
        host.click("Available now");
        press(list(R.id.providers), "Anna Lee");
        host.click("Talk now");
        // "Connect now" in the Wi-Fi warning continues to SpeedPass, which welcomes back a member
        // with a recent visit.
        assertTrue(host.click("Connect now") instanceof SpeedPassActivity);
        assertTrue(host.describe(), host.describe().contains("[Welcome back!] [Continue] [Dismiss]"));
        host.click("Continue");
        assertTrue(host.describe(), host.describe().contains("[You had a visit recently. Copy your information from it to save time.]"));
        // Copying the recent visit's information skips ahead to payment, which shows the visit
        // cost.
        assertTrue(host.click("Copy my info") instanceof PaymentInfoActivity);
        assertTrue(host.describe(), host.describe().contains("$10.00]"));
    }

    @Test
    public void aMessageToAProviderReachesTheInbox() {
        member();
        host.click("Available now");
        press(list(R.id.providers), "Anna Lee");
        // "Send a message" opens a new message addressed to the provider. Sending returns to the
        // details screen, and the message then appears in the inbox with its subject and sender.
        assertTrue(host.click("Send a message") instanceof NewMessageActivity);
        assertTrue(host.describe(), host.describe().contains("[To: Anna Lee]"));
        set(R.id.new_message_subject, "Refill");
        set(R.id.new_message_body, "Please renew my prescription.");
        assertTrue(host.click("Send") instanceof ShowProviderDetailActivity);
        host.top().onBackPressed();
        host.run();
        drawer("Messages");
        assertTrue(host.describe(), host.describe().contains("[Refill] [Alex Morgan, "));
    }

    @Test
    public void aRequestToShareDependentsIsAnsweredOnTheServer() {
        // This member first lands on a screen that back leaves. Then Find care shows the pending
        // share request before the practices.
        host.signIn(null, "member", "password1").onBackPressed();
        host.run();
        assertTrue(drawer("Find care") instanceof ShareDependentsActivity);
        assertTrue(host.describe(), host.describe().contains("[Jordan Morgan asks to share your dependents: Lily Morgan.]"));
        // Sharing answers the request and goes on to the practices. The shared dependent then
        // appears among the people the visit can be for.
        assertTrue(host.click("Share") instanceof ShowPracticeProvidersActivity);

        host.click("Northshore Counseling");
        host.click("See the first available provider");
        assertTrue(host.describe(), host.describe().contains("[Mia Morgan] [Lily Morgan]"));
    }

    @Test
    public void backOnTheHomeScreenLogsOut() {
        // Back on the home screen asks whether to log out. No stays on the practices, and Yes
        // signs out.
        home();
        host.top().onBackPressed();
        host.run();
        assertTrue(host.describe(), host.describe().contains("[Do you want to log out?] [No] [Yes]"));
        host.click("No");
        assertTrue(host.top() instanceof ShowPracticeProvidersActivity);
        host.top().onBackPressed();
        host.run();
        assertTrue(host.click("Yes") instanceof SplashActivity);
        assertNull(MemberAppData.getInstance().getAccountKey());
        // Logging out this way also removes the stored device id from the app's preferences.
        assertNull(host.app.getSharedPreferences("MyPrefsFile", 0).getString("my_device_id", null));
    }

    // ---- what the member does, and what the host plays for the system

    private AndroidHost newHost() {
        // Wraps the checked IOException so tests without a throws clause can build a new host.
        try {
            return new AndroidHost();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in as a member of several practices, who lands on them. */
    private void home() {
        // The screen description is the failure message, showing where sign-in ended up if it did
        // not reach the practice list.
        assertTrue(host.describe(), host.signIn(null, "avery", "password1") instanceof ShowPracticeProvidersActivity);
    }

    /** Signs in as the member with dependents and a recent visit, past the appointment that can begin, and opens the practices from the menu, declining to share dependents. */
    private void member() {
        // Back leaves the first screen reached after sign-in, and the drawer's Find care goes
        // toward the practices.
        host.signIn(null, "member", "password1").onBackPressed();
        host.run();
        // The share request screen is answered by declining when it comes up, so each test that
        // uses member starts on the practice list.
        if (drawer("Find care") instanceof ShareDependentsActivity) {
            host.click("Don't share");
        }
        assertTrue(host.describe(), host.top() instanceof ShowPracticeProvidersActivity);
    }

    /** Opens the menu with the home button, lets the drawer slide in, picks an item. */
    private Activity drawer(String item) {
        // The screen is taken before run, so the drawer opened and pressed is the one on that
        // screen, whatever run moves to.
        Activity screen = host.top();
        // Clicking the home item of the action bar opens the drawer, as tapping the menu icon
        // would.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        DrawerLayout layout = (DrawerLayout) screen.findViewById(R.id.menu_drawer_layout);
        // The drawer animates, so its rows are not shown until it has slid fully open. find would
        // miss them before that.
        slide(layout, true);
        press(screen.findViewById(R.id.menu_drawer_list), item);
        // Waits until the drawer is fully hidden, so the next screen reads as the top without the
        // drawer partly over it.
        slide(layout, false);
        return host.run();
    }

    /** Draws frames until the drawer is open, or closed, as the display would. */
    private static void slide(DrawerLayout layout, boolean open) {
        // Gives at most 100 frames of 16 ms each, about 1.6 seconds of animation time. Opening
        // stops once isDrawerOpen is true, and closing stops once the drawer is no longer visible.
        for (int frame = 0; frame < 100 && (open ? !layout.isDrawerOpen(GravityCompat.START) : layout.isDrawerVisible(GravityCompat.START)); frame++) {
            // Moves the main looper's clock one frame ahead, and computeScroll then advances the
            // drawer's scroller to that time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    private void filter(String category, String service) {
        // Opens the category screen, then picks the category and then the service in its one list.
        host.top().findViewById(R.id.filter_button).performClick();
        assertTrue(host.run() instanceof PracticeCategoriesActivity);
        View list = host.top().findViewById(R.id.filter_list_view);
        press(list, category);
        press(list, service);
    }

    /** Taps what shows this text within a view: its nearest clickable parent, or its row in a list. */
    private Activity press(View within, String text) {
        // The assertion message lists what the screen does show when no shown text matches.
        View view = find(within, text);
        assertTrue("nothing shows " + text + ": " + host.describe(), view != null);
        // Climbs from the matched text until a view handles clicks itself or sits directly in a
        // list. For a row in a ListView the parent is the AdapterView, which the row itself does
        // not handle.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // The row's position and item id are what an item-click listener expects, so a list
            // row is clicked through performItemClick instead of performClick.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        return host.run();
    }

    private ListView list(int fragmentId) {
        // Keeps the last shown ListView in the fragment. Lists on hidden tabs are skipped, and
        // null comes back if none is shown.
        View shown = null;
        for (ListView list : all(host.top().findViewById(fragmentId), ListView.class)) {
            shown = list.isShown() ? list : shown;
        }
        return (ListView) shown;
    }

    /** The names on the cards of a tab (a card with a logo holds it too) with their badges, and "footer" for the service's card. */
    private List<String> practices(ViewPager pager, int tab) {
        List<String> names = new ArrayList<>();
        // Takes the fragment for the tab from the adapter and reads its view's RecyclerView.
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab).getView();
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.practices_recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> cards = recycler.getAdapter();
        // Each card is built and bound through the adapter instead of taken from the laid-out
        // list, so cards scrolled out of view are counted too.
        for (int i = 0; i < cards.getItemCount(); i++) {
            RecyclerView.ViewHolder card = cards.onCreateViewHolder(recycler, cards.getItemViewType(i));
            cards.onBindViewHolder(card, i);
            TextView name = (TextView) card.itemView.findViewById(R.id.practice_card_name);
            // A card without a name view is the service's footer. For other cards, "+now" and
            // "+schedule" are added when the matching badge is visible, for example
            // "Name+now+schedule".
            names.add(name == null ? "footer" : name.getText()
                    + (card.itemView.findViewById(R.id.practice_card_type_availableNow).getVisibility() == View.VISIBLE ? "+now" : "")
                    + (card.itemView.findViewById(R.id.practice_card_type_scheduling).getVisibility() == View.VISIBLE ? "+schedule" : ""));
        }
        return names;
    }

    /** Types a query in the action bar's search and submits it. The system's search manager knows the searchable screen from the manifest. */
    private Activity search(String query) throws Exception {
        Activity screen = host.top();
        // Clicking the search item of the action menu expands the SearchView, which run then lets
        // appear.
        for (ActionMenuItemView item : all(screen.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (item.getItemData().getItemId() == R.id.search) {
                item.performClick();
            }
        }
        host.run();
        SearchView view = all(screen.getWindow().getDecorView(), SearchView.class).get(0);
        XmlResourceParser parser = host.app.getResources().getXml(R.xml.searchable);
        // Moves the parser to the root element, so the attribute set reads the searchable
        // element's attributes.
        while (parser.next() != XmlResourceParser.START_TAG) {
            continue;
        }
        // SearchableInfo's constructor is not public, so reflection builds one with the attributes
        // of ShowPracticeProvidersActivity, as the search manager would from the manifest.
        java.lang.reflect.Constructor<SearchableInfo> info = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
        info.setAccessible(true);
        view.setSearchableInfo(info.newInstance(host.app, Xml.asAttributeSet(parser), new ComponentName(host.app, ShowPracticeProvidersActivity.class)));
        // The true argument submits the query, which fires the search just as pressing the search
        // key would.
        view.setQuery(query, true);
        return host.run();
    }

    /** Taps a date selector and sets the day in its picker, which offers no past dates; returns the day as the selector shows it. */
    private String pickDate(TextView selector, Calendar day) {
        // The selector is tapped with touch events instead of performClick.
        tap(selector);
        host.run();
        // The picker is the first dialog the host reports after the tap.
        DatePickerDialog picker = (DatePickerDialog) host.dialogs().get(0);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        // Today's hour and minute are set to zero, so this checks that no day before today can be
        // picked.
        assertTrue(picker.getDatePicker().getMinDate() >= today.getTimeInMillis());
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The expected text is built with Utils and its first letter made upper case. For example,
        // "monday, ..." becomes "Monday, ...".
        String date = Utils.formatAppointmentDate(host.app, day.getTime());
        return date.substring(0, 1).toUpperCase() + date.substring(1);
    }

    private TextView slot(int index) {
        GridView grid = (GridView) host.top().findViewById(R.id.provider_details_availability_grid);
        // getView without a recycled view builds a fresh view for the slot at that index.
        return (TextView) grid.getAdapter().getView(index, null, grid);
    }

    /** Signs in as a member of that one practice and picks the first time of a provider who needs payment. */
    private String requestAtNorthshore(String user) {
        // Scheduling lists providers with times; the first slot of the provider is clicked to open
        // the request screen.
        assertTrue(host.signIn(null, user, "password1") instanceof ShowPracticeProvidersActivity);
        host.click("Scheduling");
        press(list(R.id.providers), "Eve Park");
        TextView slot = slot(0);
        slot.performClick();
        assertTrue(host.run() instanceof RequestAppointmentActivity);
        // The request screen repeats the chosen time along with the provider and specialty.
        assertTrue(host.describe(), host.describe().contains(" at " + slot.getText() + "] [Eve Park, Psychology]"));
        return slot.getText().toString();
    }

    private void fillCard(String number, String code, int year) {
        set(R.id.nameOnCreditCard, "Card Holder");
        set(R.id.creditCardNumber, number);
        set(R.id.ccAddress1, "5 Tremont Street");
        set(R.id.ccCity, "Boston");
        set(R.id.ccZipCode, "02108");
        set(R.id.ccSecCode, code);
        Spinner states = (Spinner) host.top().findViewById(R.id.ccStateFilter);
        // Scans the state spinner for the item whose code is "MA", since the spinner's order is
        // set by its adapter.
        for (int i = 0; i < states.getCount(); i++) {
            if ("MA".equals(((State) states.getItemAtPosition(i)).getCode())) {
                states.setSelection(i);
            }
        }
        // Year 0 leaves both expiry spinners untouched, which tests the missing-expiry check. Any
        // other value picks month index 12 and that year index.
        if (year > 0) {
            ((Spinner) host.top().findViewById(R.id.ccMonthSpinner)).setSelection(12);
            ((Spinner) host.top().findViewById(R.id.ccYearSpinner)).setSelection(year);
        }
        // Lets queued work from the spinner selections run before the caller presses Continue.
        host.run();
    }

    /** Types over a field's text, as the keyboard edits it (which also hides its error). */
    private void set(int id, String text) {
        // Replaces the text inside the field's Editable instead of calling setText, so text
        // watchers see an edit as if typed.
        android.text.Editable field = (android.text.Editable) ((TextView) host.top().findViewById(id)).getText();
        field.replace(0, field.length(), text);
    }

    private String error(int id) {
        // String.valueOf turns a missing error into "null", so an assertEquals failure shows that
        // no error was set.
        return String.valueOf(((TextView) host.top().findViewById(id)).getError());
    }

    private String title() {
        // Reads the title from the support action bar; a missing title becomes "null".
        return String.valueOf(((AppCompatActivity) host.top()).getSupportActionBar().getTitle());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger's touch down and up on the middle of the view, given to its window. */
    private static void tap(View view) {
        // The window position plus half the width and height gives the view's centre. Both events
        // go to the root view so touch dispatch reaches the target as a finger would.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is 50 ms after the down event, a short tap rather than a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View find(View view, String text) {
        // Checks every TextView, this view included, in depth-first order. The first shown one
        // whose text equals the given text exactly wins, and null means nothing matched.
        for (TextView candidate : all(view, TextView.class)) {
            if (candidate.isShown() && text.contentEquals(candidate.getText())) {
                return candidate;
            }
        }
        return null;
    }

    private static <T extends View> List<T> all(View view, Class<T> type) {
        // Collects the view and then each child subtree in order, so results come parent first,
        // depth first, and include views that are not shown.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
