/*
 * The root of a parsed map feed, holding a Buildings whose campus list is the only state written
 * to a Parcel.
 */
package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** A campus map feed: its campuses with their buildings. */
public class MapFeed implements Parcelable {
    private Buildings buildings = new Buildings();

    public MapFeed() {
    }

    public Buildings getBuildings() {
        return buildings;
    }

    /**
     * Replaces the whole container, so a later parcel carries only the new one's campuses.
     */
    public void setBuildings(Buildings buildings) {
        this.buildings = buildings;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the campus list is written, and CREATOR reads it into a fresh feed's empty list.
        out.writeTypedList(buildings.getCampus());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapFeed> CREATOR = new Creator<MapFeed>() {
        public MapFeed createFromParcel(Parcel in) {
            MapFeed feed = new MapFeed();
            in.readTypedList(feed.buildings.getCampus(), Campus.CREATOR);
            return feed;
        }

        public MapFeed[] newArray(int size) {
            return new MapFeed[size];
        }
    };
}
