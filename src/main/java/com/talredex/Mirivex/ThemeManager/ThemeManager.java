package com.talredex.Mirivex.ThemeManager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The current theme's colors and texts. changeTheme applies the colors "background_color" (to the
 * given view) and "text_color" (to every TextView inside it) when the theme has them.
 */
public final class ThemeManager {
    private static final HashMap<String, String> colors = new HashMap<>();
    private static final HashMap<String, String> texts = new HashMap<>();

    private ThemeManager() {
    }

    static void load(Themes themes) {
        colors.clear();
        texts.clear();
        if (themes.colors != null) colors.putAll(themes.colors);
        if (themes.texts != null) texts.putAll(themes.texts);
    }

    /** @param color like "#AARRGGBB" */
    public static void setCustomColor(String key, String color) {
        colors.put(key, color);
    }

    /** The theme's color for key, or 0 when the theme has none. */
    public static int getCustomColor(String key) {
        return colors.containsKey(key) ? Color.parseColor(colors.get(key)) : 0;
    }

    /** The theme's text for key, or null. */
    public static String getCustomText(String key) {
        return texts.get(key);
    }

    public static void changeTheme(Context context, View view) {
        if (colors.containsKey("background_color")) {
            view.setBackgroundColor(getCustomColor("background_color"));
        }
        if (colors.containsKey("text_color")) {
            setTextColor(view, getCustomColor("text_color"));
        }
    }

    private static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTextColor(((ViewGroup) view).getChildAt(i), color);
            }
        }
    }
}
