/*
 * Robolectric tests of group roles, the leader's approval banner, account deletion and the video
 * picker. They run through GroupChatTestBase, which clears the session singletons before and after
 * each test, so every test starts signed out. openGroup signs in and returns a group's tab screen
 * with its messages loaded. The checks then read both the views and the records that chat.member
 * and chat.user return. The video test registers a gallery for the pick intent and passes each
 * result back to the uploader itself.
 */
package com.mirivex.groupchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.mirivex.groupchat.ui.activities.member.PendingMembersActivity;
import com.mirivex.groupchat.ui.activities.user.DeleteAccountActivity;
import com.mirivex.groupchat.ui.activities.video.VideoUploaderActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.R;
import com.videotrimmer.VideoTrimmerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Roles, the leader's approval banner, account deletion and the video picker. */
@RunWith(RobolectricTestRunner.class)
public class GroupAccountTest extends GroupChatTestBase {

    @Test
    public void aMemberAcceptsThePromotionToLeader() {
        FragmentActivity tabs = openGroup("ben@example.org", "Marching Band");
        TextView header = tabs.findViewById(R.id.tv_accept_reject_header);
        assertEquals("Amy Lee has changed your status to Leader.", header.getText().toString());
        // The first seven characters, the name that opens the sentence, must carry a bold span.
        StyleSpan bold = ((Spanned) header.getText()).getSpans(0, 7, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // Until the promotion is answered, the composer bar is hidden.
        assertFalse(tabs.findViewById(R.id.message_bottom_bar).isShown());

        tabs.findViewById(R.id.tv_accept).performClick();
        // This waits for the new role and the visible composer together, because the server update
        // and the screen refresh are not ready at the same moment.
        waitFor(() -> "Leader".equals(chat.member("u2", "g2").roleLabel) && tabs.findViewById(R.id.message_bottom_bar).isShown());
        // After an accept, and after a decline in the next test, the pending-role marker reads
        // "0".
        assertEquals("0", chat.member("u2", "g2").isUpdateRole);
        assertTrue(tabs.findViewById(R.id.iv_event).isShown());
    }

    @Test
    public void aMemberDeclinesThePromotion() {
        FragmentActivity tabs = openGroup("ben@example.org", "Marching Band");
        tabs.findViewById(R.id.tv_decline).performClick();
        // Declining hides the accept/reject banner and leaves the role at "Member".
        waitFor(() -> !tabs.findViewById(R.id.layout_accept_reject).isShown());
        assertEquals("Member", chat.member("u2", "g2").roleLabel);
        assertEquals("0", chat.member("u2", "g2").isUpdateRole);
    }

    @Test
    public void theLeaderSeesMembersWaitingForApproval() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        // The badge and the sentence both count the one pending member.
        assertEquals("1", ((TextView) tabs.findViewById(R.id.tv_unapproved_count)).getText().toString());
        assertEquals("1 member pending approval", ((TextView) tabs.findViewById(R.id.tv_approval_text)).getText().toString());
        tabs.findViewById(R.id.tv_review).performClick();
        // getNextStartedActivity only reads the intent that was started, and the screen itself is
        // not opened.
        Intent review = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PendingMembersActivity.class.getName(), review.getComponent().getClassName());
    }

    @Test
    public void aMemberSeesNoApprovalBannerNorComposer() {
        FragmentActivity tabs = openGroup("ben@example.org", "Marching Band");
        assertFalse(tabs.findViewById(R.id.layout_photo_approval).isShown());
        assertFalse(tabs.findViewById(R.id.message_bottom_bar).isShown());
    }

    @Test
    public void deletingTheAccountLandsOnTheWelcomeScreen() {
        GroupListActivity list = open(signIn("cara@example.org", "secret"));
        list.findViewById(R.id.tv_delete_account).performClick();
        DeleteAccountActivity delete = open(shadowOf(list).getNextStartedActivity());
        assertEquals("Delete Account", ((TextView) delete.findViewById(R.id.common_topbar_title)).getText().toString());
        delete.findViewById(R.id.delete_account).performClick();
        // The confirmation is a PopupWindow and not a dialog, so the test reads it from the
        // application's latest popup.
        android.view.View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Please confirm you want to Permanently Delete your account.",
                ((TextView) popup.findViewById(R.id.tv_subscribe_success)).getText().toString());
        popup.findViewById(R.id.tv_subscribe_done).performClick();

        Intent[] next = new Intent[1];
        // Lambdas can capture only effectively final locals, so a one-element array carries out
        // the intent that was found.
        waitFor(() -> (next[0] = shadowOf(delete).getNextStartedActivity()) != null);
        assertEquals(GroupWelcome.class.getName(), next[0].getComponent().getClassName());
        assertTrue(delete.isFinishing());
        assertNull(chat.user("u3"));
        assertNull(DataManager.getInstance().getString("key_uid", null));
        // Deletion sets GroupUID to null, while the base class resets it to "".
        assertNull(Constants.GroupUID);
    }

    @Test
    public void aPickedVideoComesBackTrimmed() throws Exception {
        // The permission is granted before the uploader is built, so setup can go straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).setType("video/*");
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        gallery.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        // Registers an activity for the pick intent so that resolving it finds a handler.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Known bytes let the last assertion check that the trimmed file has the same content.
        Files.write(video.toPath(), "frames".getBytes());

        VideoUploaderActivity uploader = Robolectric.buildActivity(VideoUploaderActivity.class,
                new Intent().putExtra("REQUEST", 601)).setup().get();
        Intent chooser = shadowOf(uploader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, chooser.getAction());
        // Passes back the file URI the way a gallery would answer the pick.
        shadowOf(uploader).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        Intent trim = shadowOf(uploader).getNextStartedActivityForResult().intent;
        // The uploader gives the trimmer the picked file's absolute path.
        assertEquals(video.getAbsolutePath(), trim.getStringExtra("EXTRA_VIDEO_PATH"));
        VideoTrimmerActivity trimmer = open(trim);
        // Robolectric does not route one activity's result to another by itself, so the trimmer's
        // code and intent are passed back here.
        shadowOf(uploader).receiveResult(trim, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());

        assertTrue(uploader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
        String trimmed = shadowOf(uploader).getResultIntent().getData().toString();
        // The returned URI names a file whose content is still "frames".
        assertEquals("frames", new String(Files.readAllBytes(new File(trimmed).toPath())));
    }
}
