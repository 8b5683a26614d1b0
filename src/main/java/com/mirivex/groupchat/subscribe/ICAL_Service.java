/*
 * Runs each refresh on the IntentService worker thread: it first picks one calendar id, then for
 * every stored group id downloads the iCal feed, joins its folded lines and splits it into VEVENT
 * blocks. Each complete block becomes one event row through copy, which deletes any row with the
 * same UID before inserting. A failure in one group's download or parsing is logged and the loop
 * goes on with the next group.
 */
package com.mirivex.groupchat.subscribe;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Copies the iCal feed of every subscribed group (SharedPreferences "ical_prefs", "ical_" + group
 * id) into the device calendar of the account "calenderEmailAddress" (any calendar when none),
 * replacing the events copied before.
 */
public class ICAL_Service extends IntentService {

    public ICAL_Service() {
        super("ICAL_Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String account = intent == null ? null : intent.getStringExtra("calenderEmailAddress");
        long calendarId = calendarId(account);
        // Every value in the preference file is treated as a group id, whatever its key.
        for (Object gid : getSharedPreferences("ical_prefs", MODE_PRIVATE).getAll().values()) {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("gid", String.valueOf(gid)));
            pairs.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            try (InputStream in = new URL(Constants.buildFeedUrl(this, R.string.calendarical_feed, pairs)).openStream()) {
                // Removing a CRLF followed by a space joins folded iCal lines, so a long SUMMARY
                // split over two lines is read as one by field.
                String ics = NetworkUtils.read(in).replace("\r\n ", "");
                // The first piece, the calendar header before any event, has no END:VEVENT and is
                // skipped.
                for (String block : ics.split("BEGIN:VEVENT")) {
                    if (block.contains("END:VEVENT") && calendarId >= 0) copy(block, calendarId);
                }
            } catch (Exception e) {
                Log.e("ICAL_Service", String.valueOf(e));
            }
        }
    }

    /**
     * With no account name the query has no filter and the first calendar returned is used; -1
     * means no usable calendar, also when the query throws, as it does without calendar
     * permission.
     */
    private long calendarId(String account) {
        String where = account == null ? null : CalendarContract.Calendars.ACCOUNT_NAME + "=?";
        try (Cursor c = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                where, account == null ? null : new String[]{account}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void copy(String vevent, long calendarId) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String uid = field(vevent, "UID");
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.UID_2445, uid);
        values.put(CalendarContract.Events.TITLE, field(vevent, "SUMMARY"));
        values.put(CalendarContract.Events.EVENT_LOCATION, field(vevent, "LOCATION"));
        values.put(CalendarContract.Events.DESCRIPTION, field(vevent, "DESCRIPTION"));
        // Times must be UTC in the form yyyyMMdd'T'HHmmss'Z'; a missing or differently formatted
        // value throws ParseException, which ends the remaining blocks of this group.
        values.put(CalendarContract.Events.DTSTART, utc.parse(field(vevent, "DTSTART")).getTime());
        values.put(CalendarContract.Events.DTEND, utc.parse(field(vevent, "DTEND")).getTime());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // Deleting by UID before inserting keeps one copy of each event across repeated runs.
        getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.UID_2445 + "=?", new String[]{uid});
        getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Only lines of the exact form NAME:value match, so a property with parameters such as
     * DTSTART;TZID=... is not found and yields an empty string; escaped newlines and commas are
     * restored.
     */
    private static String field(String vevent, String name) {
        for (String line : vevent.split("\r?\n")) {
            if (line.startsWith(name + ":")) return line.substring(name.length() + 1).replace("\\n", "\n").replace("\\,", ",");
        }
        return "";
    }
}
