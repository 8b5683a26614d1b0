/*
 * Robolectric tests of the group's messages tab, using Amy Lee as the leader and Ben Ortiz as a
 * member, against the GroupChatServer stub held in chat. Messages are either seeded directly on
 * the server with post() or sent through the compose bar with send(), which waits for the list to
 * grow and then returns the server's newest record. Each attachment test opens a screen from a
 * compose icon, fills it in through answer(), checks the preview on the tab and then the fields
 * the server stored. Chess Club starts with two messages on the server, and the counts below build
 * on that.
 */
package com.mirivex.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubs.groupchat.GroupChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab: the list, and each kind of message a leader sends. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessagesTest extends GroupChatTestBase {

    /**
     * Seeds a message on the server as uid without going through the app, with the text under the
     * "ms" parameter.
     */
    private void post(String uid, String gid, String text) {
        Map<String, String> p = new HashMap<>();
        p.put("ms", text);
        chat.post(uid, gid, p, TimeZone.getDefault());
    }

    private static int count(FragmentActivity tabs) {
        // Counts adapter items rather than visible children, so rows off screen are included.
        return ((RecyclerView) tabs.findViewById(R.id.rv_data)).getAdapter().getItemCount();
    }

    private GroupChatServer.Message last() {
        // The newest record is taken to be the last entry in g1's list, and send() relies on it
        // being the message just sent.
        List<GroupChatServer.Message> all = chat.messages("g1");
        return all.get(all.size() - 1);
    }

    /** Types the text, taps Send, and waits until the server has the message and the list shows it. */
    private GroupChatServer.Message send(FragmentActivity tabs, String text) {
        EditText message = tabs.findViewById(R.id.et_message);
        // The field gets focus as it would when typing; textIsSentWhenNoViewHasFocus covers
        // sending without focus.
        shadowOf(tabs).setCurrentFocus(message);
        message.setText(text);
        // The count is taken before the tap, so the wait ends only when a new row has been added.
        int before = count(tabs);
        tabs.findViewById(R.id.tv_send_message).performClick();
        waitLong(() -> count(tabs) > before);
        return last();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListLoadsPagesOlderPagesAndRefreshes() throws Exception {
        // The 23 posted messages plus the group's existing two make 25, and the first page holds
        // 20 of them.
        for (int i = 1; i <= 23; i++) post("u1", "g1", "Note " + i);
        FragmentActivity tabs = openGroup("ben@example.org", "Chess Club");
        assertEquals(20, count(tabs));

        ((RecyclerView) tabs.findViewById(R.id.rv_data)).scrollBy(0, 100000);
        // Scrolling far past the end loads the older page, bringing all 25. The list runs newest
        // first, so Amy's welcome message, the oldest, comes last.
        waitLong(() -> count(tabs) == 25);
        assertTrue(rows(tabs).endsWith("Amy Lee|Welcome to the Chess Club!|\n"));

        post("u1", "g1", "Fresh news");
        // The refresh listener is private, so it is fetched by reflection and called the way a
        // swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tabs.findViewById(R.id.layout_swipe_refresh))).onRefresh();
        runServices();
        // After any started services have run, the list gains a 26th row with the new message at
        // the top.
        waitFor(() -> count(tabs) == 26);
        assertTrue(rows(tabs).startsWith("Amy Lee|Fresh news|\n"));
    }

    @Test
    public void aLeaderSendsText() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        GroupChatServer.Message sent = send(tabs, "Bring snacks & boards");
        assertEquals("Bring snacks & boards", sent.message);
        // Plain text is sent with type "a" and an important flag of "0".
        assertEquals("a", sent.messageType);
        assertEquals("0", sent.important);
        assertTrue(rows(tabs).startsWith("Amy Lee|Bring snacks & boards|\n"));
    }

    @Test
    public void textIsSentWhenNoViewHasFocus() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        ((EditText) tabs.findViewById(R.id.et_message)).setText("See you at noon");
        tabs.findViewById(R.id.tv_send_message).performClick();
        // Without focus the tap still sends, so the wait checks the server's newest message
        // instead of the row count.
        waitLong(() -> "See you at noon".equals(last().message));
    }

    @Test
    public void anImportantMessage() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_important).performClick();
        assertEquals("1", send(tabs, "No club today").important);
    }

    @Test
    public void aScheduledMessage() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_event).performClick();
        // DatePicker months count from 0, so 4 is May and the chosen moment is 2030-05-12 09:30,
        // which the server receives as "yyyy-MM-dd HH:mm".
        answer(tabs, screen -> {
            ((DatePicker) screen.findViewById(R.id.dp_date)).updateDate(2030, 4, 12);
            ((TimePicker) screen.findViewById(R.id.tp_time)).setHour(9);
            ((TimePicker) screen.findViewById(R.id.tp_time)).setMinute(30);
            screen.findViewById(R.id.tv_done).performClick();
        });
        assertEquals("* Scheduled: Sun, May, 12th 2030 09:30", text(tabs, R.id.tv_schedule));
        GroupChatServer.Message sent = send(tabs, "Bus leaves soon");
        assertEquals("1", sent.isScheduled);
        assertEquals("2030-05-12 09:30", sent.scheduledTime);
        assertTrue(rows(tabs).startsWith("Amy Lee|Bus leaves soon|\n"));
    }

    @Test
    public void aLocation() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_location).performClick();
        // Latitude and longitude reach the server as typed, and checking the satellite box gives
        // the map type "hybrid".
        answer(tabs, screen -> {
            ((EditText) screen.findViewById(R.id.et_location)).setText("City Library");
            ((EditText) screen.findViewById(R.id.et_address)).setText("12 Main St");
            ((EditText) screen.findViewById(R.id.et_latitude)).setText("40.7128");
            ((EditText) screen.findViewById(R.id.et_longitude)).setText("-74.006");
            ((CheckBox) screen.findViewById(R.id.cb_satellite)).setChecked(true);
            screen.findViewById(R.id.tv_done).performClick();
        });
        assertEquals("12 Main St", text(tabs, R.id.tv_address));
        GroupChatServer.Message sent = send(tabs, "Meet here");
        assertEquals("location", sent.messageType);
        assertEquals("40.7128", sent.latitude);
        assertEquals("-74.006", sent.longitude);
        assertEquals("hybrid", sent.mapType);
        // A location row reads "Location: <name>, <address>".
        assertTrue(rows(tabs).startsWith("Amy Lee|Meet here|Location: City Library, 12 Main St\n"));
    }

    @Test
    public void aPlaceWithoutCoordinatesIsNotAttached() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_location).performClick();
        // Only an address is typed; with no coordinates, a toast refuses the place and no
        // attachment is shown.
        answer(tabs, screen -> {
            ((EditText) screen.findViewById(R.id.et_address)).setText("Somewhere");
            screen.findViewById(R.id.tv_done).performClick();
        });
        assertEquals("Please select proper location.", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.findViewById(R.id.layout_location_attachment).isShown());
    }

    @Test
    public void aPoll() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_polls).performClick();
        // Only two options are filled in, so option3 reaches the server as "".
        answer(tabs, screen -> {
            ((EditText) screen.findViewById(R.id.et_question)).setText("Where to meet?");
            ((CheckBox) screen.findViewById(R.id.cb_poll)).setChecked(true);
            ((EditText) screen.findViewById(R.id.et_option1)).setText("Gym");
            ((EditText) screen.findViewById(R.id.et_option2)).setText("Library");
            screen.findViewById(R.id.tv_done).performClick();
        });
        assertEquals("Where to meet?", text(tabs, R.id.tv_question));
        // The poll is sent with empty message text, and its row lists the question followed by one
        // bullet per option.
        GroupChatServer.Message sent = send(tabs, "");
        assertEquals("mcq", sent.messageType);
        assertArrayEquals(new String[]{"Where to meet?", "Gym", "Library", ""},
                new String[]{sent.question, sent.option1, sent.option2, sent.option3});
        assertTrue(rows(tabs).startsWith("Amy Lee||Poll: Where to meet?\n• Gym\n• Library\n"));
    }

    /** Picks the first n of n photos in the device's pictures folder. */
    private void pickPhotos(FragmentActivity tabs, int n) throws Exception {
        // Each file is three bytes with the last set to its index, so the n photos differ from one
        // another.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (int i = 0; i < n; i++) Files.write(new File(pictures, "p" + i + ".jpg").toPath(), new byte[]{1, 2, (byte) i});
        // The camera icon opens a chooser dialog; item 1 picks from the library, and item 0, used
        // in aPhotoFromTheCamera, takes a new photo.
        tabs.findViewById(R.id.iv_camera).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        answer(tabs, screen -> {
            ListView list = screen.findViewById(R.id.lv_images);
            // Checks positions 0 to n-1 in the image list, then confirms.
            for (int i = 0; i < n; i++) list.setItemChecked(i, true);
            screen.findViewById(R.id.tv_done).performClick();
        });
    }

    @Test
    public void photosFromTheLibrary() throws Exception {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        pickPhotos(tabs, 2);
        assertTrue(tabs.findViewById(R.id.layout_photo_attachment).isShown());
        GroupChatServer.Message sent = send(tabs, "Club photos");
        assertEquals("photo", sent.messageType);
        assertEquals(2, sent.photos.size());
        assertTrue(rows(tabs).startsWith("Amy Lee|Club photos|2 photos\n"));
    }

    @Test
    public void morePhotosThanThePreviewHolds() throws Exception {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        pickPhotos(tabs, 6);
        // Six photos switch the preview to the five-image layout, yet all six are sent.
        assertTrue(tabs.findViewById(R.id.layout_five_images).isShown());
        assertEquals(6, send(tabs, "").photos.size());
    }

    @Test
    public void aPhotoFromTheCamera() throws Exception {
        Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        // Robolectric's package manager resolves no activity for ACTION_IMAGE_CAPTURE unless one
        // is registered, so a dummy camera is added for the app to find.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_camera).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        Intent shot = shadowOf(tabs).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = tabs.getContentResolver().openOutputStream(output)) {
            // Writing to the output Uri acts as the camera saving its shot. The result then comes
            // back with no data because the image is already at that Uri.
            out.write(new byte[]{9, 8, 7});
        }
        shadowOf(tabs).receiveResult(shot, Activity.RESULT_OK, null);
        GroupChatServer.Message sent = send(tabs, "Snapshot");
        assertEquals(1, sent.photos.size());
        // The stored upload is named after the last path segment of the photo URL the server
        // recorded, and its bytes must match what the camera wrote.
        File stored = chat.uploads().resolve(sent.photos.get(0).substring(sent.photos.get(0).lastIndexOf('/') + 1)).toFile();
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void aMemberDoesNotSeeAScheduledMessageBeforeItsTime() {
        Map<String, String> p = new HashMap<>();
        p.put("ms", "Surprise party");
        // iso "1" marks the message as scheduled and st sets it for 2030, so Ben's list holds only
        // the two earlier messages.
        p.put("iso", "1");
        p.put("st", "2030-05-12 09:30");
        chat.post("u1", "g1", p, TimeZone.getDefault());
        FragmentActivity tabs = openGroup("ben@example.org", "Chess Club");
        assertFalse(rows(tabs).contains("Surprise party"));
        assertEquals(2, count(tabs));
    }

    @Test
    public void aStaleSessionIsRefused() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        // Replacing the app's security token makes the server treat the send as coming from an
        // expired session.
        com.talredex.Mirivex.ApplicationController.ApplicationController.securityToken = "stale";
        EditText message = tabs.findViewById(R.id.et_message);
        shadowOf(tabs).setCurrentFocus(message);
        message.setText("Hello");
        tabs.findViewById(R.id.tv_send_message).performClick();
        waitFor(() -> "Your session has expired. Please sign in again.".equals(ShadowToast.getTextOfLatestToast()));
        // There are still two messages, so the refused send stored nothing.
        assertEquals(2, chat.messages("g1").size());
    }

    @Test
    public void aFile() throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "agenda.pdf");
        Files.write(file.toPath(), "%PDF agenda".getBytes());
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_attachment).performClick();
        // The attachment icon starts a document picker for a result, and the test answers it with
        // the Uri of a file in the cache dir.
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("agenda.pdf", text(tabs, R.id.tv_file_attachment));
        GroupChatServer.Message sent = send(tabs, "Agenda");
        assertEquals("file", sent.messageType);
        assertEquals("agenda.pdf", sent.attachmentName);
        // The upload is named after the last path segment of the attachment URL, and its contents
        // must equal the picked file's bytes.
        File stored = chat.uploads().resolve(sent.attachment.substring(sent.attachment.lastIndexOf('/') + 1)).toFile();
        assertEquals("%PDF agenda", new String(Files.readAllBytes(stored.toPath())));
        // A file row reads "File: <name>".
        assertTrue(rows(tabs).startsWith("Amy Lee|Agenda|File: agenda.pdf\n"));
    }

    @Test
    public void aFileOverTheLimitIsRefused() throws Exception {
        // The post limit is set to 1, which the dialog reports as 1MB, and the 2 MiB file written
        // below goes over it.
        DataManager.getInstance().setInt("key_post_max_size", 1);
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "video.mov");
        Files.write(file.toPath(), new byte[2 * 1024 * 1024]);
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.iv_attachment).performClick();
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("Files larger than 1MB are not supported",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(tabs.findViewById(R.id.layout_file_attachment_base).isShown());
        // After the refusal, no copy of the file is left in the app's downloads folder.
        assertFalse(new File(tabs.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "video.mov").exists());
    }
}
