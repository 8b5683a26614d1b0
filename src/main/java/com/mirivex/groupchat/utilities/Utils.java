package com.mirivex.groupchat.utilities;

import android.content.Context;

/** Group chat's screen helpers. */
public class Utils {

    /** dp in pixels. */
    public static int dipConverter(Context context, float dp) {
        return com.talredex.Mirivex.Utils.Utils.dipConverter(context, dp);
    }
}
