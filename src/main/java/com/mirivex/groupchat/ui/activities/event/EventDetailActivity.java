/*
 * Shows one event read from the intent, with the group's name as the screen title.
 */
package com.mirivex.groupchat.ui.activities.event;

import android.os.Bundle;
import android.widget.TextView;

import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

/** One event of a group: extras "event" and "title" (the group's name). */
public class EventDetailActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_event_detail);
        setActivityTitle(getIntent().getStringExtra("title"));
        // The event extra is required; its start and end are shown as the strings received, joined
        // by " - ".
        GroupEvents.Event event = getIntent().getParcelableExtra("event");
        ((TextView) findViewById(R.id.tv_event_title)).setText(event.getTitle());
        ((TextView) findViewById(R.id.tv_event_time)).setText(event.getStartTime() + " - " + event.getEndTime());
        ((TextView) findViewById(R.id.tv_event_location)).setText(event.getLocation());
        ((TextView) findViewById(R.id.tv_event_description)).setText(event.getDescription());
    }
}
