package com.talredex.Mirivex.UI.CurvedList;

import android.graphics.drawable.Drawable;

/**
 * One row of a curved list: an icon (or an image URL), a title and a subtitle.
 */
public class CurvedListItem {

    private String imageURL;
    private Drawable icon;
    private CharSequence title;
    private CharSequence subTitle;

    public String getImageURL() {
        return imageURL;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }
}
