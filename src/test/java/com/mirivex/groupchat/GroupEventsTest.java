package com.mirivex.groupchat;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.subscribe.ICAL_Service;
import com.mirivex.groupchat.ui.activities.event.EventCreateActivity;
import com.mirivex.groupchat.ui.activities.event.EventsListActivity;
import com.talredex.Mirivex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.groupchat.GroupTabsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Events tab: the list, new and duplicated events, iCal feeds, subscribing and the report. */
@RunWith(RobolectricTestRunner.class)
public class GroupEventsTest extends GroupTabsTestBase {

    /**
     * The cast holds only while chat's first handler is the GroupTabsHandler; every seed and read
     * of events below goes through it and not through the app.
     */
    private GroupTabsHandler tabs() {
        return (GroupTabsHandler) chat.handlers.get(0);
    }

    /** Opens the group's Events tab and waits for its list. */
    private FragmentActivity events(String email) {
        FragmentActivity tabs = openGroup(email, "Chess Club");
        tabs.findViewById(R.id.tab_events).performClick();
        // The wait is on the "Subscribe" text, so tests start only once the adapter holds rows
        // that include the subscribe row, not while the list is still empty.
        waitFor(() -> rows(tabs).contains("Subscribe"));
        return tabs;
    }

    /** The texts of the events list's rows, one a line. */
    static String rows(FragmentActivity tabs) {
        RecyclerView list = tabs.findViewById(R.id.rv_events);
        StringBuilder sb = new StringBuilder();
        // The null checks make a missing list or adapter read as "" instead of throwing, so
        // waitFor conditions stay false until the list exists.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so every item's text is read,
            // including rows scrolled out of view.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            sb.append(texts(holder.itemView)).append('\n');
        }
        return sb.toString();
    }

    private static int count(String rows, String text) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "a x
        // a" split on "a" gives "", " x ", "", which is 3 pieces and 2 matches. Quoting makes
        // characters such as "." match literally.
        return rows.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Taps the leader's event menu and the popup's item with the text. */
    private static void menu(FragmentActivity tabs, String item) {
        tabs.findViewById(R.id.tv_new_event_leader).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = popup.getContentView();
        // Popup items are matched by their shown text, not by id, and each id whose text equals
        // item is clicked.
        for (int id : new int[]{R.id.tv_join_group, R.id.tv_create_group, R.id.tv_create_group_cancel}) {
            if (((TextView) view.findViewById(id)).getText().toString().equals(item)) view.findViewById(id).performClick();
        }
        // Idling the main looper runs the work the click posted, such as starting an activity or
        // showing a dialog, before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theListShowsAPageOfEventsRefreshesAndLoadsOlderOnes() {
        FragmentActivity tabs = events("ben@example.org");
        String rows = rows(tabs);
        // The first page starts with the header row for older events and holds 47 practice entries
        // plus the tournament.
        assertTrue(rows, rows.startsWith("Load previous events..."));
        assertEquals(47, count(rows, "Chess practice"));
        assertEquals(1, count(rows, "Spring tournament"));

        // Seeds an event directly on the server that starts 86,400,000 ms (24 h) from now and ends
        // 90,000,000 ms (25 h) from now, so only a refresh can bring it into the list.
        tabs().add("g1", "u1", "Parents evening", "Library", "", System.currentTimeMillis() + 86_400_000L,
                System.currentTimeMillis() + 90_000_000L);
        SwipeRefreshLayout refresh = tabs.findViewById(R.id.layout_swipe_refresh);
        // The listener is read from the private mListener field and called directly, because
        // setRefreshing(true) only shows the spinner and does not invoke it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> rows(tabs).contains("Parents evening"));

        // Position 0 is the "Load previous events..." header. Tapping it loads the older events,
        // which raises the practice count from 47 to 62 and drops the header.
        tap(tabs.findViewById(R.id.rv_events), 0);
        waitFor(() -> count(rows(tabs), "Chess practice") == 62);
        assertTrue(!rows(tabs).startsWith("Load previous events..."));

        // All the group's events are here now, and a refresh does not bring the header back.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The header check waits until the refresh has finished; a check made right away could
        // pass before any reply arrived.
        waitFor(() -> !refresh.isRefreshing());
        assertTrue(!rows(tabs).startsWith("Load previous events..."));
    }

    @Test
    public void aLeaderCreatesAnEvent() {
        FragmentActivity tabs = events("amy@example.org");
        menu(tabs, "New Event");
        EventCreateActivity create = open(shadowOf(tabs).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.et_event_title)).setText("Chess camp");
        ((EditText) create.findViewById(R.id.et_event_location)).setText("Hall B");
        ((EditText) create.findViewById(R.id.et_event_start)).setText("2031-07-01 10:00");
        ((EditText) create.findViewById(R.id.et_event_end)).setText("2031-07-01 15:30");
        create.findViewById(R.id.tv_save_event).performClick();
        waitFor(create::isFinishing);
        List<GroupTabsHandler.Event> all = tabs().events("g1");
        GroupTabsHandler.Event made = all.get(all.size() - 1);
        // 10:00 to 15:30 is 5.5 h, which is 5.5 × 3,600,000 = 19,800,000 ms. The expected value is
        // a double and the difference is cast to double, so both sides print the same way.
        assertEquals("Chess camp|Hall B|u1|" + (5.5 * 3600_000L), made.title + "|" + made.location + "|" + made.userId + "|" + (double) (made.end - made.start));
    }

    @Test
    public void aLeaderDuplicatesAnEvent() {
        FragmentActivity tabs = events("amy@example.org");
        menu(tabs, "Duplicate Event");
        EventsListActivity list = open(shadowOf(tabs).getNextStartedActivity());
        ListView events = list.findViewById(R.id.lv_events);
        int tournament = -1;
        // The loop keeps the last match, and tournament stays -1 if no row starts with "Spring
        // tournament".
        for (int i = 0; i < events.getCount(); i++) if (events.getItemAtPosition(i).toString().startsWith("Spring tournament")) tournament = i;
        shadowOf(events).performItemClick(tournament);
        EventCreateActivity create = open(shadowOf(list).getNextStartedActivity());
        // Picking an event opens the create screen filled in from it, so only the times are
        // changed before saving.
        assertEquals("Gym", ((EditText) create.findViewById(R.id.et_event_location)).getText().toString());
        ((EditText) create.findViewById(R.id.et_event_start)).setText("2031-05-02 09:00");
        ((EditText) create.findViewById(R.id.et_event_end)).setText("2031-05-02 15:00");
        create.findViewById(R.id.tv_save_event).performClick();
        waitFor(create::isFinishing);
        long copies = tabs().events("g1").stream().filter(e -> e.title.equals("Spring tournament") && e.location.equals("Gym")).count();
        // The two matches are the original tournament and the saved copy with the same title and
        // location.
        assertEquals(2, copies);
    }

    @Test
    public void aLeaderAddsAnICalFeed() {
        FragmentActivity tabs = events("amy@example.org");
        menu(tabs, "+ Add iCal to Calendar");
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("http://127.0.0.1:8311/v1/groupchat/holidays.ics");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> rows(tabs).contains("Spring break"));
        // The stored event carries the feed's iCal UID, which shows it came from reading the feed.
        assertTrue(tabs().events("g1").stream().anyMatch(e -> e.title.equals("Spring break") && "holiday-1@school".equals(e.icalUid)));
    }

    @Test
    public void aBadICalFeedShowsTheServersMessage() {
        FragmentActivity tabs = events("amy@example.org");
        menu(tabs, "+ Add iCal to Calendar");
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText("http://127.0.0.1:8311/v1/groupchat/none.ics");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "That calendar could not be read.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSubscribeRowCopiesTheLinkAndSubscribesTheCalendar() {
        FragmentActivity tabs = events("ben@example.org");
        RecyclerView list = tabs.findViewById(R.id.rv_events);
        // The subscribe row is the adapter's last item.
        View row = row(list, list.getAdapter().getItemCount() - 1);
        row.findViewById(R.id.tv_subscribe).performClick();
        // The first dialog's positive button copies the feed link, which names group g1 on the
        // stub at port 8312.
        press(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("http://127.0.0.1:8312/v1/events/ical?gid=g1&"));

        // Once the calendar permissions are granted and an account name is stored, the second tap
        // goes down the calendar-subscription path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS);
        DataManager.getInstance().setString("key_account_name", "ben@example.org");
        row.findViewById(R.id.tv_subscribe).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        SharedPreferences prefs = tabs.getSharedPreferences("ical_prefs", Context.MODE_PRIVATE);
        assertEquals("g1", prefs.getString("ical_g1", null));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started earlier, so the queue is read until the
        // ICAL_Service intent comes up.
        while (!service.getComponent().getClassName().equals(ICAL_Service.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("ben@example.org", service.getStringExtra("calenderEmailAddress"));
        // onHandleIntent is protected, so it is called by reflection on a service built from the
        // same intent, which runs the fetch in the test thread.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(ICAL_Service.class, service).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, service));
        assertEquals(1, tabs().icalFetches("g1"));
    }

    @Test
    public void theReportIsSharedAsAPdf() throws Exception {
        // The storage permission is granted before the tab opens, so the share path can write the
        // report.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity tabs = events("ben@example.org");
        RecyclerView list = tabs.findViewById(R.id.rv_events);
        row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.tv_share).performClick();
        // A one-element array lets the lambda store the started intent, because a captured local
        // must be effectively final.
        Intent[] share = new Intent[1];
        waitFor(() -> (share[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        assertEquals("application/pdf", share[0].getType());
        Uri uri = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = tabs.getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to one char, so the PDF bytes survive the conversion. PDF
            // strings escape parentheses, so "(Gym)" appears as \(Gym\), written here with doubled
            // Java backslashes.
            String pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(Events of Chess Club) Tj") && pdf.contains("Spring tournament \\(Gym\\)"));
        }
    }
}
