package com.talredex.Mirivex.District.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talredex.Mirivex.District.Model.School;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    public List<String> getSchoolIds() {
        return loadSavedSchoolIds();
    }

    /**
     * Keeps a category of the module's feed: as "schoolId|categoryId|name", and for the calendar
     * among the module's ids (in u360prefs), active when it is new.
     */
    public static void cacheCategoryList(Context ctx, String moduleId, String schoolId, String categoryId, String name) {
        Set<String> cached = new HashSet<>(prefs(ctx).getStringSet("category_cache_" + moduleId, new HashSet<>()));
        cached.add(schoolId + "|" + categoryId + "|" + name);
        prefs(ctx).edit().putStringSet("category_cache_" + moduleId, cached).apply();
        String all = getAllCategorisId(ctx, moduleId);
        if (all != null && Arrays.asList(all.split(",")).contains(categoryId)) return;
        String active = getActiveCategorisId(ctx, moduleId);
        prefs(ctx).edit().putString("categories_all_" + moduleId, all == null ? categoryId : all + "," + categoryId)
                .putString("categories_active_" + moduleId, active == null ? categoryId : active + "," + categoryId)
                .apply();
    }

    /** The module's cached category ids joined by ",", or null when none. */
    public static String getAllCategorisId(Context ctx, String moduleId) {
        String ids = prefs(ctx).getString("categories_all_" + moduleId, null);
        return TextUtils.isEmpty(ids) ? null : ids;
    }

    /** The module's active category ids joined by ",", or null when none is active. */
    public static String getActiveCategorisId(Context ctx, String moduleId) {
        String ids = prefs(ctx).getString("categories_active_" + moduleId, null);
        return TextUtils.isEmpty(ids) ? null : ids;
    }

    public static void saveActiveCategories(Context ctx, String moduleId, String ids) {
        prefs(ctx).edit().putString("categories_active_" + moduleId, ids).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
    }

    /** The district feed parameter "schools" with the saved school ids, or null when none is saved. */
    public static BasicNameValuePair getSchoolFeedParms(Context ctx, String moduleId) {
        new SchoolDataReader(ctx);
        List<String> ids = loadSavedSchoolIds();
        return ids.isEmpty() ? null : new BasicNameValuePair("schools", TextUtils.join(",", ids));
    }

    /** The saved schools; a school's name is its id. */
    public List<School> getSchoolList() {
        List<School> schools = new ArrayList<>();
        for (String id : loadSavedSchoolIds()) schools.add(new School(id, id));
        return schools;
    }

    /** The module's chosen category ids: null when never chosen, empty when none is. */
    public static List<String> getSavedCategories(Context ctx, String moduleId) {
        String saved = prefs(ctx).getString("saved_categories_" + moduleId, null);
        return saved == null ? null : saved.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split(",")));
    }

    /** The ids of the module's cached categories, of schoolId only unless it is null. */
    public static List<String> readCategoryfromCache(Context ctx, String moduleId, String schoolId, String parentId) {
        List<String> ids = new ArrayList<>();
        for (String entry : prefs(ctx).getStringSet("category_cache_" + moduleId, new HashSet<>())) {
            String[] parts = entry.split("\\|", 3);
            if (schoolId == null || schoolId.equals(parts[0])) ids.add(parts[1]);
        }
        return ids;
    }
}
