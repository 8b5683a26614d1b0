package com.talredex.Mirivex.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gcm.GCMRegistrar;
import com.mirivex.groupchat.GroupChatTestBase;
import com.mirivex.groupchat.task.RegisterGCM;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.member.PendingMembersActivity;
import com.mirivex.groupchat.ui.fragments.EventsFragment;
import com.mirivex.groupchat.ui.fragments.MembersFragment;
import com.mirivex.groupchat.ui.fragments.MessageFragment;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.NewsDetails;
import com.talredex.Mirivex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration with the servers, and pushes turned into notifications or broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest extends GroupChatTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void noGroupOpen() {
        // These ApplicationController fields are static and keep their values from one test to the
        // next, so each test starts with no group screen recorded.
        ApplicationController.messageListGroupId = null;
        ApplicationController.eventsGroupId = ApplicationController.membersGroupId = null;
        // The location test waits for this flag to turn true, so it must start false.
        ApplicationController.isPushCheckDone = false;
    }

    /** The GCM service's part: the intents its receiver started, handled by GCMService. */
    private void runGcm() {
        // Idling the main looper first lets the receiver run and start its services.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Keeps taking started services until none remain; intents for any service other than
        // GCMService are drained and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(GCMService.class.getName())) {
                // handleIntent runs the service's work synchronously on the test thread, so its
                // notifications exist when runGcm returns.
                Robolectric.buildIntentService(GCMService.class, intent).create().handleIntent();
            }
        }
    }

    private void push(String json) throws Exception {
        // The JSON payload is URL-encoded before it is handed to deliver.
        GCMRegistrar.deliver(app, URLEncoder.encode(json, "UTF-8"));
        runGcm();
    }

    /** Signs in as the user and lets the group list store the user's groups. */
    private void signInAndListGroups(String email) {
        GroupListActivity list = open(signIn(email, "secret"));
        ListView groups = list.findViewById(R.id.lv_groups);
        // Two groups in the adapter show the user's groups have loaded and been stored.
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
    }

    private Notification latest() {
        Notification[] all = shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
        // Takes the last notification in the order the shadow returns them; with none posted, the
        // index -1 throws.
        return all[all.length - 1];
    }

    private static Intent target(android.app.PendingIntent pending) {
        // The saved intent is the one the pending intent would launch when tapped.
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void acceptingPushRegistersTheTokenWithBothServers() throws Exception {
        // A stored uid lets the chat server record the token against user u2.
        app.getSharedPreferences("u360prefs", 0).edit().putString("key_uid", "u2").commit();
        open(launch());
        // Accepts the push prompt shown on launch, which starts the registration.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !chat.pushRegistrations.isEmpty());
        String stored = new String(Files.readAllBytes(data.resolve("pushregistrations.jsonl")), "UTF-8");
        Map<String, String> group = chat.pushRegistrations.get(0);
        assertEquals("u2", group.get("uid"));
        assertEquals("1", group.get("fcm"));
        // The content server's stored line must carry the same token that the chat server
        // received.
        assertTrue(stored, stored.contains("\"token\":\"" + group.get("token") + "\"") && stored.contains("\"uid\":\"u2\""));
    }

    @Test
    public void gcmRegistrationSendsTheTokenTypeAndLocation() throws Exception {
        launch();
        app.getSharedPreferences("u360prefs", 0).edit().putString("usertype", "student").commit();
        // Starts GCM registration; runGcm then delivers the registration result to GCMService.
        new RegisterGCM(app).RegisterReceiver();
        runGcm();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(regId, regId.startsWith("gcm-"));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-74.25);
        // The fix is sent again on every poll so that a listener registered later still receives
        // it; the wait ends once isPushCheckDone turns true.
        waitFor(() -> {
            shadowOf(locations).simulateLocation(fix);
            return ApplicationController.isPushCheckDone;
        });
        String stored = new String(Files.readAllBytes(data.resolve("pushregistrations.jsonl")), "UTF-8");
        // The stored line carries the coordinates and the gcm flag as strings.
        assertTrue(stored, stored.contains("\"token\":\"" + regId + "\"") && stored.contains("\"usertype\":\"student\"")
                && stored.contains("\"latitude\":\"40.5\"") && stored.contains("\"gcm\":\"1\""));
    }

    @Test
    public void campusNewsPushOpensTheNewsItem() throws Exception {
        // codesegmentid "1" makes this a campus news push, and itemguid names the item within the
        // news feed.
        push("{\"title\":\"Science fair\",\"subtitle\":\"Winners announced\",\"codesegmentid\":\"1\","
                + "\"url\":\"http://127.0.0.1:8311/v1/links.html\",\"itemguid\":\"news-42\"}");
        Notification n = latest();
        assertEquals("Science fair", shadowOf(n).getContentTitle().toString());
        assertEquals("Winners announced", shadowOf(n).getContentText().toString());
        Intent tap = target(n.contentIntent);
        assertEquals(NewsDetails.class.getName(), tap.getComponent().getClassName());
        assertEquals("news-42", tap.getStringExtra("guid"));
        // The tapped intent names the content server's news feed, with a query string added.
        assertTrue(tap.getStringExtra("feedURL").startsWith("http://127.0.0.1:8311/v1/news.xml?"));
        NewsDetails details = open(tap);
        assertEquals("Science fair", text(details, R.id.common_topbar_title));
        waitFor(() -> !text(details, R.id.bulletins_details_title).isEmpty());
        // The details screen shows the feed item's own title, date string and description, not the
        // push's title.
        assertEquals("Science fair winners announced|Fri, 03 May 2024 15:30:00 -0500|First place went to the robotics club for its solar rover.",
                text(details, R.id.bulletins_details_title) + "|" + text(details, R.id.bulletins_details_date) + "|"
                        + text(details, R.id.bulletins_details_desc).trim());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The details a campus push opens: title, day, time, place and text. */
    private String details(String json) throws Exception {
        // Pushes the payload, opens what the latest notification would launch and joins the five
        // detail fields, each trimmed and followed by "|".
        push(json);
        android.app.Activity details = open(target(latest().contentIntent));
        waitFor(() -> !text(details, R.id.calendar_details_title).isEmpty());
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.calendar_details_title, R.id.calendar_details_date, R.id.calendar_details_time,
                R.id.calendar_details_location, R.id.calendar_details_desc}) {
            sb.append(text(details, id).trim()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void athleticsSchedulePushOpensTheGame() throws Exception {
        // The expected day and time are formatted from the feed's timestamp in the JVM's default
        // time zone, so the check holds wherever the test runs.
        Date game = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse("Sat, 11 May 2024 14:30:00 -0500");
        assertEquals("Eagles vs. Lincoln Lions|" + new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.US).format(game) + "|"
                        + new SimpleDateFormat("hh:mm aa", Locale.US).format(game) + "|Riverside Field|Varsity baseball, league semifinal.|",
                details("{\"title\":\"Baseball\",\"subtitle\":\"Semifinal on Saturday\",\"codesegmentid\":\"2\","
                        + "\"codeidentifier\":\"athletics_schedule\",\"url\":\"\",\"itemguid\":\"ath-8\"}"));
    }

    @Test
    public void calendarPushOpensTheEvent() throws Exception {
        java.util.Calendar day = java.util.Calendar.getInstance();
        // The concert sits two days from today, so the expected date is computed from the current
        // calendar while the times stay fixed.
        day.add(java.util.Calendar.DAY_OF_MONTH, 2);
        assertEquals("Winter concert|" + new SimpleDateFormat("EEEE, MMM dd yyyy").format(day.getTime())
                        + "|07:00 PM - 09:00 PM|Auditorium|Choir and orchestra.|",
                details("{\"title\":\"Concert\",\"subtitle\":\"Winter concert\",\"codesegmentid\":\"3\","
                        + "\"url\":\"\",\"itemguid\":\"ev-concert\"}"));
    }

    @Test
    public void groupMessagePushOpensTheGroupsMessagesTab() throws Exception {
        signInAndListGroups("amy@example.org");
        // A type 2 push for BAND22 with badgecount 3 must also set
        // ApplicationController.badgeCount to 3.
        push("{\"gi\":\"BAND22\",\"type\":2,\"badgecount\":3,\"title\":\"Marching Band\",\"subtitle\":\"Amy: Practice at 5\"}");
        Notification n = latest();
        assertEquals("Amy: Practice at 5", shadowOf(n).getContentText().toString());
        assertEquals(3, ApplicationController.badgeCount);
        Intent tap = target(n.contentIntent);
        assertEquals(TabActivity.class.getName(), tap.getComponent().getClassName());
        // key_fragment 0 selects the messages tab of TabActivity.
        assertEquals(0, tap.getIntExtra("key_fragment", -1));
        TabActivity tabs = open(tap);
        assertEquals("Marching Band", ((TextView) tabs.findViewById(R.id.tv_group_name)).getText().toString());
    }

    @Test
    public void groupMessagePushForTheOpenGroupIsABroadcast() throws Exception {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        // The notification count before the push, compared afterwards, shows that no notification
        // was added.
        int posted = shadowOf(manager).size();
        push("{\"gi\":\"CHESS1\",\"type\":2,\"title\":\"Chess Club\",\"subtitle\":\"Amy: Board 3 is free\"}");
        assertEquals(posted, shadowOf(manager).size());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "message_received".equals(i.getAction())).findFirst().get();
        assertEquals("CHESS1", sent.getStringExtra("gid"));
    }

    @Test
    public void joinRequestPushOffersAcceptAndReject() throws Exception {
        signInAndListGroups("amy@example.org");
        // A type 1 push with ruid asks for user u3 to join CHESS1 and gets Accept and Reject
        // actions.
        push("{\"gi\":\"CHESS1\",\"type\":1,\"ruid\":\"u3\",\"title\":\"Chess Club\",\"subtitle\":\"Cara Diaz asks to join\"}");
        Notification n = latest();
        assertEquals(2, n.actions.length);
        assertEquals("Accept", n.actions[0].title.toString());
        assertEquals("Reject", n.actions[1].title.toString());
        Intent accept = target(n.actions[0].actionIntent), reject = target(n.actions[1].actionIntent);
        assertEquals(PendingMembersActivity.class.getName(), accept.getComponent().getClassName());
        assertEquals("APPROVE", accept.getAction());
        // Accept carries status 1 and Reject status 2, each addressed to PendingMembersActivity
        // with its own action string.
        assertEquals(1, accept.getIntExtra("key_approval_status", 0));
        assertEquals("REJECT", reject.getAction());
        assertEquals(2, reject.getIntExtra("key_approval_status", 0));
        assertEquals("u3", reject.getStringExtra("key_member_id"));
        PendingMembersActivity pending = open(reject);
        assertEquals("Pending members of Chess Club", text(pending, R.id.common_topbar_title));
        waitFor(() -> chat.member("u3", "g1") == null);
        assertEquals(0, shadowOf(manager).size());
        waitFor(() -> pending.findViewById(R.id.layout_no_data).isShown());
    }

    /** The screen a group push opens, as its notification is tapped. */
    private Fragment tabOf(String json) throws Exception {
        push(json);
        FragmentActivity tabs = open(target(latest().contentIntent));
        // The tab a push opens is the fragment in fragment_container.
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eventAndMemberPushesOpenTheirTabs() throws Exception {
        signInAndListGroups("amy@example.org");
        // A type 4 push opens the events tab, and a type 1 push without ruid opens the members
        // tab.
        assertTrue(tabOf("{\"gi\":\"CHESS1\",\"type\":4,\"title\":\"Chess Club\",\"subtitle\":\"New event\"}") instanceof EventsFragment);
        assertTrue(tabOf("{\"gi\":\"BAND22\",\"type\":1,\"title\":\"Marching Band\",\"subtitle\":\"Cara joined\"}") instanceof MembersFragment);
    }

    @Test
    public void pushToALoneLeaderOpensTheInvitationOnce() throws Exception {
        // With u2's membership of g2 set to pending, the first message push opens an invitation
        // instead of the messages tab.
        chat.member("u2", "g2").status = "pending";
        signInAndListGroups("amy@example.org");
        String hello = "{\"gi\":\"BAND22\",\"type\":2,\"title\":\"Marching Band\",\"subtitle\":\"Amy: Hello?\"}";
        Fragment invite = tabOf(hello);
        assertEquals("Join \"Marching Band\" with the group code BAND22",
                ((TextView) invite.getView().findViewById(R.id.tv_invite_text)).getText().toString());
        // The invitation has been seen: the next push opens the messages tab that it names.
        assertTrue(tabOf(hello) instanceof MessageFragment);
    }

    @Test
    public void pushForAnotherGroupUserIsDropped() throws Exception {
        signInAndListGroups("amy@example.org");
        push("{\"uid\":\"u2\",\"gi\":\"BAND22\",\"type\":2,\"title\":\"Marching Band\",\"subtitle\":\"For Ben\"}");
        // The same message push, carrying uid u2, posts nothing.
        assertEquals(0, shadowOf(manager).size());
    }
}
