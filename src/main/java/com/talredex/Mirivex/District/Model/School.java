/*
 * Holds an immutable pair: a school id and the name shown for it.
 */
package com.talredex.Mirivex.District.Model;

/** A school of the district. */
public class School {
    private final String schoolID;
    private final String displayName;

    public School(String schoolID, String displayName) {
        this.schoolID = schoolID;
        this.displayName = displayName;
    }

    public String getSchoolID() {
        return schoolID;
    }

    public String getDisplayName() {
        return displayName;
    }
}
