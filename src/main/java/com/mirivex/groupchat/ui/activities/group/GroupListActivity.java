/*
 * Lists the signed-in user's chat groups. Groups stored in GroupDB are shown at once; then the
 * group list feed is fetched, each returned group is saved to GroupDB, and the list is redrawn
 * from GroupDB. The `groups` field and the adapter's row names are filled together in `show`, so a
 * tapped row position indexes straight into `groups`. Tapping a group opens TabActivity for it;
 * the Delete Account text opens DeleteAccountActivity.
 */
package com.mirivex.groupchat.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.GroupsList;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.activities.user.DeleteAccountActivity;
import com.mirivex.groupchat.utilities.Constants;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's chat groups, from GroupDB at once and then from the server. A tap opens
 * the group's TabActivity; "Delete Account" opens the account deletion screen.
 */
public class GroupListActivity extends AppCompatActivity {
    /**
     * Holds the groups in the same order as the rows on screen, so a row position is an index into
     * this list; `show` replaces its contents.
     */
    private final List<GroupMember> groups = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_group_list);
        // `Constants.GroupUID` is empty when sign-in did not set it in this process, so it falls
        // back to the uid stored by GroupWelcome under key_uid, or "" if none was stored.
        if (TextUtils.isEmpty(Constants.GroupUID)) {
            Constants.GroupUID = DataManager.getInstance().getString("key_uid", "");
        }
        list = findViewById(R.id.lv_groups);
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, TabActivity.class).putExtra("key_group_members", groups.get(position))));
        findViewById(R.id.tv_delete_account).setOnClickListener(v ->
                startActivity(new Intent(this, DeleteAccountActivity.class).putExtra("title", "Delete Account")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the stored groups before the network reply, so the screen is filled even when the
        // download fails or is slow.
        show(GroupDB.getInstance().getAllGroups(Constants.GroupUID));
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("uid", Constants.GroupUID));
        new DownloadOrRetreiveTask(this, "group_list", null, "group_list",
                Constants.buildFeedUrl(this, R.string.group_list_feed, pairs), new GroupsList(), GroupsList.class, true,
                (model, status) -> {
                    GroupsList reply = (GroupsList) model;
                    // Any non-200 status, null reply, nonzero rc or missing group list leaves the
                    // stored list on screen as it is.
                    if (status != 200 || reply == null || reply.getRc() != 0 || reply.getGroups() == null) return;
                    for (GroupMember group : reply.getGroups()) GroupDB.getInstance().addGroup(Constants.GroupUID, group);
                    // Redraws from GroupDB, not from the reply, so the screen shows stored groups
                    // merged with the fresh ones.
                    show(GroupDB.getInstance().getAllGroups(Constants.GroupUID));
                }).execute();
    }

    private void show(List<GroupMember> stored) {
        groups.clear();
        groups.addAll(stored);
        List<String> names = new ArrayList<>();
        // Each row reads as name then role in brackets.
        for (GroupMember group : groups) names.add(group.getName() + " (" + group.getRoleLabel() + ")");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
