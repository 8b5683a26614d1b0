package com.talredex.Mirivex.District.Activity;

/** The school chooser a district module screen opens from its forward button (extra "ModuleID"). */
public class SchoolCategoryListActivity extends DistrictCategoryActivity {
}
