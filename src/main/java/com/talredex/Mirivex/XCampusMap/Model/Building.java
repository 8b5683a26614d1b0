/*
 * An immutable building record with an id, a display name and map coordinates, carried in a
 * Campus's list and passed through a Parcel with it.
 */
package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** A building of a campus, with its place on the map; buildings sort by name. */
public class Building implements Parcelable, Comparable<Building> {
    private final String id, name;
    private final double latitude, longitude;

    public Building(String id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int compareTo(Building other) {
        // The comparison ignores case, so "annex" sorts before "Library".
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR: id, name, latitude, longitude.
        out.writeString(id);
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Building> CREATOR = new Creator<Building>() {
        public Building createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads consume the parcel in the
            // order it was written.
            return new Building(in.readString(), in.readString(), in.readDouble(), in.readDouble());
        }

        public Building[] newArray(int size) {
            return new Building[size];
        }
    };
}
