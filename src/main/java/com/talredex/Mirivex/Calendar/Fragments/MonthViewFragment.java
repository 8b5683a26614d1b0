/*
 * Shows the current month of one calendar module as a grid of days marked with event counts, above
 * a list of events. Each onResume refetches the month through RetrieveEvent; the result fills
 * events and dayEventCounts, then show draws the grid and lists the day given by firstDay.
 * Choosing a day in the grid calls showDay, and choosing an event opens CalendarDetails.
 * Subclasses change the grid and the first day through showGrid and firstDay. The host activity
 * must be Calendar, which receives the feed's categories.
 */
package com.talredex.Mirivex.Calendar.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;
import com.talredex.Mirivex.Calendar.Adapter.CalendarViewAdapter;
import com.talredex.Mirivex.Calendar.Adapter.EventAdapter;
import com.talredex.Mirivex.Calendar.CalendarFeedRetreivedListener;
import com.talredex.Mirivex.Calendar.Model.CalendarEvent;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Model.DayEventCount;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;
import com.talredex.Mirivex.Calendar.Tasks.RetrieveEvent;
import com.talredex.Mirivex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This month's grid, days with events marked, over the list of the month's events; choosing a day
 * lists that day's events.
 */
public class MonthViewFragment extends Fragment implements CalendarFeedRetreivedListener {
    /**
     * The host activity, cast in onCreateView. The cast fails under any other activity.
     */
    protected Calendar context;
    protected View view;
    private ListView list;
    private TextView header, emptyText;
    /**
     * Replaced as a whole by each fetch. showDay filters it without changing it.
     */
    private List<CalendarEvent> events = new ArrayList<>();
    /**
     * Protected so subclass grids can mark days from it.
     */
    protected List<DayEventCount> dayEventCounts = new ArrayList<>();
    /**
     * Taken from the feed's showtime attribute. It stays true until a feed says otherwise.
     */
    private boolean showTime = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (Calendar) getActivity();
        view = inflater.inflate(R.layout.calendar_month_fragment, container, false);
        header = view.findViewById(R.id.calendar_month_header);
        emptyText = view.findViewById(R.id.calendar_month_empty);
        list = view.findViewById(R.id.calendar_month_list);
        list.setOnItemClickListener((parent, row, position, id) ->
                startActivity(CalendarDetails.intentFor(context, (CalendarEvent) parent.getItemAtPosition(position))));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        context.findViewById(R.id.common_baseframe_Progress).setVisibility(View.VISIBLE);
        // Runs on every resume, so returning from the details refreshes the month. Arguments must
        // be set. ModuleID defaults to 3, and categoryId selects the filtered table in
        // RetrieveEvent.
        new RetrieveEvent(context, "" + getArguments().getInt("ModuleID", 3), getArguments().getString("categoryId"))
                .retreiveMonthAsync(new Date(), this);
    }

    @Override
    public void onDataRetreived(EventMetadata metaData, List<CalendarEvent> eventList, ArrayList<Category> categories) {
        events = eventList;
        showTime = metaData.isShowTime();
        dayEventCounts = DayEventCount.count(events);
        // Passes the categories the feed carried up to the activity.
        context.setCategories(categories);
        show();
    }

    @Override
    public void onFeedEmpty() {
        // An empty month still redraws, so the grid clears its marks and the empty text shows.
        events = new ArrayList<>();
        dayEventCounts = new ArrayList<>();
        show();
    }

    @Override
    public void onError(String errorResponse) {
        // Unlike the data paths, this leaves the grid and list showing what they showed last.
        context.findViewById(R.id.common_baseframe_Progress).setVisibility(View.GONE);
        if (!context.isFinishing()) context.showDialog(0);
    }

    private void show() {
        context.findViewById(R.id.common_baseframe_Progress).setVisibility(View.GONE);
        showGrid();
        // In this class firstDay is null, so the whole month is listed.
        showDay(firstDay());
    }

    /** The day listed at first; null for the whole month. */
    protected Date firstDay() {
        return null;
    }

    protected void showGrid() {
        RecyclerView grid = view.findViewById(R.id.calendar_month_grid);
        grid.setVisibility(View.VISIBLE);
        // Seven columns, one per weekday.
        grid.setLayoutManager(new GridLayoutManager(context, 7));
        // The adapter gets the current month as Calendar.MONTH, which counts from 0, and showDay
        // as the callback for a chosen day.
        grid.setAdapter(new CalendarViewAdapter(context, new Date(), dayEventCounts, this::showDay,
                java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)));
    }

    /** Lists the events of day, or of the month when day is null. */
    protected void showDay(Date day) {
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd");
        List<CalendarEvent> shown = new ArrayList<>();
        for (CalendarEvent event : events) {
            // Days match by their device-zone "yyyyMMdd" text, so an event at 11:30 PM falls on
            // its own day whatever the time part of day is.
            if (day == null || key.format(event.getDate()).equals(key.format(day))) shown.add(event);
        }
        // A month listing is headed with the current month and year. A day listing is headed with
        // its weekday, month and day.
        header.setText(new SimpleDateFormat(day == null ? "MMMM yyyy" : "EEEE, MMMM d").format(day == null ? new Date() : day));
        // Dates show only in the month listing, because inside one day they would repeat the
        // header.
        list.setAdapter(new EventAdapter(context, shown, new Date(), showTime, day == null));
        emptyText.setText(day == null ? R.string.calendar_no_month_events : R.string.calendar_no_day_events);
        // The empty text depends on the mode and shows only when nothing matched.
        emptyText.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
