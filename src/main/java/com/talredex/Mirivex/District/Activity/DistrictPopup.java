package com.talredex.Mirivex.District.Activity;

/**
 * The school chooser shown by the main screen of a district app while no school is saved.
 */
public class DistrictPopup extends DistrictCategoryActivity {
}
