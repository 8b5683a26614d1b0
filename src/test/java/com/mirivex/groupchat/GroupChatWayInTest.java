/*
 * Covers sign-in to group chat from the main screen. One test goes from the grid screen through
 * five logo taps to the welcome screen, signs in, and opens the first group's messages. The other
 * checks that a wrong password is refused. Both use GroupChatTestBase's signIn, open, waitFor and
 * rows helpers.
 */
package com.mirivex.groupchat;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.Grid.GridUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** From the main screen's logo into a group's messages. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatWayInTest extends GroupChatTestBase {

    @Test
    public void fiveLogoTapsSignInAndOpenAGroup() throws Exception {
        // Switches the primary UI to the grid, so the launched screen is the GridUI whose logo is
        // tapped.
        edit("config.xml", "primaryUI=\"slide\"", "primaryUI=\"grid\"");
        GridUI grid = open(launch());
        for (int i = 0; i < 5; i++) grid.findViewById(R.id.grid_ui_logoView).performClick();
        Intent welcome = shadowOf(grid).getNextStartedActivity();
        assertEquals(GroupWelcome.class.getName(), welcome.getComponent().getClassName());

        Intent next = signIn("ben@example.org", "secret");
        assertEquals(GroupListActivity.class.getName(), next.getComponent().getClassName());
        // The user id is stored under "key_uid" as soon as sign-in succeeds, before the list is
        // opened.
        assertEquals("u2", DataManager.getInstance().getString("key_uid", null));
        GroupListActivity list = open(next);
        ListView groups = list.findViewById(R.id.lv_groups);
        // The list fills asynchronously, so the test waits for both groups; each row reads as the
        // group name followed by the role in parentheses.
        waitFor(() -> groups.getAdapter().getCount() == 2);
        assertEquals("Chess Club (Member)", groups.getAdapter().getItem(0));

        groups.performItemClick(null, 0, 0);
        FragmentActivity tabs = open(shadowOf(list).getNextStartedActivity());
        waitFor(() -> rows(tabs).contains("Welcome"));
        assertEquals("Chess Club", ((TextView) tabs.findViewById(R.id.tv_group_name)).getText().toString());
        // Expects exactly two rows in this order; the attachment part is empty because the
        // attachment view is hidden.
        assertEquals("Amy Lee|Tournament on Friday, bring your boards.|\nAmy Lee|Welcome to the Chess Club!|\n", rows(tabs));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // Builds the welcome screen directly, because signIn would wait for a started activity
        // that never comes.
        GroupWelcome welcome = org.robolectric.Robolectric.buildActivity(GroupWelcome.class).setup().get();
        ((TextView) welcome.findViewById(R.id.et_email)).setText("ben@example.org");
        ((TextView) welcome.findViewById(R.id.et_password)).setText("guess");
        welcome.findViewById(R.id.tv_sign_in).performClick();
        // Refusal shows only a toast: no activity starts and no user id is stored.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Email or password is not correct.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNull(DataManager.getInstance().getString("key_uid", null));
    }
}
