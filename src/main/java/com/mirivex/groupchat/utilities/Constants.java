package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.os.Environment;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Group chat constants and shared state. */
public class Constants {
    /** Id of the signed-in group chat user; empty when signed out. */
    public static String GroupUID = "";

    /** Appends the pairs as "k=v&" to url, as Utils.buildFeedUrl does. */
    public static String buildFeedUrl(String url, List<? extends NameValuePair> pairs) {
        return Utils.buildFeedUrl(url, pairs);
    }

    /** Set after a photo upload, so the reopened messages screen keeps the unread count. */
    public static boolean isPhotoUpload;
    /** Set while the messages changed and the list should be redrawn. */
    public static boolean isMessageUpdate;
    /** Set after a send, so the group list reloads. */
    public static boolean IS_GROUP_LIST_LOAD;
    /** Analytics screen name; group id and group name. */
    public static final String GA_GROUP_HOME_SCREEN_MESSAGES = "Group Home Messages - %s - %s";
    /** Extra telling the image picker whether it uploads the photos itself. */
    public static final String KEY_UPLOAD = "key_upload";

    public static boolean isInternetAvailable() {
        return Utils.getConnectionStatus(ApplicationController.getContext()) != 3;
    }

    /** The group chat server's URL for the feed named by resId, with the pairs as its query. */
    public static String buildFeedUrl(Context context, int resId, List<? extends NameValuePair> pairs) {
        return buildFeedUrl(buildFeedUrl(context, resId), pairs);
    }

    /** The group chat server's URL for the feed named by resId, ending in "?" for the parameters. */
    public static String buildFeedUrl(Context context, int resId) {
        return context.getString(R.string.baseGroupsFeedUrl) + context.getString(R.string.groupsfeedVersion) + "/"
                + context.getString(resId) + "?";
    }

    /** The text URL-encoded, so it survives a "k=v&..." parameter string. */
    public static String getEncodedValue(String value) {
        return getEncodedValue(value, false);
    }

    /** As getEncodedValue(value); with spaceAsPercent, spaces become "%20" instead of "+". */
    public static String getEncodedValue(String value, boolean spaceAsPercent) {
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            return spaceAsPercent ? encoded.replace("+", "%20") : encoded;
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** A new empty JPEG file in the app's pictures folder, for the camera to write. */
    public static File createImageFile(Context context) throws IOException {
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(name, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /** The group chat server's URL baseGroupsFeedUrl + the feed's path + "?" + the pairs (every caller passes true). */
    public static String buildFeedUrl(Context context, int resId, List<? extends NameValuePair> pairs, boolean withOwnParams) {
        return buildFeedUrl(context.getString(R.string.baseGroupsFeedUrl) + context.getString(resId), pairs);
    }

    /** Analytics screen names; group id and group name. */
    public static final String GA_GROUP_HOME_SCREEN_EVENTS = "Group Home Events - %s - %s";
    public static final String GA_GROUP_HOME_SCREEN_MEMBERS = "Group Home Members - %s - %s";
    /** Set after a photo was deleted, so the photo lists reload. */
    public static boolean isPhotoUpdate;

    /** The feed's path for Retrofit, relative to the group chat server's base URL and version. */
    public static String buildFeedUrlForRetrofit(Context context, int resId) {
        return context.getString(resId);
    }
}
