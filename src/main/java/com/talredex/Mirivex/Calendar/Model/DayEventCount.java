/*
 * Pairs a day with its number of events. count builds one pair per day from an event list, for the
 * month grids.
 */
package com.talredex.Mirivex.Calendar.Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** How many events a day has. */
public class DayEventCount {
    private final Date date;
    private final int count;

    public DayEventCount(Date date, int count) {
        this.date = date;
        this.count = count;
    }

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    /** One count per day of the events' start dates (device time zone), in order of first event. */
    public static List<DayEventCount> count(List<CalendarEvent> events) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // LinkedHashMap keeps keys in first-seen order, so the result follows the order of the
        // input.
        Map<String, List<CalendarEvent>> byDay = new LinkedHashMap<>();
        for (CalendarEvent event : events) {
            String key = day.format(event.getDate());
            if (!byDay.containsKey(key)) byDay.put(key, new ArrayList<>());
            byDay.get(key).add(event);
        }
        List<DayEventCount> counts = new ArrayList<>();
        for (List<CalendarEvent> list : byDay.values()) {
            // Example: events at 9:00 and 14:00 on one day and at 8:00 the next give two counts,
            // (first day 9:00, 2) and (next day 8:00, 1). The date kept is the first event's
            // start, not midnight.
            counts.add(new DayEventCount(list.get(0).getDate(), list.size()));
        }
        return counts;
    }
}
