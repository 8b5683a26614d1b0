package com.mirivex.groupchat.mvp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.mirivex.groupchat.mvp.data.GroupConfig;
import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.mvp.data.NotificationCountResponse;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.util.ArrayList;
import java.util.List;

/**
 * Group chat's local database: the user's groups, the last event time fetched per group, the
 * unread counts and the groups' messages.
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
        db.execSQL("CREATE TABLE group_list (groupId TEXT, uid TEXT, data TEXT, unread INTEGER DEFAULT 0, PRIMARY KEY (groupId, uid))");
        db.execSQL("CREATE TABLE event_timestamp (groupId TEXT PRIMARY KEY, timestamp TEXT)");
        db.execSQL("CREATE TABLE notification_count (postcount TEXT)");
        db.execSQL("CREATE TABLE messages (messageId TEXT PRIMARY KEY, groupId TEXT, createdOn TEXT, modifiedOn INTEGER, scheduled INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The groups of user uid. */
    public List<GroupMember> getAllGroups(String uid) {
        List<GroupMember> groups = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("group_list", new String[]{"groupId", "data", "unread"}, "uid=?",
                new String[]{uid}, null, null, null)) {
            while (c.moveToNext()) {
                GroupMember member = c.isNull(1) ? new GroupMember() : new Gson().fromJson(c.getString(1), GroupMember.class);
                member.setGroupId(c.getString(0));
                member.setUnreadCount(c.getInt(2));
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

    /** Stores or updates one of user uid's groups, keeping its unread count. */
    public void addGroup(String uid, GroupMember member) {
        ContentValues values = new ContentValues();
        values.put("data", new Gson().toJson(member));
        String[] key = {member.getGroupId(), uid};
        if (getWritableDatabase().update("group_list", values, "groupId=? AND uid=?", key) == 0) {
            values.put("groupId", member.getGroupId());
            values.put("uid", uid);
            getWritableDatabase().insert("group_list", null, values);
        }
    }

    /** Stores the group's unread count (the new total, not an increment). */
    public static void incrementUnreadCount(String groupId, int count, boolean flag) {
        ContentValues values = new ContentValues();
        values.put("unread", count);
        getInstance().getWritableDatabase().update("group_list", values, "groupId=?", new String[]{groupId});
    }

    public boolean isMessagesAvailable(String groupId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM messages WHERE groupId=? LIMIT 1", new String[]{groupId})) {
            return c.moveToFirst();
        }
    }

    /** The latest change stamp of the group's stored messages, "0" when none. */
    public String getMessageModifiedOn(String groupId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(modifiedOn) FROM messages WHERE groupId=?", new String[]{groupId})) {
            return c.moveToFirst() && !c.isNull(0) ? String.valueOf(c.getLong(0)) : "0";
        }
    }

    /** Stores the messages, replacing those with the same id. */
    public void addMessages(List<Messages> messages) {
        Gson gson = new Gson();
        SQLiteDatabase db = getWritableDatabase();
        for (Messages m : messages) {
            ContentValues values = new ContentValues();
            values.put("messageId", m.getMessageId());
            values.put("groupId", m.getGroupId());
            values.put("createdOn", m.getCreatedOn());
            values.put("modifiedOn", Long.parseLong(m.getModifiedOn()));
            values.put("scheduled", m.isScheduled() ? 1 : 0);
            values.put("data", gson.toJson(m));
            db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The group's messages, newest first; scheduled ones not yet sent only for a Leader. */
    public List<Messages> getMessages(String groupId, String roleLabel) {
        List<Messages> messages = new ArrayList<>();
        String where = "Leader".equalsIgnoreCase(roleLabel) ? "groupId=?" : "groupId=? AND scheduled=0";
        try (Cursor c = getReadableDatabase().query("messages", new String[]{"data"}, where, new String[]{groupId},
                null, null, "createdOn DESC, modifiedOn DESC")) {
            Gson gson = new Gson();
            while (c.moveToNext()) messages.add(gson.fromJson(c.getString(0), Messages.class));
        }
        return messages;
    }

    /** Forgets everything group chat stored (sign-out or account deletion). */
    public void clearGroupCache() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[]{"group_list", "event_timestamp", "notification_count", "messages"}) {
            db.delete(table, null, null);
        }
    }

    /** User uid's group whose identifier is gi, or null when the user is not in it. */
    public GroupMember getGroupMemberByGI(String gi, String uid) {
        for (GroupMember member : getAllGroups(uid)) {
            if (gi.equalsIgnoreCase(member.getGroupIdentifier())) return member;
        }
        return null;
    }

    /** The stored settings of the group, or null when it is not stored. */
    public GroupConfig getGroupSettings(String groupId) {
        try (Cursor c = getReadableDatabase().query("group_list", new String[]{"data"}, "groupId=? AND data IS NOT NULL",
                new String[]{groupId}, null, null, null, "1")) {
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), GroupConfig.class) : null;
        }
    }

    // Events, members and photos of the group tabs, in tables of their own made on open.
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS events (eventId TEXT PRIMARY KEY, groupId TEXT, displayTime TEXT, ts INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS member_timestamp (groupId TEXT PRIMARY KEY, timestamp TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS members (groupId TEXT, memberId TEXT, data TEXT, PRIMARY KEY (groupId, memberId))");
        db.execSQL("CREATE TABLE IF NOT EXISTS photos (photoId TEXT, groupId TEXT, viewed INTEGER DEFAULT 0, PRIMARY KEY (photoId, groupId))");
    }

    private String firstString(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }

    /** The time of the last events fetched for the group, "0" when none. */
    public String getEventTimestamp(String groupId) {
        String ts = firstString("SELECT timestamp FROM event_timestamp WHERE groupId=?", groupId);
        return ts == null ? "0" : ts;
    }

    /** Stores the events, replacing those with the same id. */
    public void addEvents(List<GroupEvents.Event> events) {
        Gson gson = new Gson();
        for (GroupEvents.Event e : events) {
            ContentValues values = new ContentValues();
            values.put("eventId", e.getEventId());
            values.put("groupId", e.getGroupId());
            values.put("displayTime", e.getDisplayEventTime());
            values.put("ts", e.getTimestamp());
            values.put("data", gson.toJson(e));
            getWritableDatabase().insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The group's events, earliest first. */
    public List<GroupEvents.Event> getEvents(String groupId) {
        List<GroupEvents.Event> events = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("events", new String[]{"data"}, "groupId=?", new String[]{groupId},
                null, null, "displayTime, ts")) {
            while (c.moveToNext()) events.add(new Gson().fromJson(c.getString(0), GroupEvents.Event.class));
        }
        return events;
    }

    public int getAllEventsCount(String groupId) {
        return Integer.parseInt(firstString("SELECT COUNT(*) FROM events WHERE groupId=?", groupId));
    }

    /** The earliest stored event time of the group, or null. */
    public String getFirstEventTime(String groupId) {
        return firstString("SELECT MIN(displayTime) FROM events WHERE groupId=?", groupId);
    }

    /** The start (epoch seconds) of the group's earliest stored event, "0" when none. */
    public String getOldestEventTimestamp(String groupId) {
        String ts = firstString("SELECT MIN(ts) FROM events WHERE groupId=?", groupId);
        return ts == null ? "0" : ts;
    }

    public String getMemberTimestamp(String groupId) {
        String ts = firstString("SELECT timestamp FROM member_timestamp WHERE groupId=?", groupId);
        return ts == null ? "0" : ts;
    }

    public void addMemberTimestamp(String groupId, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("groupId", groupId);
        values.put("timestamp", timestamp);
        getWritableDatabase().insertWithOnConflict("member_timestamp", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Replaces the group's stored members with the list. */
    public void addMembers(String groupId, List<Members> members) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("members", "groupId=?", new String[]{groupId});
        for (Members m : members) {
            ContentValues values = new ContentValues();
            values.put("groupId", groupId);
            values.put("memberId", m.getMemberId());
            values.put("data", new Gson().toJson(m));
            db.insert("members", null, values);
        }
    }

    public List<Members> getMembers(String groupId) {
        List<Members> members = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("members", new String[]{"data"}, "groupId=?", new String[]{groupId},
                null, null, "rowid")) {
            while (c.moveToNext()) members.add(new Gson().fromJson(c.getString(0), Members.class));
        }
        return members;
    }

    /** Marks the photo seen. */
    public void updatePhotos(String groupId, String photoId) {
        if (groupId == null || photoId == null) return;
        ContentValues values = new ContentValues();
        values.put("photoId", photoId);
        values.put("groupId", groupId);
        values.put("viewed", 1);
        getWritableDatabase().insertWithOnConflict("photos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Marks every stored photo seen. */
    public void updateAllPhotos() {
        ContentValues values = new ContentValues();
        values.put("viewed", 1);
        getWritableDatabase().update("photos", values, null, null);
    }

    /** Forgets a deleted photo. */
    public void deletePhotosFromMessage(String photoId, String groupId) {
        if (photoId == null || groupId == null) return;
        getWritableDatabase().delete("photos", "photoId=? AND groupId=?", new String[]{photoId, groupId});
    }

    /** The group's stored unread count, def when the group is not stored. */
    public static int getUnreadCount(String groupId, int def, boolean flag) {
        String count = getInstance().firstString("SELECT unread FROM group_list WHERE groupId=?", groupId);
        return count == null ? def : Integer.parseInt(count);
    }
}
