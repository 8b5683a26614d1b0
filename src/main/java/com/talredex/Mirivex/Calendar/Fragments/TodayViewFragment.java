package com.talredex.Mirivex.Calendar.Fragments;

import android.view.View;
import android.widget.GridView;

import com.talredex.Mirivex.Calendar.Adapter.CalendarWidgetAdapter;
import com.talredex.Mirivex.R;

import java.util.Date;

/** Today's events under a small month grid in which each day with events can be chosen. */
public class TodayViewFragment extends MonthViewFragment {

    @Override
    protected Date firstDay() {
        return new Date();
    }

    @Override
    protected void showGrid() {
        GridView grid = view.findViewById(R.id.calendar_widget_grid);
        grid.setVisibility(View.VISIBLE);
        grid.setAdapter(new CalendarWidgetAdapter(context, new Date(), dayEventCounts, this::showDay));
    }
}
