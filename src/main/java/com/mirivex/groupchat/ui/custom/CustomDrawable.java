package com.mirivex.groupchat.ui.custom;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Rounded backgrounds for list rows and attachments. */
public class CustomDrawable {

    /** Where the row sits: a single row is rounded on all corners. */
    public enum RowType {
        SINGLEROW
    }

    /** A rectangle filled with the gradient colours, rounded by cornerRadius px, outlined in strokeColor. */
    public static Drawable getGradientRoundRect(RowType type, int strokeColor, int cornerRadius, int[] gradientColors,
            int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
}
