package com.talredex.Mirivex.XCampusMap.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The campus chooser, opened from the building search with extras "mapFeed" and "Url". */
public class CampusMapLocationChooser extends BaseFrameActivity {
}
