package com.talredex.Mirivex.District.Activity;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the schools a district app user saved: u360prefs "saved_school_ids", ids joined by ",".
 */
public class SchoolDataReader {
    private static Context context;

    public SchoolDataReader(Context context) {
        SchoolDataReader.context = context.getApplicationContext();
    }

    /** The saved school ids, empty when none; needs an instance made first for the context. */
    public static List<String> loadSavedSchoolIds() {
        String ids = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE)
                .getString("saved_school_ids", "");
        return TextUtils.isEmpty(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    /** The district feed parameter "schools" with the saved school ids, or null when none is saved. */
    public static com.talredex.Mirivex.FeedDownloader.BasicNameValuePair getSchoolFeedParms(Context ctx, String moduleId) {
        new SchoolDataReader(ctx);
        List<String> ids = loadSavedSchoolIds();
        return ids.isEmpty() ? null : new com.talredex.Mirivex.FeedDownloader.BasicNameValuePair("schools", TextUtils.join(",", ids));
    }
}
