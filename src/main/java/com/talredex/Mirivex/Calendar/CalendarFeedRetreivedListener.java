/*
 * Receives the outcome of a RetrieveEvent request: events with metadata and the feed's categories,
 * no matching events, or an error message. Each is delivered on the main thread.
 */
package com.talredex.Mirivex.Calendar;

import com.talredex.Mirivex.Calendar.Model.CalendarEvent;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;

import java.util.ArrayList;
import java.util.List;

/** Answers of RetrieveEvent, on the main thread. */
public interface CalendarFeedRetreivedListener {
    void onDataRetreived(EventMetadata metaData, List<CalendarEvent> eventList, ArrayList<Category> categories);

    void onError(String errorResponse);

    void onFeedEmpty();
}
