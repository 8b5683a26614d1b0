package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** A building of a campus; buildings sort by name. */
public class Building implements Parcelable, Comparable<Building> {
    private final String id, name;

    public Building(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Building other) {
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Building> CREATOR = new Creator<Building>() {
        public Building createFromParcel(Parcel in) {
            return new Building(in.readString(), in.readString());
        }

        public Building[] newArray(int size) {
            return new Building[size];
        }
    };
}
