/*
 * Fetches a module's calendar events over HTTP, parses them with a SAX handler, and mirrors them
 * into SQLite. Every public request comes down to load, which builds the feed parameters,
 * downloads, parses and stores. On any failure load falls back to readStored with the same
 * filters. The async methods run load on a new thread and deliver to a
 * CalendarFeedRetreivedListener through a Handler on the main looper, while retreiveEvents runs it
 * on the caller's thread.
 */
package com.talredex.Mirivex.Calendar.Tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talredex.Mirivex.Calendar.CalendarFeedRetreivedListener;
import com.talredex.Mirivex.Calendar.Model.CalendarEvent;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;
import com.talredex.Mirivex.Calendar.Parser.CalendarCategoryFeedParser;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DatabaseHelper;
import com.talredex.Mirivex.Utils.Utils;

import org.xml.sax.Attributes;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads a calendar module's events from the calendar feed (R.string.calendarFeed; parameters mid,
 * category, from, to, q, page, pagesize) and keeps them in the database, table event, or
 * event_category when a category filter is set. When the feed cannot be had, the stored events
 * that match are given instead; with none stored that is an error.
 */
public class RetrieveEvent {
    /** Events per page of the list. */
    public static int PAGE_SIZE = 25;
    /**
     * Static, so store and readStored of different instances never use the database at the same
     * time.
     */
    private static final Object DB_LOCK = new Object();

    private final Context context;
    private final String moduleId, categoryId;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last page number asked for, set even when that page came from the database.
     */
    private int currentPage;
    /** The calendar feed asked, without the parameters. */
    private String feedUrl;

    public RetrieveEvent(Context context, String moduleId, String categoryId) {
        // Only the application context is kept, so the background thread holds no activity.
        this.context = context.getApplicationContext();
        this.moduleId = moduleId;
        this.categoryId = categoryId;
        // retreiveEventAsync replaces this with the feedURL it is given, and later requests on the
        // same instance use that URL.
        feedUrl = Utils.buildFeedUrl(context, R.string.calendarFeed);
    }

    public int getCurrentPageCount() {
        return currentPage;
    }

    /** The page-th page of events from the start of from's day. */
    public void retreiveEventsAsync(Date from, int page, CalendarFeedRetreivedListener listener) {
        // Paging starts at midnight of from's day in the device zone, so events earlier that day
        // are included.
        async(listener, () -> load(dayStart(from), null, null, page));
    }

    /** All events of the month of day. */
    public void retreiveMonthAsync(Date day, CalendarFeedRetreivedListener listener) {
        Calendar first = Calendar.getInstance();
        first.setTime(dayStart(day));
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar next = (Calendar) first.clone();
        next.add(Calendar.MONTH, 1);
        // Example: a day of the 15th at 10:30 gives from as the 1st at 00:00:00. next is the 1st
        // of the following month, so to is one second before it, 23:59:59 on the month's last day.
        // Page 0 asks for the whole range unpaged.
        async(listener, () -> load(first.getTime(), new Date(next.getTimeInMillis() - 1000), null, 0));
    }

    /** The event guid alone, out of all the module's events of the calendar feed at feedUrl. */
    public void retreiveEventAsync(String feedUrl, String guid, CalendarFeedRetreivedListener listener) {
        this.feedUrl = feedUrl;
        async(listener, () -> {
            // All the module's events are fetched and stored, then filtered here. An empty result
            // after filtering reaches the listener as onFeedEmpty.
            EventFeedParser feed = load(null, null, null, 0);
            feed.events.removeIf(event -> !event.getGuid().equals(guid));
            return feed;
        });
    }

    /** All events whose title, description or location hold text. */
    public void searchEvents(String text, CalendarFeedRetreivedListener listener) {
        // With a query and no dates, load sends only q. The database fallback matches the text
        // with LIKE in title, description or location.
        async(listener, () -> load(null, null, text, 0));
    }

    /** Adds the page-th page from from's day to out; true when the page was full, so more may follow. */
    public boolean retreiveEvents(Date from, int page, List<CalendarEvent> out) {
        try {
            List<CalendarEvent> events = load(dayStart(from), null, null, page).events;
            out.addAll(events);
            // A page with fewer than PAGE_SIZE events is treated as the last. A failed load adds
            // nothing and returns false.
            return events.size() >= PAGE_SIZE;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Like a Callable but declaring IOException, so async can route that exception to onError.
     */
    private interface Load {
        EventFeedParser run() throws IOException;
    }

    private void async(CalendarFeedRetreivedListener listener, Load load) {
        new Thread(() -> {
            try {
                // Runs off the main thread, so the network and database work of load happen here.
                EventFeedParser feed = load.run();
                mainHandler.post(() -> {
                    // No events, from the feed or from storage, is reported as empty rather than
                    // as data. The categories come from the parser's getFeed.
                    if (feed.events.isEmpty()) listener.onFeedEmpty();
                    else listener.onDataRetreived(new EventMetadata(feed.showTime), feed.events, feed.getFeed());
                });
            } catch (IOException e) {
                // Posted as well, so onError also runs on the main thread.
                mainHandler.post(() -> listener.onError(e.getMessage()));
            }
        }).start();
    }

    /**
     * Clears the time fields in the device's default time zone.
     */
    private static Date dayStart(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    private String table() {
        // A category filter switches both reading and writing to the event_category table, so
        // filtered results stay apart from the unfiltered event table.
        return TextUtils.isEmpty(categoryId) ? "event" : "event_category";
    }

    /** page 0 is all matching events. */
    private EventFeedParser load(Date from, Date to, String query, int page) throws IOException {
        // Times are sent as UTC in the same pattern that CalendarEvent's start and end strings
        // use.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", moduleId));
        if (!TextUtils.isEmpty(categoryId)) params.add(new BasicNameValuePair("category", categoryId));
        if (from != null) params.add(new BasicNameValuePair("from", utc.format(from)));
        if (to != null) params.add(new BasicNameValuePair("to", utc.format(to)));
        if (query != null) params.add(new BasicNameValuePair("q", query));
        // Page parameters go only with a positive page. Page 0 asks for everything that matches.
        if (page > 0) {
            params.add(new BasicNameValuePair("page", "" + page));
            params.add(new BasicNameValuePair("pagesize", "" + PAGE_SIZE));
        }
        EventFeedParser feed = new EventFeedParser();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Utils.buildFeedUrl(feedUrl, params)).openConnection();
            // Any status other than 200 is treated as a failure and goes to the fallback below.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                // The handler fills feed.events, feed.showTime and the categories returned by
                // getFeed.
                SAXParserFactory.newInstance().newSAXParser().parse(in, feed);
            }
            // Events are stored only when the whole feed was read and parsed.
            store(feed.events);
        } catch (Exception e) {
            // The catch takes every exception, so network errors, a bad status and bad XML all
            // fall back to storage. showTime and the categories keep whatever the parser had read
            // before the failure.
            feed.events = readStored(from, to, query, page);
            // Throws only when storage has nothing either, and keeps the original exception as the
            // cause.
            if (feed.events.isEmpty()) throw new IOException("Could not load the events: " + e.getMessage(), e);
        }
        // currentPage follows the page asked for even when the rows came from storage.
        if (page > 0) currentPage = page;
        return feed;
    }

    private void store(List<CalendarEvent> events) {
        // eventdate is written as device-zone yyyy-MM-dd, so readStored can compare it as text
        // with dates formatted the same way.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        synchronized (DB_LOCK) {
            // A new helper and connection are opened for each call and closed at the end, all
            // under the lock.
            SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
            for (CalendarEvent event : events) {
                ContentValues values = new ContentValues();
                values.put("guid", event.getGuid());
                values.put("title", event.getTitle());
                values.put("description", event.getDescription());
                values.put("location", event.getLocation());
                values.put("link", event.getUrl());
                values.put("category", event.getCategory());
                values.put("eventutctime", event.getUTCTime());
                values.put("eventendutctime", event.getUTCEndTime());
                values.put("allday", event.getAllday() ? 1 : 0);
                values.put("timeoverride", event.getEventTimeOverride());
                values.put("eventdate", date.format(event.getDate()));
                // The start time is stored for every event, all-day ones included. readStored does
                // not read it back.
                values.put("eventtime", new SimpleDateFormat("hh:mm aa", Locale.US).format(event.getDate()));
                // With CONFLICT_REPLACE, a row that breaks one of the table's unique constraints
                // replaces the stored row instead of failing.
                db.insertWithOnConflict(table(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.close();
        }
    }

    private List<CalendarEvent> readStored(Date from, Date to, String query, int page) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // "1=1" lets each filter start with AND whether or not another came before it.
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        if (from != null) {
            where.append(" AND eventdate >= ?");
            // Dates as yyyy-MM-dd sort as text in time order, so >= and <= on eventdate compare
            // whole days.
            args.add(date.format(from));
        }
        if (to != null) {
            where.append(" AND eventdate <= ?");
            args.add(date.format(to));
        }
        if (!TextUtils.isEmpty(categoryId)) {
            // categoryId may list several ids separated by commas. For example, "4,7" gives
            // "category IN (?,?)" with the arguments "4" and "7".
            String[] ids = categoryId.split(",");
            where.append(" AND category IN (").append(TextUtils.join(",", Collections.nCopies(ids.length, "?"))).append(")");
            for (String id : ids) args.add(id);
        }
        if (query != null) {
            where.append(" AND (title LIKE ? OR description LIKE ? OR location LIKE ?)");
            // The same pattern fills all three placeholders. The text is bound as an argument, and
            // any % or _ inside it acts as a LIKE wildcard.
            for (int i = 0; i < 3; i++) args.add("%" + query + "%");
        }
        // SQLite LIMIT "offset,count": page 1 gives "0,25" and page 3 gives "50,25". Page 0 has no
        // limit.
        String limit = page > 0 ? ((page - 1) * PAGE_SIZE) + "," + PAGE_SIZE : null;
        List<CalendarEvent> events = new ArrayList<>();
        synchronized (DB_LOCK) {
            SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
            try (Cursor c = db.query(table(), null, where.toString(), args.toArray(new String[0]),
                    null, null, "eventutctime", limit)) {
                while (c.moveToNext()) {
                    // Rows go through the same constructor as parsed events, so dates and times
                    // are recomputed from the stored UTC strings.
                    events.add(new CalendarEvent(c.getString(c.getColumnIndexOrThrow("guid")),
                            c.getString(c.getColumnIndexOrThrow("title")),
                            c.getString(c.getColumnIndexOrThrow("description")),
                            c.getString(c.getColumnIndexOrThrow("location")),
                            c.getString(c.getColumnIndexOrThrow("link")),
                            c.getString(c.getColumnIndexOrThrow("category")),
                            c.getString(c.getColumnIndexOrThrow("eventutctime")),
                            c.getString(c.getColumnIndexOrThrow("eventendutctime")),
                            c.getInt(c.getColumnIndexOrThrow("allday")) == 1,
                            c.getString(c.getColumnIndexOrThrow("timeoverride"))));
                }
            }
            db.close();
        }
        return events;
    }

    /**
     * The feed: &lt;calendar showtime&gt; holding &lt;category&gt; elements and &lt;event guid title category start
     * end allday location link timeoverride&gt;description&lt;/event&gt; elements.
     */
    private static class EventFeedParser extends CalendarCategoryFeedParser {
        /**
         * Filled by endElement. load may replace it with stored events.
         */
        List<CalendarEvent> events = new ArrayList<>();
        /**
         * Stays true when the feed has no calendar element or no showtime attribute.
         */
        boolean showTime = true;
        private Attributes event;
        private final StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The base class still collects category elements, which end up in getFeed.
            super.startElement(uri, localName, qName, attributes);
            if ("calendar".equals(qName)) {
                // Only the exact text "false" hides times. Any other value, or none, shows them.
                showTime = !"false".equals(attributes.getValue("showtime"));
            } else if ("event".equals(qName)) {
                // Copied because a SAX parser may reuse its Attributes object after startElement
                // returns, and endElement needs these values later.
                event = new org.xml.sax.helpers.AttributesImpl(attributes);
                // Reset for each event so each description holds only that event's text.
                text.setLength(0);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one run of text in several chunks, so the chunks are appended.
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("event".equals(qName)) {
                // The text between the event tags is trimmed into the description. allday is true
                // only for exactly "true".
                events.add(new CalendarEvent(event.getValue("guid"), event.getValue("title"), text.toString().trim(),
                        event.getValue("location"), event.getValue("link"), event.getValue("category"),
                        event.getValue("start"), event.getValue("end"), "true".equals(event.getValue("allday")),
                        event.getValue("timeoverride")));
            }
        }
    }
}
