/*
 * Shows one calendar event's details from intent extras. Lists build the intent with intentFor. A
 * notification instead gives feedURL, guid and ModuleID, so onCreate fetches the module's events
 * through RetrieveEvent, keeps the guid match, turns it into the same extras with intentFor, and
 * renders them through show. Feed errors and empty results both end in onFeedEmpty, which hides
 * the progress bar and shows dialog 0.
 */
package com.talredex.Mirivex.Calendar.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Calendar.Adapter.EventAdapter;
import com.talredex.Mirivex.Calendar.CalendarFeedRetreivedListener;
import com.talredex.Mirivex.Calendar.Model.CalendarEvent;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;
import com.talredex.Mirivex.Calendar.Tasks.RetrieveEvent;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One event: title, day and date (to the end day and date), time, location, description and link,
 * from the extras the event lists put (Title, EventDay, EventDate, EventEndDay, EventEndDate,
 * EventTime, EventEndTime, EventAllDay, EventTimeOverride, EventLocation, Des, Link). The link opens
 * in the web view. Opened from a notification, it shows the event guid of the calendar feed feedURL.
 */
public class CalendarDetails extends BaseFrameActivity implements CalendarFeedRetreivedListener {

    /** The details of event, with the extras the list screen puts. */
    public static Intent intentFor(Context context, CalendarEvent event) {
        // Both formats use the device's default time zone and locale, the same zone CalendarEvent
        // converts its UTC times into.
        SimpleDateFormat date = new SimpleDateFormat("MMM dd yyyy"), day = new SimpleDateFormat("EEEE");
        Intent detail = new Intent(context, CalendarDetails.class)
                .putExtra("Des", event.getDescription()).putExtra("Title", event.getTitle())
                .putExtra("EventDate", date.format(event.getDate())).putExtra("EventDay", day.format(event.getDate()))
                .putExtra("EventLocation", event.getLocation()).putExtra("Link", event.getUrl())
                .putExtra("EventTime", event.getEventTime()).putExtra("EventUTCTime", event.getUTCTime())
                .putExtra("EventAllDay", event.getAllday()).putExtra("EventTimeOverride", event.getEventTimeOverride())
                .putExtra("uniqueId", event.getGuid());
        // End extras are put only when both the end date and the end time exist. getEventendTime
        // is null for all-day events and for events without an end, so those show no end at all.
        if (event.getEndDate() != null && event.getEventendTime() != null) {
            detail.putExtra("EventEndDate", date.format(event.getEndDate()))
                    .putExtra("EventEndDay", day.format(event.getEndDate()))
                    .putExtra("EventEndTime", event.getEventendTime());
        }
        return detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.calendar_details);
        setActivityTitle(getString(R.string.event_details));
        Intent in = getIntent();
        // intentFor always puts EventDate, so its presence tells a list launch from a notification
        // launch.
        if (in.hasExtra("EventDate")) {
            show(in);
            return;
        }
        // From a notification: the event guid of the calendar feed feedURL, of module ModuleID.
        progressBar.setVisibility(View.VISIBLE);
        // No category filter is passed, so RetrieveEvent reads and writes the event table. The
        // module id defaults to 3 when the extra is absent.
        new RetrieveEvent(this, "" + in.getIntExtra("ModuleID", 3), null).retreiveEventAsync(in.getStringExtra("feedURL"),
                in.getStringExtra("guid"), this);
    }

    @Override
    public void onDataRetreived(EventMetadata metaData, List<CalendarEvent> events, ArrayList<Category> categories) {
        progressBar.setVisibility(View.GONE);
        // RetrieveEvent calls onFeedEmpty instead when no event matched the guid, so this list
        // holds at least one event. Routing it through intentFor gives show exactly the extras a
        // list launch would.
        show(intentFor(this, events.get(0)));
    }

    @Override
    public void onError(String errorResponse) {
        // A failed load and a missing event look the same to the user.
        onFeedEmpty();
    }

    @Override
    public void onFeedEmpty() {
        progressBar.setVisibility(View.GONE);
        // Keeps the dialog off an activity that is already closing.
        if (!isFinishing()) showDialog(0);
    }

    /** Shows the event of the extras the list screens put. */
    private void show(Intent in) {
        String title = in.getStringExtra("Title");
        ((TextView) findViewById(R.id.calendar_details_title)).setText(title);
        String when = in.getStringExtra("EventDay") + ", " + in.getStringExtra("EventDate");
        // The time text is the override if set, else the all-day label, else the start time.
        String time = EventAdapter.timeText(this, in.getStringExtra("EventTimeOverride"),
                in.getBooleanExtra("EventAllDay", false), in.getStringExtra("EventTime"));
        // An event ending on the same day keeps a single date but still gets a time range, e.g.
        // "09:00 AM - 10:30 AM". One ending on a later day shows both days and dates.
        if (in.hasExtra("EventEndDate")) {
            if (!in.getStringExtra("EventEndDate").equals(in.getStringExtra("EventDate"))) {
                when += " - " + in.getStringExtra("EventEndDay") + ", " + in.getStringExtra("EventEndDate");
            }
            time += " - " + in.getStringExtra("EventEndTime");
        }
        ((TextView) findViewById(R.id.calendar_details_date)).setText(when);
        ((TextView) findViewById(R.id.calendar_details_time)).setText(time);
        ((TextView) findViewById(R.id.calendar_details_location)).setText(in.getStringExtra("EventLocation"));
        // The description is HTML. A missing one shows as empty text rather than passing null to
        // Html.fromHtml.
        String description = in.getStringExtra("Des");
        ((TextView) findViewById(R.id.calendar_details_desc)).setText(description == null ? "" : Html.fromHtml(description));
        String link = in.getStringExtra("Link");
        TextView linkView = findViewById(R.id.calendar_details_link);
        // A null or empty link hides the link row entirely.
        if (TextUtils.isEmpty(link)) {
            linkView.setVisibility(View.GONE);
        } else {
            linkView.setText(link);
            // The lambda captures link and title, so the web view gets the same title as this
            // screen.
            linkView.setOnClickListener(v -> startActivity(new Intent(this, URLWebView.class)
                    .putExtra("Link", link).putExtra("Title", title)));
        }
    }
}
