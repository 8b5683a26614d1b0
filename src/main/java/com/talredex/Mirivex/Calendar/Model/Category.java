/*
 * Holds a calendar category's school id, id and name, and flattens to and from a Parcel so lists
 * of categories can be cached or passed between screens. writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.talredex.Mirivex.Calendar.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** An event category of a calendar module, belonging to a school (district apps). */
public class Category implements Parcelable {
    private final String schoolid, id, name;

    public Category(String schoolid, String id, String name) {
        this.schoolid = schoolid;
        this.id = id;
        this.name = name;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(schoolid);
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads give schoolid, id and
            // name in the order writeToParcel wrote them.
            return new Category(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
