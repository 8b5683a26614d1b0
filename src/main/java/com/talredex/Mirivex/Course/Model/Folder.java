/*
 * Node of the course folder tree. Id, name and the partial flag are fixed at construction. The
 * course and subfolder lists start empty and are filled by callers through the live lists the
 * getters return. Parceling writes the three fixed values and then both lists, and subfolders are
 * written and read recursively through this class's CREATOR.
 */
package com.talredex.Mirivex.Course.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A course folder: its courses and subfolders. A partial folder's subfolders come without their
 * contents, which are fetched by id.
 */
public class Folder implements Parcelable {
    private final String id, name;
    private final boolean partial;
    private final List<Course> courses = new ArrayList<>();
    private final List<Folder> subfolders = new ArrayList<>();

    public Folder(String id, String name, boolean partial) {
        this.id = id;
        this.name = name;
        this.partial = partial;
    }

    /**
     * The this() call runs first and creates the empty lists. readTypedList then appends into them
     * in the order written, and subfolders go back through Folder.CREATOR.
     */
    protected Folder(Parcel in) {
        this(in.readString(), in.readString(), in.readInt() == 1);
        in.readTypedList(courses, Course.CREATOR);
        in.readTypedList(subfolders, CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeInt(partial ? 1 : 0);
        out.writeTypedList(courses);
        out.writeTypedList(subfolders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPartial() {
        return partial;
    }

    /**
     * Returns the backing list, not a copy, so adding to it changes this folder.
     */
    public List<Course> getCourses() {
        return courses;
    }

    public List<Folder> getSubfolders() {
        return subfolders;
    }

    public int getCourseCount() {
        return courses.size();
    }

    public int getSubfolderCount() {
        return subfolders.size();
    }
}
