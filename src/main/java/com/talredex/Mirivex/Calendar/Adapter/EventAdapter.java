/*
 * Adapts a list of events to rows of R.layout.calendar_event_row for a ListView. The constructor
 * copies the events and formats today's date once. getView compares each event's formatted start
 * day with it to show the "Today" label, and hides the date and time views according to the two
 * flags. timeText is shared with CalendarDetails so both screens choose the same time text.
 */
package com.talredex.Mirivex.Calendar.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talredex.Mirivex.Calendar.Model.CalendarEvent;
import com.talredex.Mirivex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Event rows: title, date ("Today" for today's), time when shown, and location. */
public class EventAdapter extends BaseAdapter {
    private final Context context;
    private final List<CalendarEvent> events;
    private final String today;
    private final boolean showTime, showDate;
    /**
     * The format has no year. The today field uses it too, so both are formatted the same way.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, MMM d");

    public EventAdapter(Context context, List<CalendarEvent> events, Date today, boolean showTime, boolean showDate) {
        this.context = context;
        // The list is copied, so add grows only this adapter's list, not the caller's.
        this.events = new ArrayList<>(events);
        // Stored as text in the row format, so the check in getView is a plain string comparison.
        this.today = dayFormat.format(today);
        this.showTime = showTime;
        this.showDate = showDate;
    }

    /** Appends a page of events. */
    public void add(List<CalendarEvent> more) {
        events.addAll(more);
        // Redraws the list with the appended rows.
        notifyDataSetChanged();
    }

    /** The time text of an event: its override, "All day", or start time. */
    public static String timeText(Context context, String override, boolean allDay, String time) {
        // An empty override counts as none. Example: override "TBA" gives "TBA" even for an
        // all-day event. With no override, allDay true gives the all-day string, and otherwise
        // time is returned as given.
        if (override != null && !override.isEmpty()) return override;
        return allDay ? context.getString(R.string.calendar_all_day) : time;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView offers one and inflates one otherwise, so
        // every field below must be set on each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.calendar_event_row, parent, false);
        CalendarEvent event = events.get(position);
        ((TextView) row.findViewById(R.id.calendar_row_title)).setText(event.getTitle());
        TextView date = row.findViewById(R.id.calendar_row_date);
        String day = dayFormat.format(event.getDate());
        date.setText(day.equals(today) ? context.getString(R.string.calendar_today) : day);
        // Visibility is set on every call because a recycled row keeps its previous state.
        date.setVisibility(showDate ? View.VISIBLE : View.GONE);
        TextView time = row.findViewById(R.id.calendar_row_time);
        time.setText(timeText(context, event.getEventTimeOverride(), event.getAllday(), event.getEventTime()));
        time.setVisibility(showTime ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.calendar_row_location)).setText(event.getLocation());
        return row;
    }
}
