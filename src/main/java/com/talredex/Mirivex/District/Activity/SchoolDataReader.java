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
}
