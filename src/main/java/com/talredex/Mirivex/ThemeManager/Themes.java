/*
 * Holds the theme's color and text maps, filled by Gson from the feed or rebuilt from a Parcel for
 * the cache; ThemeManager.load copies both maps into its own state.
 */
package com.talredex.Mirivex.ThemeManager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * The theme feed, read by Gson: {"colors": {"key": "#AARRGGBB", ...}, "texts": {"key": "text", ...}}.
 * Parcelable so the downloaded theme is cached.
 */
public class Themes implements Parcelable {
    HashMap<String, String> colors = new HashMap<>();
    HashMap<String, String> texts = new HashMap<>();

    /**
     * Gson uses this no-argument constructor, so both maps stay empty when the feed leaves one
     * out.
     */
    public Themes() {
    }

    @SuppressWarnings("unchecked")
    private Themes(Parcel in) {
        colors = in.readHashMap(String.class.getClassLoader());
        texts = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Colors are written before texts, the order in which the Parcel constructor reads them
        // back.
        out.writeMap(colors);
        out.writeMap(texts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Themes> CREATOR = new Parcelable.Creator<Themes>() {
        public Themes createFromParcel(Parcel in) {
            return new Themes(in);
        }

        public Themes[] newArray(int size) {
            return new Themes[size];
        }
    };
}
