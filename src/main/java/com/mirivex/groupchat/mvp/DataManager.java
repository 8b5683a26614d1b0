package com.mirivex.groupchat.mvp;

import android.content.Context;
import android.content.SharedPreferences;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * Group chat's settings store, kept in the app's "u360prefs" file.
 */
public class DataManager {
    private static DataManager instance;
    private final SharedPreferences prefs;

    private DataManager(Context context) {
        prefs = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) instance = new DataManager(ApplicationController.getContext());
        return instance;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
