/*
 * Wraps one immutable tag name and parcels it as a single string, which is read back through the
 * constructor.
 */
package com.talredex.Mirivex.Directory.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** A directory category: the tag its contacts carry. */
public class Category implements Parcelable {
    /**
     * May be null when the category element has no tagname attribute.
     */
    private final String tagname;

    public Category(String tagname) {
        this.tagname = tagname;
    }

    public String getTagname() {
        return tagname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagname);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            // Reads the one string that writeToParcel wrote.
            return new Category(in.readString());
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
