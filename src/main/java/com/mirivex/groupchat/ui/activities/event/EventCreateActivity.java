/*
 * Fills a form, optionally from an existing event, and posts it with the user's uid, group id,
 * session token and time zone to the event-create feed. The post runs on a plain thread and its
 * reply is handled back on the UI thread: success shows a toast and closes the screen, anything
 * else shows an alert and keeps the form open.
 */
package com.mirivex.groupchat.ui.activities.event;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * A new event of the group "group_id": title, place, notes, and start and end as
 * "yyyy-MM-dd HH:mm". With the extra "event" the form starts as a copy of that event.
 */
public class EventCreateActivity extends BaseFrameActivity {
    /**
     * Parallel to NAMES: index i of each gives a field's view and its post parameter name, so both
     * arrays must change together.
     */
    private static final int[] FIELDS = {R.id.et_event_title, R.id.et_event_location, R.id.et_event_description,
            R.id.et_event_start, R.id.et_event_end};
    private static final String[] NAMES = {"title", "location", "description", "st", "et"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_event_create);
        GroupEvents.Event copy = getIntent().getParcelableExtra("event");
        setActivityTitle(copy == null ? "New Event" : "Duplicate Event");
        if (copy != null) {
            // Same order as FIELDS; the times are cut to the form's minute format.
            String[] values = {copy.getTitle(), copy.getLocation(), copy.getDescription(), cut(copy.getStartTime()), cut(copy.getEndTime())};
            for (int i = 0; i < FIELDS.length; i++) ((EditText) findViewById(FIELDS[i])).setText(values[i]);
        }
        findViewById(R.id.tv_save_event).setOnClickListener(v -> save());
    }

    /**
     * Keeps the first 16 characters, dropping the seconds: "yyyy-MM-dd HH:mm:ss" becomes
     * "yyyy-MM-dd HH:mm"; null and shorter values pass through unchanged.
     */
    private static String cut(String time) {
        return time == null || time.length() < 16 ? time : time.substring(0, 16);
    }

    private void save() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Constants.GroupUID);
        params.put("gid", getIntent().getStringExtra("group_id"));
        params.put("token", FeedSecurity.getToken());
        params.put("tz", TimeZone.getDefault().getID());
        for (int i = 0; i < FIELDS.length; i++) params.put(NAMES[i], ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
        // Only the title and start are required; end, place and notes may be sent as empty
        // strings.
        if (params.get("title").isEmpty() || params.get("st").isEmpty()) {
            showAlert("Please enter a title and a start time.");
            return;
        }
        String url = Constants.buildFeedUrl(this, R.string.group_event_create_feed);
        new Thread(() -> {
            // A null response gives a null reply, since Gson returns null for null input, and that
            // shows the generic alert.
            Group reply = new Gson().fromJson(NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(params)), Group.class);
            runOnUiThread(() -> {
                if (reply != null && reply.getRc() == 0) {
                    Toast.makeText(this, "Event saved.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showAlert(reply == null ? "Unable to save the event. Please try later." : reply.getRm());
                }
            });
        }).start();
    }
}
