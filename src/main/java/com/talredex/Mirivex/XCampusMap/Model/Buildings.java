package com.talredex.Mirivex.XCampusMap.Model;

import java.util.ArrayList;

/** The campuses of a map feed. */
public class Buildings {
    private final ArrayList<Campus> campus = new ArrayList<>();

    public ArrayList<Campus> getCampus() {
        return campus;
    }
}
