/*
 * Drives the group chat's Photos tab under Robolectric against the shared `chat` server object.
 * Each test seeds messages with seed(), opens the tab with photos(), and then checks lists,
 * dialogs, started intents and toasts. grid() finds a page's RecyclerView inside the Photos
 * fragment's child fragments, and openOnlyItem() combines photos(), grid() and row() to start the
 * full-screen viewer on a single item. Uploads pick a menu entry with choose() and then receive a
 * faked activity result, and last() reads their effect back from the server. resolvable()
 * registers an activity for an intent so the package manager resolves it.
 */
package com.mirivex.groupchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.ui.activities.photo.PhotoViewPagerActivity;
import com.mirivex.groupchat.ui.activities.photo.fragments.FilesTabFragment;
import com.mirivex.groupchat.ui.activities.photo.fragments.PhotosTabFragment;
import com.mirivex.groupchat.ui.fragments.PhotosFragment;
import com.mirivex.groupchat.utilities.FileUtils;
import com.talredex.Mirivex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import stubs.groupchat.GroupChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Photos tab: the photo grid and files, uploads, the full-screen viewer, deleting and opening files. */
@RunWith(RobolectricTestRunner.class)
public class GroupPhotosTest extends GroupTabsTestBase {
    /**
     * Attachment URL of the single file message; seed() sets it when given no photos, and
     * aFileOpensInAViewer expects the view intent to carry exactly this URI. The file-list row for
     * it is expected to read only minutes.pdf.
     */
    private static final String FILE = "http://127.0.0.1:8312/v1/files/1a2b_____minutes.pdf";

    /** Puts a message with photos (or, with none, the minutes file) from the user on the server. */
    private GroupChatServer.Message seed(String uid, String... photos) {
        // The post gets an empty extras map and the default time zone, then becomes a photo or
        // file message by mutating the returned object. Later assertions read deletions and
        // approvals back from this same object.
        GroupChatServer.Message m = chat.post(uid, "g1", new HashMap<>(), TimeZone.getDefault());
        // No photo names means a file message: seed("u1") yields type file with attachment FILE
        // and empty photo lists.
        m.messageType = photos.length > 0 ? "photo" : "file";
        if (photos.length == 0) m.attachment = FILE;
        for (String p : photos) {
            m.photos.add("http://127.0.0.1:8312/v1/files/" + p);
            // photos and photoApproved are parallel lists, one flag per photo at the same index,
            // and every seeded photo starts approved.
            m.photoApproved.add(true);
        }
        return m;
    }

    /**
     * Opens the Chess Club group as the given account and switches to the Photos tab. It returns
     * only once both the photo page and the file page have a grid with an adapter, so callers can
     * read item counts without hitting a null adapter.
     */
    private FragmentActivity photos(String email) {
        FragmentActivity tabs = openGroup(email, "Chess Club");
        tabs.findViewById(R.id.tab_photos).performClick();
        waitFor(() -> grid(tabs, PhotosTabFragment.class) != null && grid(tabs, FilesTabFragment.class) != null);
        return tabs;
    }

    /** The grid of the Photos tab's page of that class, once it has an adapter. */
    private static RecyclerView grid(FragmentActivity tabs, Class<? extends Fragment> page) {
        // The pages are children of the PhotosFragment, not of the activity, so the search goes
        // one level down into each PhotosFragment's child fragment manager.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof PhotosFragment)) continue;
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                // A page whose view is not created yet is skipped. The first matching page that
                // has a view decides the result, even while its adapter is still null.
                if (page.isInstance(child) && child.getView() != null) {
                    RecyclerView list = child.getView().findViewById(R.id.recycler_view);
                    // Returning null until the adapter is set lets photos() use this method as its
                    // readiness check.
                    return list.getAdapter() == null ? null : list;
                }
            }
        }
        return null;
    }

    /** Ben opens the only item of the Photos tab's page of that class in the viewer. */
    private PhotoViewPagerActivity openOnlyItem(Class<? extends Fragment> page) {
        FragmentActivity tabs = photos("ben@example.org");
        RecyclerView list = grid(tabs, page);
        // The wait requires exactly one item, so a caller must seed a single message holding one
        // photo, or one file message.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Clicking the first row starts the viewer, and open() then builds that activity from the
        // started intent.
        row(list, 0).performClick();
        return open(shadowOf(tabs).getNextStartedActivity());
    }

    /** Picks the item of the latest list dialog. */
    private static void choose(int item) {
        // The most recent dialog must be an AlertDialog with a list, such as the add-photo,
        // add-file or share menu; any other dialog makes the cast throw.
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The same index is passed as position and id. Idling the main looper then runs the click
        // handler and anything it posts before the test continues.
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static void resolvable(Intent intent) {
        // A minimal ResolveInfo with only a package and class name is enough for Robolectric's
        // package manager shadow to return one match for the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private GroupChatServer.Message last() {
        // The newest message of group g1, which is the one an upload has just posted; on an empty
        // list get(-1) throws.
        List<GroupChatServer.Message> all = chat.messages("g1");
        return all.get(all.size() - 1);
    }

    @Test
    public void theTabsListTheGroupsPhotosAndFiles() {
        // Two photos in one message count as two grid items, while the file message adds one row
        // to the file page and none to the grid.
        seed("u2", "a1_____board.jpg", "a2_____pieces.jpg");
        seed("u1");
        FragmentActivity tabs = photos("ben@example.org");
        waitFor(() -> grid(tabs, PhotosTabFragment.class).getAdapter().getItemCount() == 2);
        RecyclerView files = grid(tabs, FilesTabFragment.class);
        waitFor(() -> files.getAdapter().getItemCount() == 1);
        assertEquals("minutes.pdf", texts(row(files, 0)));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploaded() throws Exception {
        // Registering a handler for the capture action makes that intent resolve under
        // Robolectric; the test then reads EXTRA_OUTPUT from the request.
        resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        FragmentActivity tabs = photos("amy@example.org");
        tabs.findViewById(R.id.iv_add_photo).performClick();
        // Entry 0 of the add-photo menu is the one that must start the capture request read on the
        // next line.
        choose(0);
        Intent camera = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // Writes a few bytes to the output URI the app put in the request, as a camera app would,
        // before RESULT_OK is delivered with no data.
        try (OutputStream out = tabs.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        shadowOf(tabs).receiveResult(camera, Activity.RESULT_OK, null);
        waitLong(() -> "Photo added successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The upload must post one photo message from u1, whose single photo is already approved.
        assertEquals("u1|photo|1|true", last().userId + "|" + last().messageType + "|" + last().photos.size() + "|" + last().photoApproved.get(0));
        waitFor(() -> grid(tabs, PhotosTabFragment.class).getAdapter().getItemCount() == 1);
    }

    @Test
    public void aVideoIsCompressedAndUploaded() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // Writes a short byte header to a temporary .mp4 file; its file URI is later returned as
        // the upload screen's result data.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        FragmentActivity tabs = photos("amy@example.org");
        tabs.findViewById(R.id.iv_add_files).performClick();
        // Entry 1 of the add-file menu must start an activity for result whose REQUEST extra is
        // 601.
        choose(1);
        Intent uploader = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(601, uploader.getIntExtra("REQUEST", 0));
        shadowOf(tabs).receiveResult(uploader, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        waitLong(() -> last().attachment != null);
        // The uploaded name must be VID_, eight digits, an underscore, six digits and .mp4. The
        // name also serves as the assertion message, so a mismatch shows the actual name.
        assertTrue(last().attachmentName, last().attachmentName.matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("video/mp4", last().attachmentType);
    }

    @Test
    public void aPickedFileIsUploaded() throws Exception {
        FragmentActivity tabs = photos("amy@example.org");
        // The PDF is written into the activity's external cache directory, and
        // FileUtils.getFileUri builds the picker's result URI from that file.
        File minutes = new File(tabs.getExternalCacheDir(), "minutes.pdf");
        Files.write(minutes.toPath(), "%PDF-1.4 minutes".getBytes());
        tabs.findViewById(R.id.iv_add_files).performClick();
        // Entry 2 of the same menu must start an ACTION_OPEN_DOCUMENT picker.
        choose(2);
        Intent picker = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(tabs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FileUtils.getFileUri(tabs, minutes)));
        waitLong(() -> last().attachment != null);
        // Type, name and MIME type are compared as one joined string, so a single failure message
        // shows all three.
        assertEquals("file|minutes.pdf|application/pdf", last().messageType + "|" + last().attachmentName + "|" + last().attachmentType);
        RecyclerView files = grid(tabs, FilesTabFragment.class);
        waitLong(() -> files.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aPhotoOpensFullScreenAndIsDeleted() {
        // m is kept so that, after the delete, the test can check that the server's photo list
        // lost an entry.
        GroupChatServer.Message m = seed("u2", "a1_____board.jpg", "a2_____pieces.jpg");
        FragmentActivity tabs = photos("ben@example.org");
        RecyclerView grid = grid(tabs, PhotosTabFragment.class);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // Tapping the first photo opens the viewer, which must show position over total; with two
        // photos that is 1/2.
        row(grid, 0).performClick();
        PhotoViewPagerActivity viewer = open(shadowOf(tabs).getNextStartedActivity());
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tv_photo_count)).getText().toString());
        viewer.findViewById(R.id.iv_delete).performClick();
        // The delete icon shows a dialog fragment tagged Popup. Idling the looper first commits
        // that fragment, so findFragmentByTag finds it.
        ShadowLooper.idleMainLooper();
        DialogFragment popup = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("Popup");
        popup.getView().findViewById(R.id.tv_remove_photo).performClick();
        waitFor(viewer::isFinishing);
        assertEquals("Photo Deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals("[http://127.0.0.1:8312/v1/files/a1_____board.jpg]", m.photos.toString());
    }

    @Test
    public void someoneElsesPhotoHasNoDeleteButton() {
        // The photo belongs to u1, and the viewer opened by openOnlyItem must hide the delete icon
        // entirely, with GONE rather than INVISIBLE.
        seed("u1", "a3_____trophy.jpg");
        PhotoViewPagerActivity viewer = openOnlyItem(PhotosTabFragment.class);
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void aLeaderReviewsPendingPhotosFromTheBanner() {
        // Member u3 of g1 is set to active before the group opens.
        chat.member("u3", "g1").status = "active";
        GroupChatServer.Message m = seed("u2", "a4_____knight.jpg", "a5_____rook.jpg");
        // Both photos are marked unapproved, so the banner must count 2 pending photos.
        m.photoApproved.replaceAll(approved -> false);
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        assertEquals("2 photos pending approval", ((TextView) tabs.findViewById(R.id.tv_approval_text)).getText().toString());
        tabs.findViewById(R.id.tv_review).performClick();
        Activity pending = open(shadowOf(tabs).getNextStartedActivity());
        RecyclerView list = pending.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Approving the first row must set one flag on the server and drop that row from the list,
        // leaving one row.
        row(list, 0).findViewById(R.id.tv_approve).performClick();
        waitFor(() -> m.photoApproved.contains(true) && list.getAdapter().getItemCount() == 1);
        // Rejecting the remaining row empties the list and shows the no-data layout.
        row(list, 0).findViewById(R.id.tv_reject).performClick();
        waitFor(() -> pending.findViewById(R.id.layout_no_data).isShown());
        // The end state keeps a5_____rook.jpg with flag true, so the approved row was that photo.
        // The rejected a4_____knight.jpg is removed together with its flag.
        assertEquals("[http://127.0.0.1:8312/v1/files/a5_____rook.jpg] [true]", m.photos + " " + m.photoApproved);
    }

    @Test
    public void aPhotoIsSharedAsAnImage() throws Exception {
        // The bytes are stored in the server's upload folder under the name the message refers to,
        // so a request for that file finds content.
        Files.write(chat.uploads().resolve("a1_____board.jpg"), new byte[]{(byte) 0xFF, (byte) 0xD8, 1});
        seed("u2", "a1_____board.jpg");
        PhotoViewPagerActivity viewer = openOnlyItem(PhotosTabFragment.class);
        viewer.findViewById(R.id.common_topbar_sharebutton).performClick();
        // Entry 1 of the share menu is expected to share the photo with type image/jpeg. The
        // started activity is polled until one appears, and the one-element array lets the lambda
        // hand out the intent, because lambdas capture only effectively final locals.
        choose(1);
        Intent[] share = new Intent[1];
        waitFor(() -> (share[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals("image/jpeg", share[0].getType());
    }

    @Test
    public void aFileIsSavedToTheDeviceOnceStorageIsAllowed() throws Exception {
        // Puts the file's contents under the name the message's attachment refers to; the saved
        // copy is later compared against this text.
        Files.write(chat.uploads().resolve("1a2b_____minutes.pdf"), "%PDF-1.4 minutes".getBytes());
        seed("u1");
        PhotoViewPagerActivity viewer = openOnlyItem(FilesTabFragment.class);
        viewer.findViewById(R.id.common_topbar_sharebutton).performClick();
        // This first pick of entry 0 only requests WRITE_EXTERNAL_STORAGE and saves nothing yet.
        choose(0);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        // The grant is made on the application shadow, and the answer is delivered by calling
        // onRequestPermissionsResult directly with request code 1005. Choosing entry 0 again then
        // performs the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        viewer.onRequestPermissionsResult(1005, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        choose(0);
        waitLong(() -> "File downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // The saved path is the first path handed to the media scanner, and that file's text must
        // equal the served content.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertEquals("%PDF-1.4 minutes", new String(Files.readAllBytes(new File(saved).toPath())));
    }

    @Test
    public void aFileOpensInAViewer() {
        seed("u1");
        // Registers a handler for ACTION_VIEW on exactly the FILE URI, so the intent the viewer
        // starts resolves.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(FILE)));
        PhotoViewPagerActivity viewer = openOnlyItem(FilesTabFragment.class);
        // For a file item, the play icon is what opens it. The started intent must be ACTION_VIEW
        // with FILE as its data.
        viewer.findViewById(R.id.iv_play_video).performClick();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + FILE, view.getAction() + " " + view.getData());
    }
}
