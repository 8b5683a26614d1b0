package com.talredex.Mirivex.Calendar.Model;

import com.talredex.Mirivex.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A calendar event. Start and end come as UTC times ("yyyy-MM-dd'T'HH:mm:ss'Z'"); date, endDate
 * and the "hh:mm aa" times are those instants in the device time zone. An all-day event has no
 * times, and an event without an end has no end date.
 */
public class CalendarEvent {
    private final String guid, title, description, location, url, category, utcTime, utcEndTime, eventTimeOverride;
    private final boolean allday;
    private final Date date, endDate;

    public CalendarEvent(String guid, String title, String description, String location, String url,
                         String category, String utcTime, String utcEndTime, boolean allday, String eventTimeOverride) {
        this.guid = guid;
        this.title = title;
        this.description = description;
        this.location = location;
        this.url = url;
        this.category = category;
        this.utcTime = utcTime;
        this.utcEndTime = utcEndTime;
        this.allday = allday;
        this.eventTimeOverride = eventTimeOverride;
        date = Utils.getDeviceTimeZoneDate(utcTime);
        endDate = Utils.getDeviceTimeZoneDate(utcEndTime);
    }

    private String time(Date when) {
        return allday || when == null ? null : new SimpleDateFormat("hh:mm aa", Locale.US).format(when);
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public String getUTCTime() {
        return utcTime;
    }

    public String getUTCEndTime() {
        return utcEndTime;
    }

    public boolean getAllday() {
        return allday;
    }

    /** A text shown instead of the time (e.g. "TBA"), or empty. */
    public String getEventTimeOverride() {
        return eventTimeOverride;
    }

    public Date getDate() {
        return date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEventTime() {
        return time(date);
    }

    public String getEventendTime() {
        return time(endDate);
    }
}
