/*
 * Lists the group's events as stored in GroupDB, with no network request, and hands the tapped one
 * to EventCreateActivity as the form's starting copy.
 */
package com.mirivex.groupchat.ui.activities.event;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/** Picks one of the group's events to duplicate; the copy opens in EventCreateActivity. */
public class EventsListActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_events_list);
        setActivityTitle("Duplicate Event");
        GroupMember groupMember = getIntent().getParcelableExtra("key_group_members");
        List<GroupEvents.Event> events = GroupDB.getInstance().getEvents(groupMember.getGroupId());
        List<String> rows = new ArrayList<>();
        // Rows are built in the same order as events, so a row's position indexes the event it
        // shows.
        for (GroupEvents.Event e : events) rows.add(e.getTitle() + "\n" + e.getDisplayEventTime());
        ListView list = findViewById(R.id.lv_events);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, EventCreateActivity.class);
            intent.putExtra("key_group_members", groupMember);
            // Of these extras, EventCreateActivity as shown reads only group_id and event.
            intent.putExtra("is_add", true);
            intent.putExtra("group_id", groupMember.getGroupId());
            intent.putExtra("role_label", groupMember.getRoleLabel());
            intent.putExtra("group_name", groupMember.getName());
            intent.putExtra("event", events.get(position));
            startActivity(intent);
            // Closing the list means that going back from the form skips it and returns to the
            // screen before.
            finish();
        });
    }
}
