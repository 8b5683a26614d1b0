package com.talredex.Mirivex.UI;

import android.content.Context;
import android.widget.Gallery;

/**
 * The horizontal wheel of module icons on the curve screen.
 */
public class WheelUI extends Gallery {

    public WheelUI(Context context) {
        super(context);
    }
}
