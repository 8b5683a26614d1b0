package com.talredex.Mirivex.XCampusMap.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/**
 * The campus map screen, opened on a building ("MapMode" 1 with "CampusID" and "BuidingID"), on the
 * user's location (2) or on the whole campus, under extra "Title". The map itself is not drawn here.
 */
public class CampusMap extends BaseFrameActivity {
}
