/*
 * A campus with an id, a name, a default flag and a building list that the parser and other
 * callers fill through getBuildings.
 */
package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** A campus and its buildings; the default campus is shown when none is chosen. */
public class Campus implements Parcelable {
    private final String id, name;
    private final boolean isDefault;
    private final ArrayList<Building> buildings = new ArrayList<>();

    public Campus(String id, String name, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public ArrayList<Building> getBuildings() {
        return buildings;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        // The flag is written as an int, 1 for true, and CREATOR turns it back by comparing with
        // 1.
        out.writeInt(isDefault ? 1 : 0);
        // The buildings follow the three scalar fields, each written by Building's own
        // writeToParcel.
        out.writeTypedList(buildings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Campus> CREATOR = new Creator<Campus>() {
        public Campus createFromParcel(Parcel in) {
            // The scalars are read first in the order written, then the buildings are appended to
            // the new campus's empty list.
            Campus campus = new Campus(in.readString(), in.readString(), in.readInt() == 1);
            in.readTypedList(campus.buildings, Building.CREATOR);
            return campus;
        }

        public Campus[] newArray(int size) {
            return new Campus[size];
        }
    };
}
