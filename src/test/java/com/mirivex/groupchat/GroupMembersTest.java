/*
 * Robolectric tests of the Members tab. Each test opens Chess Club, reads the member rows as
 * "|"-joined texts, taps a row's action buttons and then checks the member record on the chat
 * stub. Amy Lee is the leader who gets the Make Leader/Remove and Approve/Reject actions, Ben
 * Ortiz is an active member, and Cara Diaz is a pending request. An action counts as answered once
 * the shared progress view is no longer visible, and act() waits for that before any assertion.
 */
package com.mirivex.groupchat;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.ui.activities.member.PendingMembersActivity;
import com.talredex.Mirivex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Members tab: the list and a leader's changes to members. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends GroupTabsTestBase {

    private FragmentActivity members(String email) {
        FragmentActivity tabs = openGroup(email, "Chess Club");
        tabs.findViewById(R.id.tab_members).performClick();
        // Waits until at least one row is bound, so callers never read a list that is still
        // loading.
        waitFor(() -> !rows(tabs).isEmpty());
        return tabs;
    }

    static String rows(FragmentActivity tabs) {
        RecyclerView list = tabs.findViewById(R.id.rv_members);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            sb.append(texts(row(list, i))).append('\n');
        }
        return sb.toString();
    }

    /** Taps the action button of the member's row and waits for the server's answer. */
    private void act(FragmentActivity tabs, String name, int button) {
        RecyclerView list = tabs.findViewById(R.id.rv_members);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Every row whose text starts with name is tapped, so two members sharing a name
            // prefix would both be tapped.
            if (texts(row).startsWith(name)) row.findViewById(button).performClick();
        }
        // The base frame's progress view shows while a request runs; once it is hidden, the answer
        // has been handled.
        waitFor(() -> tabs.findViewById(R.id.common_baseframe_Progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aMemberSeesTheActiveMembers() {
        // A member's rows hold only the name and role, with no action buttons.
        assertEquals("Amy Lee|Leader\nBen Ortiz|Member\n", rows(members("ben@example.org")));
    }

    @Test
    public void aLeaderSeesPendingRequestsAndActions() {
        assertEquals("Amy Lee|Leader\nBen Ortiz|Member|Make Leader|Remove\nCara Diaz|Waiting for approval|Approve|Reject\n",
                rows(members("amy@example.org")));
    }

    @Test
    public void aLeaderAsksAMemberToLead() {
        FragmentActivity tabs = members("amy@example.org");
        act(tabs, "Ben Ortiz", R.id.tv_member_action1);
        // Asking Ben to lead leaves his role unchanged; it sets isUpdateRole to "1" and stores a
        // text naming Amy as the one who made the change.
        assertEquals("1", chat.member("u2", "g1").isUpdateRole);
        assertEquals("Amy Lee has changed your status to Leader.", chat.member("u2", "g1").rolePendingText);
    }

    @Test
    public void aLeaderRemovesAMember() {
        FragmentActivity tabs = members("amy@example.org");
        act(tabs, "Ben Ortiz", R.id.tv_member_action2);
        assertNull(chat.member("u2", "g1"));
        // The server record is gone as soon as act returns, but the row leaves the list later, so
        // the test waits for it.
        waitFor(() -> !rows(tabs).contains("Ben Ortiz"));
    }

    @Test
    public void aLeaderApprovesARequest() {
        FragmentActivity tabs = members("amy@example.org");
        act(tabs, "Cara Diaz", R.id.tv_member_action1);
        assertEquals("active", chat.member("u3", "g1").status);
        // Once approved, Cara's row shows an active member's actions.
        waitFor(() -> rows(tabs).contains("Cara Diaz|Member|Make Leader|Remove"));
    }

    @Test
    public void aLeaderApprovesARequestFromTheBanner() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.tv_review).performClick();
        PendingMembersActivity pending = open(shadowOf(tabs).getNextStartedActivity());
        RecyclerView list = pending.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Cara Diaz|Waiting for approval|Approve|Reject", texts(row(list, 0)));
        row(list, 0).findViewById(R.id.tv_member_action1).performClick();
        // With the only request approved, the pending list is empty and the no-data layout shows.
        waitFor(() -> pending.findViewById(R.id.layout_no_data).isShown());
        assertEquals("active", chat.member("u3", "g1").status);
        assertEquals("Cara Diaz has joined the group.", ShadowToast.getTextOfLatestToast());
    }

    /** The list, its background update and a member change may answer after the leader has left the tab. */
    @Test
    public void repliesAfterTheLeaderLeftTheTab() {
        FragmentActivity tabs = openGroup("amy@example.org", "Chess Club");
        tabs.findViewById(R.id.tab_members).performClick();
        tabs.findViewById(R.id.tab_messages).performClick();
        // The tab is left before the list answers; waiting on GroupDB shows that the reply was
        // still stored after the tab was gone.
        waitFor(() -> GroupDB.getInstance().getMembers("g1") != null && !GroupDB.getInstance().getMembers("g1").isEmpty());

        tabs.findViewById(R.id.tab_members).performClick();
        waitFor(() -> rows(tabs).contains("Ben Ortiz"));
        tabs.findViewById(R.id.tab_messages).performClick();
        // The looper is idled around runServices so the background update's posted work runs both
        // before and after the services, all while Members is hidden.
        ShadowLooper.idleMainLooper();
        runServices();
        ShadowLooper.idleMainLooper();

        tabs.findViewById(R.id.tab_members).performClick();
        waitFor(() -> rows(tabs).contains("Ben Ortiz"));
        View progress = tabs.findViewById(R.id.common_baseframe_Progress);
        // The Remove button of row 1, Ben's row, is held before the tab is left and clicked
        // afterwards, so its reply arrives while the tab is hidden.
        View remove = row(tabs.findViewById(R.id.rv_members), 1).findViewById(R.id.tv_member_action2);
        tabs.findViewById(R.id.tab_messages).performClick();
        remove.performClick();
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertNull(chat.member("u2", "g1"));
    }

    @Test
    public void aDemotedLeaderCannotChangeOthers() {
        FragmentActivity tabs = members("amy@example.org");
        // The server's copy of Amy is demoted while her screen still shows leader actions, so the
        // refusal has to come from the server.
        chat.member("u1", "g1").roleLabel = "Member";
        act(tabs, "Ben Ortiz", R.id.tv_member_action2);
        assertEquals("Only leaders can change members.", ShadowToast.getTextOfLatestToast());
        assertEquals("active", chat.member("u2", "g1").status);
    }
}
