/*
 * Receives GCM callbacks. On registration, it queues a GCMTask on the background service so the
 * registration ID is reported to the server, but only when a user type is stored in preferences.
 * Each incoming message carries a URL-encoded JSON payload that is mapped to a GCMMessage and then
 * routed. Messages meant for a different stored group user are dropped. Messages for a group whose
 * screen is tracked in ApplicationController become local broadcasts, and the rest are posted as
 * system notifications. Group notifications go through generateNotification, other content through
 * generateDenaliNotification, and both share the static NOTIFICATION_ID and REQUEST_CODE counters.
 */
package com.talredex.Mirivex.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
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
import com.talredex.Mirivex.BGService.Service.BGService;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;
import com.talredex.Mirivex.Common.Activity.NewsDetails;
import com.talredex.Mirivex.GCM.Model.GCMMessage;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Mirivex;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;
import com.talredex.Mirivex.XAthletics.Activity.ScheduleEvent;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends GCMBaseIntentService {
	private static final String TAG = "GCMService";

	/**
	 * Incremented before each notify, so the first notification posted uses 1000 and later ones
	 * never replace earlier ones. It is static and not stored, so counting restarts with the
	 * process.
	 */
	public static int NOTIFICATION_ID = 999;
	/**
	 * Request code for each notification's PendingIntent, incremented together with
	 * NOTIFICATION_ID. Distinct codes keep FLAG_UPDATE_CURRENT from overwriting the extras of an
	 * earlier notification's pending intent.
	 */
	public static int REQUEST_CODE = 1999;

	public GCMService() {
		super("");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

		// getUserType returns "" when nothing is stored, so a device with no user type is not
		// reported to the server here.
		String userType = getUserType(context);
		if (!TextUtils.isEmpty(userType)) {
			BGService.submitTask(context, new GCMTask(registrationId, getUserType(context)));
			Log.i(TAG, "Device registered");
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		Log.e(TAG, "GCM message received");
		try {
			Bundle extras = message.getExtras();
			// The whole payload is one string under the "message" extra; a missing or empty value
			// only logs an error.
			String pushmessage = extras.getString("message", null);
			if (pushmessage != null && !pushmessage.isEmpty()) {
				SharedPreferences settings = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
				// Refreshes the static group user ID on every message so the UID filter below
				// compares against the current login; it is null when no group user is stored.
				Constants.GroupUID = settings.getString("key_uid", null);

				// The single-argument URLDecoder.decode uses the platform default encoding.
				pushmessage = URLDecoder.decode(pushmessage);
				Log.d(TAG, "" + pushmessage);
				GCMMessage gm = null;
				String gid = "";
				String uid = "";
				try {
					// The payload is parsed twice: JSONObject only reads the optional "gi" group
					// ID, leaving gid as "" when absent, and Gson maps the full payload to
					// GCMMessage. A payload that JSONObject rejects leaves gm null, so none of the
					// routing below runs.
					JSONObject object = new JSONObject(pushmessage);
					Gson gson = new Gson();
					gm = gson.fromJson(pushmessage, GCMMessage.class);
					if (object.has("gi")) {
						gid = object.getString("gi");
					}
					uid = gm.getUid();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Error Occurred" + gm.getUrl());
				}

				// The first matching branch wins. An open screen for the message's group gets a
				// broadcast instead of a notification, and the type checks apply only when no
				// tracked screen matches. An empty uid passes the user filter.
				if (gm != null) {
					// Messages addressed to another group user are ignored
					if (!TextUtils.isEmpty(uid) && !uid.equals(Constants.GroupUID)) {
						Log.e(TAG, "GCM Notification discarded for UID: " + uid);
					} else if (ApplicationController.messageListGroupId != null && ApplicationController.messageListGroupId.equalsIgnoreCase(gid)) {
						Intent intent = new Intent();
						intent.putExtra("gid", gid);
						intent.setAction("message_received");
						sendBroadcast(intent);
					} else if (ApplicationController.commentsGroupId != null && ApplicationController.commentsGroupId.equalsIgnoreCase(gid)) {
						Intent intent = new Intent();
						intent.putExtra("gid", gid);
						intent.setAction("comments_received");
						sendBroadcast(intent);
					} else if (ApplicationController.eventsGroupId != null && ApplicationController.eventsGroupId.equalsIgnoreCase(gid)) {
						Intent intent = new Intent();
						intent.putExtra("gid", gid);
						intent.setAction("new_event");
						sendBroadcast(intent);
					} else if (ApplicationController.membersGroupId != null && ApplicationController.membersGroupId.equalsIgnoreCase(gid)) {
						Intent intent = new Intent();
						intent.putExtra("gid", gid);
						intent.setAction("new_member");
						sendBroadcast(intent);
					} else if (gm.getType() == 2) {
						ApplicationController.setBadge(gm.getBadgecount());
						generateNotification(context, gm);

						Intent intent = new Intent();
						intent.setAction("group_list");
						sendBroadcast(intent);
					} else if (gm.getType() == 6) {
						ApplicationController.setBadge(gm.getBadgecount());
						generateNotification(context, gm);

						Intent intent = new Intent();
						intent.setAction("group_list");
						sendBroadcast(intent);
					} else if (gm.getType() == 7) {
						generateNotification(context, gm);

						Intent intent = new Intent();
						intent.setAction("group_list");
						sendBroadcast(intent);
					} else if (!TextUtils.isEmpty(gm.getSubtitle()) || !TextUtils.isEmpty(gm.getTitle())) {
						if (!TextUtils.isEmpty(Constants.GroupUID) && !TextUtils.isEmpty(gid)) {
							Constants.isMessageUpdate = true;
							generateNotification(context, gm);
						} else {
							generateDenaliNotification(context, gm);
						}
					}
				}
			} else {
				Log.e(TAG, "GCM Message is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error Occurred: GSMService:onMessage");
		}
	}

	/**
	 * Chooses the screen to open in three steps. A parsable code segment ID goes through
	 * ActivityPicker; otherwise a URL other than empty or the text "null" opens URLWebViewAPI;
	 * otherwise the main Mirivex activity opens. The notification shows the payload's title and
	 * subtitle.
	 */
	@SuppressWarnings("deprecation")
	private void generateDenaliNotification(Context context, GCMMessage pushMsg) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// -1 means no segment. It stays -1 when the ID is null, empty or not an integer, or when
		// the URL is the text "null". For example, codesegmentid "3" with a real URL yields 3.
		int codeSegmentId = -1;
		if (pushMsg != null) {
			if (pushMsg.getCodesegmentid() != null && !pushMsg.getCodesegmentid().equals("") && !pushMsg.getUrl().equalsIgnoreCase("null")) {
				try {
					codeSegmentId = Integer.parseInt(pushMsg.getCodesegmentid());
				} catch (Exception e) {
					codeSegmentId = -1;
				}
			}
		}

		Intent notificationIntent = null;
		if (codeSegmentId != -1) {
			notificationIntent = ActivityPicker.pickActivity(context, codeSegmentId, 9999, pushMsg.getUrl(), pushMsg.getTitle(), null);
		} else {
			if (pushMsg.getUrl().length() != 0 && !pushMsg.getUrl().equalsIgnoreCase("null")) {
				notificationIntent = new Intent(context, URLWebViewAPI.class);
				notificationIntent.putExtra("Url", pushMsg.getUrl());
				notificationIntent.putExtra("guid", "gcm");
			} else {
				notificationIntent = new Intent(context, Mirivex.class);
			}
		}

		// For segments 1, 2 and 3, the intent from ActivityPicker is retargeted with setClass and
		// given a feed URL and title. For segment 2, a code identifier other than the two checked
		// values leaves ActivityPicker's target as it was.
		if (codeSegmentId == 1) { // News
			notificationIntent.setClass(this, NewsDetails.class);
			String strFeedURL = Utils.buildFeedUrl(context, R.string.newsFeed);
			notificationIntent.putExtra("feedURL", strFeedURL);
			notificationIntent.putExtra("TitleBarName", pushMsg.getTitle());
		} else if (codeSegmentId == 3) { // Calendar
			notificationIntent.setClass(this, CalendarDetails.class);
			String strFeedURL = Utils.buildFeedUrl(context, R.string.calendarFeed);
			notificationIntent.putExtra("feedURL", strFeedURL);
			notificationIntent.putExtra("TitleBarName", pushMsg.getTitle());
		} else if (codeSegmentId == 2) { // Athletics
			if (pushMsg.getCodeidentifier().equals("athletics_news")) { // Athletics news
				notificationIntent.setClass(this, NewsDetails.class);
				String strFeedURL = Utils.buildFeedUrl(context, R.string.athleticsEntryFeed);
				notificationIntent.putExtra("feedURL", strFeedURL);
				notificationIntent.putExtra("TitleBarName", pushMsg.getTitle());
			} else if (pushMsg.getCodeidentifier().equals("athletics_schedule")) { // Athletics schedule
				notificationIntent.setClass(this, ScheduleEvent.class);
				String strFeedURL = Utils.buildFeedUrl(context, R.string.athleticsEntryFeed);
				notificationIntent.putExtra("feedURL", strFeedURL);
				notificationIntent.putExtra("TitleBarName", pushMsg.getTitle());
			}
		}

		REQUEST_CODE = REQUEST_CODE + 1;
		NOTIFICATION_ID = NOTIFICATION_ID + 1;

		// SINGLE_TOP reuses the target activity if it is already at the top of the stack instead
		// of starting another instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("SystemTime", System.currentTimeMillis());
		// Segments -1 and 0 get no item GUID. In the URL branch, this keeps the "guid" value
		// "gcm"; for other segments the item GUID replaces it.
		if (codeSegmentId != -1 && codeSegmentId != 0) {
			notificationIntent.putExtra("guid", pushMsg.getItemguid());
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap bmpIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap();
		Notification mNotification = new NotificationCompat.Builder(this).setContentIntent(contentIntent).setLargeIcon(bmpIcon).setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setSmallIcon(R.drawable.icon).setAutoCancel(true).setContentTitle(pushMsg.getTitle())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMsg.getSubtitle())).setContentText(pushMsg.getSubtitle()).build();

		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	/**
	 * Always titles the notification with the app name and uses the subtitle as text. The default
	 * target is GroupListActivity. When the payload names a group the current user belongs to,
	 * looked up in GroupDB by gi and Constants.GroupUID, the message type picks the target
	 * instead. TaskStackBuilder adds GroupListActivity's parent stack, so Back from the opened
	 * screen walks up through the declared parents.
	 */
	private void generateNotification(Context context, GCMMessage pushMsg) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A parse failure only prints the stack trace and the value stays -1. The value is used
		// only to decide whether the item GUID is attached.
		int codeSegmentId = -1;
		if (pushMsg != null) {
			if (pushMsg.getCodesegmentid() != null && !pushMsg.getCodesegmentid().equals("") && !pushMsg.getUrl().equalsIgnoreCase("null")) {
				try {
					codeSegmentId = Integer.parseInt(pushMsg.getCodesegmentid());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		Intent notificationIntent = new Intent(context, GroupListActivity.class);
		notificationIntent.putExtra("TitleBarName", pushMsg.getTitle());
		// Taskstack Buider used to open activites on back button clicks and so
		// on
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(GroupListActivity.class);
		GroupDB groupDB = GroupDB.getInstance();
		GroupConfig groupConfig = null;
		if (!TextUtils.isEmpty(pushMsg.getGi())) {
			GroupMember groupMember = groupDB.getGroupMemberByGI(pushMsg.getGi(), Constants.GroupUID);
			if (groupMember != null) {
				// Type 1 in a group of type "2" opens PendingMembersActivity for the requesting
				// member (ruid). Any other type 1 opens TabActivity tab 3. Types 2 and 3 open tab
				// 0, with type 3 also passing the message ID, and types 4 and 5 open tab 1. Any
				// other type keeps GroupListActivity.
				switch (pushMsg.getType()) {
				case 1:
					groupConfig = groupDB.getGroupSettings(groupMember.getGroupId());
					if (groupConfig != null && groupConfig.getGroupType() != null && groupConfig.getGroupType().equals("2")) {
						notificationIntent = new Intent(context, PendingMembersActivity.class);
						notificationIntent.putExtra("key_is_notification", true);
						notificationIntent.putExtra("key_member_id", pushMsg.getRuid());
					} else {
						notificationIntent = new Intent(context, TabActivity.class);
						notificationIntent.putExtra("key_fragment", 3);
					}
					break;
				case 2:
					notificationIntent = new Intent(context, TabActivity.class);
					notificationIntent.putExtra("key_fragment", 0);
					break;
				case 3:
					notificationIntent = new Intent(context, TabActivity.class);
					notificationIntent.putExtra("key_message_id", pushMsg.getMsgId());
					notificationIntent.putExtra("key_fragment", 0);
					break;
				case 4:
				case 5:
					notificationIntent = new Intent(context, TabActivity.class);
					notificationIntent.putExtra("key_fragment", 1);
					break;
				}
				stackBuilder.addNextIntent(notificationIntent);
				notificationIntent.putExtra("key_group_members", groupMember);
				// The preference key is "cg-" plus the group ID. While that flag is false and the
				// group has at most one member, tab 4 replaces the tab chosen above; for example,
				// a new one-member group opens on tab 4.
				boolean hasUserSeenInvitationOption = DataManager.getInstance().getBoolean("cg-" + groupMember.getGroupId(), false);
				if (!hasUserSeenInvitationOption) {
					int membersCount = groupMember.getMembersCount();
					if (membersCount <= 1) {
						notificationIntent.putExtra("key_fragment", 4);
					}
				}

			} else {
				stackBuilder.addNextIntent(notificationIntent);
			}
		} else {
			stackBuilder.addNextIntent(notificationIntent);
		}

		notificationIntent.putExtra("SystemTime", System.currentTimeMillis());

		REQUEST_CODE = REQUEST_CODE + 1;
		NOTIFICATION_ID = NOTIFICATION_ID + 1;

		// Gives the opened screen the ID this notification is posted under.
		notificationIntent.putExtra("key_notification_id", NOTIFICATION_ID);
		if (codeSegmentId != -1 && codeSegmentId != 0) {
			notificationIntent.putExtra("guid", pushMsg.getItemguid());
		}

		PendingIntent contentIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);

		// The small icon switches to ic_notification when the is_teamreach resource flag is true;
		// the large icon is always the app icon.
		int icon = R.drawable.icon;
		if (getResources().getBoolean(R.bool.is_teamreach)) {
			icon = R.drawable.ic_notification;
		}
		Bitmap bmpIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setContentIntent(contentIntent).setLargeIcon(bmpIcon).setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setSmallIcon(icon).setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX).setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(pushMsg.getSubtitle()).setStyle(new NotificationCompat.BigTextStyle().bigText(pushMsg.getSubtitle()));
		// Join requests in groups of type "2" get Accept and Reject buttons, with
		// key_approval_status 1 and 2. getPendingIntent is called after each change, so each
		// button captures its own action and status. The differing actions make the two pending
		// intents distinct, and distinct from the tap intent, even though all three share
		// REQUEST_CODE.
		if (pushMsg.getType() == 1 && groupConfig != null && groupConfig.getGroupType() != null && groupConfig.getGroupType().equals("2")) {
			notificationIntent.putExtra("key_approval_status", 1);
			notificationIntent.setAction("APPROVE");
			contentIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Action positiveButtonAction = new NotificationCompat.Action.Builder(R.drawable.btn_accept, getResources().getString(R.string.accept), contentIntent)
					.build();

			notificationIntent.putExtra("key_approval_status", 2);
			notificationIntent.setAction("REJECT");
			contentIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Action negativeAction = new NotificationCompat.Action.Builder(R.drawable.btn_decline, getResources().getString(R.string.reject), contentIntent)
					.build();

			mBuilder.addAction(positiveButtonAction);
			mBuilder.addAction(negativeAction);
		}

		Notification mNotification = mBuilder.build();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The badge is updated only for a positive count, so zero or missing counts leave the
		// current badge unchanged.
		notificationManager.notify(NOTIFICATION_ID, mNotification);
		// App Badge count
		if (pushMsg.getBadgecount() > 0) {
			ApplicationController.setBadge(pushMsg.getBadgecount());
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Returns "" when no user type is stored.
	 */
	public String getUserType(Context context) {
		SharedPreferences userTypePreference = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
		return userTypePreference.getString("usertype", "");
	}
}
