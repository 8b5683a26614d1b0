package com.talredex.Mirivex.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table categories (categoryId, active 1/0) holds the alert categories the
 * user subscribed to; tables event (all categories) and event_category (a category filter) keep the
 * calendar events last downloaded, eventdate/eventtime being eventutctime in the device time zone.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "mirivex.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (categoryId TEXT PRIMARY KEY, active INTEGER NOT NULL DEFAULT 1)");
        for (String table : new String[]{"event", "event_category"}) {
            db.execSQL("CREATE TABLE " + table + " (guid TEXT PRIMARY KEY, title TEXT, description TEXT,"
                    + " location TEXT, link TEXT, category TEXT, eventutctime TEXT, eventendutctime TEXT,"
                    + " allday INTEGER, timeoverride TEXT, eventdate TEXT, eventtime TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
