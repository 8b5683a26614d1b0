/*
 * Handles one refresh request per intent on the IntentService worker thread, so the blocking reads
 * in get run off the UI thread. Every type starts from the same uid, gid and tz parameters, adds
 * its own since-marker read from GroupDB, reads the feed text through get and parses it with Gson.
 * Types 4 and 6 write the server's new timestamp back into GroupDB before storing the rows, so the
 * next request asks only for later changes. Results travel only in the Bundle handed to the
 * ResultReceiver; a nonzero rc, an exception outside type 2 or an unknown type ends without any
 * send.
 */
package com.mirivex.groupchat.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mirivex.groupchat.mvp.data.GroupEvents;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.MembersList;
import com.mirivex.groupchat.mvp.data.MessagesList;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.utilities.Constants;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Refreshes a group in the background and reports to the ResultReceiver under
 * "androidx.multidex.RECEIVER" with code 0. key_update_type 3: the messages changed since the
 * stored ones go into GroupDB, then the approval and tab counts are sent. Type 2: the group and
 * the user's role in it are fetched and sent as key_group_members (the one given when the fetch
 * fails). Type 4: the events changed since the stored time, type 6: the members, into GroupDB,
 * then the tab counts.
 */
public class BackgroundUpdateIntentService extends IntentService {

    public BackgroundUpdateIntentService() {
        super("BackgroundUpdateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 when the extra is absent, which falls to the final else and returns without a send.
        int type = intent.getIntExtra("key_update_type", -1);
        ResultReceiver receiver = intent.getParcelableExtra("androidx.multidex.RECEIVER");
        // Required: its group id is read just below, outside the try, so a missing extra throws
        // instead of reaching the catch.
        GroupMember groupMember = intent.getParcelableExtra("key_group_members");
        Bundle result = new Bundle();
        // The type is echoed back so one receiver can tell the reports of different update types
        // apart.
        result.putInt("key_update_type", type);
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("uid", Constants.GroupUID));
        pairs.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        pairs.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
        Gson gson = new Gson();
        try {
            if (type == 3) {
                // mon is the stored modified-on marker of the group's messages, so the feed
                // returns only messages newer than the ones already in GroupDB.
                pairs.add(new BasicNameValuePair("mon", GroupDB.getInstance().getMessageModifiedOn(groupMember.getGroupId())));
                MessagesList list = gson.fromJson(get(Constants.buildFeedUrl(this, R.string.group_chats_feed, pairs)), MessagesList.class);
                // A null or nonzero-rc reply sends nothing at all, not even the tab counts.
                if (list == null || list.getRc() != 0) return;
                if (list.getMessages() != null) GroupDB.getInstance().addMessages(list.getMessages());
                // The pending counts arrive as strings; a value that is not an integer throws
                // NumberFormatException, and the catch then ends this type without a send.
                result.putInt("unapproved_count", Integer.parseInt(list.getUnApprovePhotoCount()));
                result.putInt("unapproved_member_count", Integer.parseInt(list.getUnApproveMemberCount()));
                result.putString("latest_comments_message_id", list.getLatestCommentMsgId());
                result.putInt("msgCount", list.getMessagesCount());
                result.putInt("eCount", list.getEventsCount());
                result.putInt("pCount", list.getPhotosCount());
                result.putInt("mbrCount", list.getMembersCount());
            } else if (type == 2) {
                JsonObject reply = gson.fromJson(get(Constants.buildFeedUrl(this, R.string.group_detail_feed, pairs)), JsonObject.class);
                // A reply without an rc member makes reply.get return null, so getAsInt throws and
                // the catch sends the member given in the intent.
                if (reply != null && reply.get("rc").getAsInt() == 0) {
                    // The unread count is kept on the device, so it is carried from the old member
                    // to the fetched one: an incoming count of 5 stays 5 after the replacement.
                    int unread = groupMember.getUnreadCount();
                    groupMember = gson.fromJson(reply.get("group"), GroupMember.class);
                    groupMember.setUnreadCount(unread);
                    GroupDB.getInstance().addGroup(Constants.GroupUID, groupMember);
                }
                // Sent whether or not the fetch succeeded; with a nonzero rc it is still the
                // member from the intent.
                result.putParcelable("key_group_members", groupMember);
            } else if (type == 4) {
                pairs.add(new BasicNameValuePair("ts", GroupDB.getInstance().getEventTimestamp(groupMember.getGroupId())));
                GroupEvents events = gson.fromJson(get(Constants.buildFeedUrl(this, R.string.group_events_feed, pairs)), GroupEvents.class);
                if (events == null || events.getRc() != 0) return;
                // The new timestamp is stored before the rows, and only once rc is 0.
                GroupDB.getInstance().addEventTimestamp(groupMember.getGroupId(), String.valueOf(events.getServer_timestamp()));
                if (events.getEvents() != null) GroupDB.getInstance().addEvents(events.getEvents());
                counts(result, events.getMessagesCount(), events.getEventsCount(), events.getPhotosCount(), events.getMembersCount());
            } else if (type == 6) {
                pairs.add(new BasicNameValuePair("t", "0"));
                pairs.add(new BasicNameValuePair("ts", GroupDB.getInstance().getMemberTimestamp(groupMember.getGroupId())));
                MembersList members = gson.fromJson(get(Constants.buildFeedUrl(this, R.string.group_members_feed, pairs)), MembersList.class);
                if (members == null || members.getRc() != 0) return;
                GroupDB.getInstance().addMemberTimestamp(groupMember.getGroupId(), String.valueOf(members.getServer_timestamp()));
                // An empty list leaves the stored members as they are, while the timestamp above
                // has already moved forward.
                if (members.getMembers() != null && !members.getMembers().isEmpty()) {
                    GroupDB.getInstance().addMembers(groupMember.getGroupId(), members.getMembers());
                }
                counts(result, members.getMessagesCount(), members.getEventsCount(), members.getPhotosCount(), members.getMembersCount());
            } else {
                return;
            }
        } catch (Exception e) {
            // Only type 2 still reports after an exception, with whatever groupMember holds by
            // then: the intent's member, or the fetched one if the exception came after it was
            // parsed.
            if (type != 2) return;
            result.putParcelable("key_group_members", groupMember);
        }
        // Result code 0 is used for every report; only the type inside the Bundle distinguishes
        // them.
        if (receiver != null) receiver.send(0, result);
    }

    /**
     * try-with-resources closes the stream even when reading throws; an IOException propagates to
     * the catch in onHandleIntent.
     */
    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return com.mirivex.groupchat.utilities.NetworkUtils.read(in);
        }
    }

    /** The tab counts of a type 4 or 6 update (events, members). */
    private static void counts(Bundle result, int messages, int events, int photos, int members) {
        // Same keys as the type 3 branch, so the receiver reads the tab counts the same way for
        // types 3, 4 and 6.
        result.putInt("msgCount", messages);
        result.putInt("eCount", events);
        result.putInt("pCount", photos);
        result.putInt("mbrCount", members);
    }
}
