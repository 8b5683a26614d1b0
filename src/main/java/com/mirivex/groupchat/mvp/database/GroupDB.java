package com.mirivex.groupchat.mvp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.NotificationCountResponse;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.util.ArrayList;
import java.util.List;

/**
 * Group chat's local database: the user's groups, the last event time fetched per group and the
 * unread counts.
 */
public class GroupDB extends SQLiteOpenHelper {
    private static GroupDB instance;

    private GroupDB(Context context) {
        super(context, "groupchat.db", null, 1);
    }

    public static synchronized GroupDB getInstance() {
        if (instance == null) instance = new GroupDB(ApplicationController.getContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE group_list (groupId TEXT, uid TEXT, PRIMARY KEY (groupId, uid))");
        db.execSQL("CREATE TABLE event_timestamp (groupId TEXT PRIMARY KEY, timestamp TEXT)");
        db.execSQL("CREATE TABLE notification_count (postcount TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The groups of user uid. */
    public List<GroupMember> getAllGroups(String uid) {
        List<GroupMember> groups = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("group_list", new String[]{"groupId"}, "uid=?",
                new String[]{uid}, null, null, null)) {
            while (c.moveToNext()) {
                GroupMember member = new GroupMember();
                member.setGroupId(c.getString(0));
                groups.add(member);
            }
        }
        return groups;
    }

    /** Stores the time of the last events fetched for the group ("0" = fetch all again). */
    public void addEventTimestamp(String groupId, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("groupId", groupId);
        values.put("timestamp", timestamp);
        getWritableDatabase().insertWithOnConflict("event_timestamp", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored unread counts, or null when none were stored. */
    public NotificationCountResponse getNotificationCountData() {
        try (Cursor c = getReadableDatabase().query("notification_count", new String[]{"postcount"}, null,
                null, null, null, null, "1")) {
            if (!c.moveToFirst()) return null;
            NotificationCountResponse response = new NotificationCountResponse();
            response.setPostcount(c.getString(0));
            return response;
        }
    }
}
