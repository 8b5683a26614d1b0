/*
 * Builds and posts system notifications for push messages. The title-and-text variant always opens
 * GroupListActivity. The FCMMessage variant picks a group-chat screen from the message type and
 * the stored group member, and can add approve and reject buttons. sendDenaliNotification picks a
 * content screen from the code segment id or URL. Both FCMMessage variants build a back stack with
 * TaskStackBuilder and register the channel from getNotificationChannel. They also advance the
 * shared static counters NOTIFICATION_ID and REQUEST_CODE, so each notification and its
 * PendingIntent get fresh numbers.
 */
package com.talredex.Mirivex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.GroupConfig;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.member.PendingMembersActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;
import com.talredex.Mirivex.Common.Activity.NewsDetails;
import com.talredex.Mirivex.Notifications.Activity.NotificationLanding;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Mirivex;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;
import com.talredex.Mirivex.XAthletics.Activity.ScheduleEvent;

/**
 * This class has helper methods to help show notifications for received FCM notifications.
 */

public class NotificationUtils {
    /**
     * Pre-incremented before each FCMMessage notification, so the first posts as 1001 and later
     * ones don't replace earlier ones. The same value also reaches the opened screen as
     * key_notification_id.
     */
    public static int NOTIFICATION_ID = 1000;
    /**
     * Advanced before each PendingIntent is made, so the first code used is 2000. A new request
     * code keeps the system from returning an earlier PendingIntent for an equal intent, which
     * would carry stale extras.
     */
    public static int REQUEST_CODE = 1999;

    /**
     * Posts a plain notification whose tap opens GroupListActivity through a one-entry back stack;
     * the channel is registered only on Android O and later, where channels exist.
     */
    public static void sendNotification(Context context, String title, String text) {

        Intent intent = new Intent(context, GroupListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(getNotificationChannel(context));
        }
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setChannelId(context.getResources().getString(R.string.default_notification_channel_id))
                .setContentIntent(resultPendingIntent);

        // Adds the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Gets a PendingIntent containing the entire back stack
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE));
        // Builds the notification and issues it.
        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Does nothing when the message is null or its subtitle is empty, because the subtitle is the
     * notification body. Otherwise it routes to a group-chat screen, builds the back stack and
     * posts under the next NOTIFICATION_ID. It sets the app badge when the message carries a
     * positive count.
     */
    public static void sendNotification(Context context, FCMMessage message) {

        if (message != null && !TextUtils.isEmpty(message.getSubtitle())) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int segmentId = -1;
            // Parsing is tried only for a non-empty segment id with a URL other than the text
            // "null"; a non-numeric id is printed and leaves -1.
            if (message.getCodesegmentid() != null && !message.getCodesegmentid().equals("") && !message.getUrl().equalsIgnoreCase("null")) {
                try {
                    segmentId = Integer.parseInt(message.getCodesegmentid());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Default target, kept when the message has no gi value, no matching member is stored,
            // or the type is outside 1 to 5.
            Intent intent = new Intent(context, GroupListActivity.class);
            intent.putExtra("TitleBarName", message.getTitle());
            notificationManager.createNotificationChannel(getNotificationChannel(context));

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds GroupListActivity's declared parent activities, then the parents of the current
            // main screen. A failed main-screen lookup is printed, and the stack keeps what it
            // already holds.
            stackBuilder.addParentStack(GroupListActivity.class);
            //Adds the back stack
            try {
                Intent main = Utils.switchMainScreen(ApplicationController.getInstance(), context, ApplicationController.isInPrimaryUI());
                stackBuilder.addParentStack(ApplicationController.class.getClassLoader().loadClass(main.getComponent().getClassName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            GroupDB groupDB = GroupDB.getInstance();
            GroupConfig config = null;

            if (!TextUtils.isEmpty(message.getGi())) {
                GroupMember groupMember = groupDB.getGroupMemberByGI(message.getGi(), Constants.GroupUID);
                if (groupMember != null) {
                    // Type 1 opens pending-member approval for groups of type "2" and the
                    // fragment-3 tab otherwise. Types 2 and 3 open fragment 0, with 3 also passing
                    // the message id, and types 4 and 5 open fragment 1.
                    switch (message.getType()) {
                        case 1:
                            config = groupDB.getGroupSettings(groupMember.getGroupId());
                            if (config != null && config.getGroupType() != null && config.getGroupType().equals("2")) {
                                intent = new Intent(context, PendingMembersActivity.class);
                                intent.putExtra("key_is_notification", true);
                                intent.putExtra("key_member_id", message.getRuid());
                            } else {
                                intent = new Intent(context, TabActivity.class);
                                intent.putExtra("key_fragment", 3);
                            }
                            break;
                        case 2:
                            intent = new Intent(context, TabActivity.class);
                            intent.putExtra("key_fragment", 0);
                            break;
                        case 3:
                            intent = new Intent(context, TabActivity.class);
                            intent.putExtra("key_message_id", message.getMsgId());
                            intent.putExtra("key_fragment", 0);
                            break;
                        case 4:
                        case 5:
                            intent = new Intent(context, TabActivity.class);
                            intent.putExtra("key_fragment", 1);
                            break;
                        default:
                            break;
                    }

                    // Extras put on this intent after addNextIntent still count, because the
                    // PendingIntent is only created further down.
                    stackBuilder.addNextIntent(intent);
                    intent.putExtra("key_group_members", groupMember);

                    // The flag is read under "cg-" plus the group id, e.g. "cg-7". When it is
                    // unset and the group has at most one member, fragment 4 replaces whichever
                    // fragment the type chose.
                    if (!DataManager.getInstance().getBoolean("cg-" + groupMember.getGroupId(), false) && groupMember.getMembersCount() <= 1) {
                        intent.putExtra("key_fragment", 4);
                    }
                } else {
                    stackBuilder.addNextIntent(intent);
                }
            } else {
                stackBuilder.addNextIntent(intent);
            }

            intent.putExtra("SystemTime", System.currentTimeMillis());
            REQUEST_CODE++;
            // This bumped value is the one later passed to notify, so the opened screen receives
            // the id of its own notification.
            intent.putExtra("key_notification_id", ++NOTIFICATION_ID);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_IMMUTABLE);

            // A boolean resource switches the small icon, while the large icon always comes from
            // R.drawable.icon, which is cast to BitmapDrawable.
            int notificationIcon = R.drawable.icon;
            if (context.getResources().getBoolean(R.bool.is_teamreach))
                notificationIcon = R.drawable.ic_notification;

            BitmapDrawable bitmapdraw = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.icon);
            Bitmap largeBitmap = bitmapdraw.getBitmap();

            // The title is always the app name; the subtitle is both the body and the expanded
            // big-text content.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                    .setContentIntent(resultPendingIntent)
                    .setLargeIcon(largeBitmap)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(notificationIcon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message.getSubtitle())
                    .setChannelId(context.getResources().getString(R.string.default_notification_channel_id))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getSubtitle()));

            // config is set only in the type-1 branch, so the buttons appear only for type-1
            // messages about a group of type "2".
            if (message.getType() == 1 && config != null &&
                    config.getGroupType() != null && config.getGroupType().equals("2")) {
                // Approve
                intent.putExtra("key_approval_status", 1);
                intent.setAction("APPROVE");
                // Each getPendingIntent call records the intent as it is at that moment, so
                // approve carries status 1 and reject carries status 2. Their differing actions
                // keep the two, and the tap intent with no action, from being matched as one
                // PendingIntent despite the shared REQUEST_CODE.
                PendingIntent approvePendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action approve = new NotificationCompat.Action.Builder(R.drawable.btn_accept, context.getResources().getString(R.string.accept), approvePendingIntent).build();

                // Reject
                intent.putExtra("key_approval_status", 2);
                intent.setAction("REJECT");
                PendingIntent rejectPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Action reject = new NotificationCompat.Action.Builder(R.drawable.btn_decline, context.getResources().getString(R.string.reject), rejectPendingIntent).build();

                notification.addAction(approve);
                notification.addAction(reject);
            }

            Notification n = notification.build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            if (segmentId != -1 && segmentId != 0) {
                intent.putExtra("guid", message.getItemguid());
            }

            notificationManager.notify(NOTIFICATION_ID, n);
            // A zero or negative count leaves the current badge unchanged.
            if (message.getBadgecount() > 0) {
                ApplicationController.setBadge(message.getBadgecount());
            }
        }
    }

    /**
     * Posts a notification that opens a content screen chosen from the code segment id, URL and
     * code identifier. Unlike sendNotification, it requires only a non-null message, adds no
     * action buttons and leaves the badge alone.
     */
    public static void sendDenaliNotification(Context context, FCMMessage message) {

        if (message != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int segmentId = -1;
        if (message.getCodesegmentid() != null && !message.getCodesegmentid().equals("") && !message.getUrl().equalsIgnoreCase("null")) {
            try {
                segmentId = Integer.parseInt(message.getCodesegmentid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            Intent intent;
        // Any parsed id, including 0, is routed through ActivityPicker. Without one, a usable URL
        // opens the web view, and otherwise the main Mirivex screen opens.
        if (segmentId != -1) {
            // ActivityPicker.pickActivity builds the intent from the segment id, URL and title;
            // the checks below may swap its target class while keeping the extras it set.
            intent = ActivityPicker.pickActivity(context, segmentId, 9999, message.getUrl(), message.getTitle(), null);

        } else if (message.getUrl().length() != 0 && !message.getUrl().equalsIgnoreCase("null")) {
            intent = new Intent(context, URLWebViewAPI.class);
            intent.putExtra("Url", message.getUrl());
            intent.putExtra("guid", "gcm");
        } else {
            intent = new Intent(context, Mirivex.class);
        }

        // Segment ids 86, 1, 3 and 2 replace the chosen class with a fixed screen and feed URL.
        // For example, a code segment id of "3" parses to 3, so the picker's intent is redirected
        // to CalendarDetails with the calendar feed. For 2, only the codeidentifier values
        // athletics_news and athletics_schedule change the target, and any other value keeps the
        // picker's choice.
        if (segmentId == 86) {
            intent.setClass(context, NotificationLanding.class);
            intent.putExtra("Title", context.getString(R.string.notifications));
        } else if (segmentId == 1) {
            intent.setClass(context, NewsDetails.class);
            intent.putExtra("feedURL", Utils.buildFeedUrl(context, R.string.newsFeed));
            intent.putExtra("TitleBarName", message.getTitle());
        } else if (segmentId == 3) {
            intent.setClass(context, CalendarDetails.class);
            intent.putExtra("feedURL", Utils.buildFeedUrl(context, R.string.calendarFeed));
            intent.putExtra("TitleBarName", message.getTitle());
        } else if (segmentId == 2) {
            if (message.getCodeidentifier().equals("athletics_news")) {
                intent.setClass(context, NewsDetails.class);
                intent.putExtra("feedURL", Utils.buildFeedUrl(context, R.string.athleticsEntryFeed));
                intent.putExtra("TitleBarName", message.getTitle());
            } else if (message.getCodeidentifier().equals("athletics_schedule")) {
                intent.setClass(context, ScheduleEvent.class);
                intent.putExtra("feedURL", Utils.buildFeedUrl(context, R.string.athleticsEntryFeed));
                intent.putExtra("TitleBarName", message.getTitle());
            }
        }

            notificationManager.createNotificationChannel(getNotificationChannel(context));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            //Adds the back stack
            try {
                ClassLoader classLoader = ApplicationController.class.getClassLoader();
                if (classLoader != null) {
                    Intent main = Utils.switchMainScreen(ApplicationController.getInstance(), context, ApplicationController.isInPrimaryUI());
                    stackBuilder.addParentStack(classLoader.loadClass(main.getComponent().getClassName()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        stackBuilder.addNextIntent(intent);

            // Same counter handling as sendNotification, so notifications from both methods
            // advance one shared id and request-code sequence.
            intent.putExtra("SystemTime", System.currentTimeMillis());
            REQUEST_CODE++;
            intent.putExtra("key_notification_id", ++NOTIFICATION_ID);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_IMMUTABLE);

        int notificationIcon = R.drawable.icon;
        if (context.getResources().getBoolean(R.bool.is_teamreach))
            notificationIcon = R.drawable.ic_notification;

            BitmapDrawable bitmapDraw = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.icon);
            Bitmap largeBitmap = bitmapDraw.getBitmap();

            Notification n = new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                    .setContentIntent(resultPendingIntent)
                    .setLargeIcon(largeBitmap)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(notificationIcon)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message.getSubtitle())
                    .setChannelId(context.getResources().getString(R.string.default_notification_channel_id))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getSubtitle()))
                    .build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(NOTIFICATION_ID, n);
        }
    }

    /**
     * Describes the one channel that all three methods post to, at high importance so messages can
     * show as heads-up alerts. Registering it again with the same id does not add a second
     * channel.
     */
    private static NotificationChannel getNotificationChannel(Context context) {
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), name, importance);
        channel.setDescription(description);

        return channel;
    }
}
