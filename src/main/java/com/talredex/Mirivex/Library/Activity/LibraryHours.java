package com.talredex.Mirivex.Library.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The library hours, opened from the Admissions landing with its sub-module's extras. */
public class LibraryHours extends BaseFrameActivity {
}
