package com.talredex.Mirivex.XCampusNews.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The campus news, opened from the Admissions landing with its sub-module's extras. */
public class Campusnews extends BaseFrameActivity {
}
