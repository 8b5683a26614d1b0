package com.mirivex.groupchat.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.ui.fragments.EventsFragment;
import com.mirivex.groupchat.ui.fragments.MembersFragment;
import com.mirivex.groupchat.ui.fragments.MembersInviteFragment;
import com.mirivex.groupchat.ui.fragments.MessageFragment;
import com.mirivex.groupchat.ui.fragments.PhotosFragment;
import com.talredex.Mirivex.R;

/**
 * A group's screen: its name, the open tab in fragment_container and the tab bar with a badge per
 * tab. Opens on Messages; extras key_group_members and, optionally, key_message_id and key_fragment
 * (a push's tab: 1 Events, 3 Members, 4 the members' invitation).
 */
public class TabActivity extends AppCompatActivity {

    /** New items per tab, as the feeds report them. */
    public static class BadgeCount {
        public int eventCount, messageCount, photosCount, membersCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_tabs);
        GroupMember groupMember = getIntent().getParcelableExtra("key_group_members");
        ((TextView) findViewById(R.id.tv_group_name)).setText(groupMember.getName());
        int pushTab = getIntent().getIntExtra("key_fragment", 0);
        if (savedInstanceState == null && (pushTab == 1 || pushTab == 3 || pushTab == 4)) {
            showTab(pushTab == 3 ? 2 : pushTab, groupMember);
        } else if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_group_members", groupMember);
            bundle.putString("key_message_id", getIntent().getStringExtra("key_message_id"));
            MessageFragment fragment = new MessageFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
        int[] tabs = {R.id.tab_messages, R.id.tab_events, R.id.tab_members, R.id.tab_photos};
        for (int i = 0; i < tabs.length; i++) {
            int tab = i;
            findViewById(tabs[i]).setOnClickListener(v -> showTab(tab, groupMember));
        }
    }

    /** Shows each tab's count on its badge, hidden when 0; badgeViewId is the open tab's badge, which is cleared. */
    public static void updateBadgeCounts(Activity activity, BadgeCount counts, int badgeViewId) {
        int[] ids = {R.id.tv_message_badge_count, R.id.tv_event_badge_count, R.id.tv_members_badge_count, R.id.tv_photos_badge_count};
        int[] values = {counts.messageCount, counts.eventCount, counts.membersCount, counts.photosCount};
        for (int i = 0; i < ids.length; i++) {
            TextView badge = activity.findViewById(ids[i]);
            if (badge == null) continue;
            int value = ids[i] == badgeViewId ? 0 : values[i];
            badge.setText(String.valueOf(value));
            badge.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The latest counts a background update reported. */
    public static BadgeCount badgeCount;

    /** Opens tab 0 Messages, 1 Events, 2 Members or 3 Photos for the group, or 4 its invitation. */
    private void showTab(int tab, GroupMember groupMember) {
        Fragment fragment = tab == 1 ? new EventsFragment() : tab == 2 ? new MembersFragment()
                : tab == 3 ? new PhotosFragment() : tab == 4 ? new MembersInviteFragment() : new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_group_members", groupMember);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
