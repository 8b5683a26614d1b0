package com.talredex.Mirivex.XMultimedia.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The photo stream, opened from the Admissions landing with its sub-module's extras. */
public class Photostream extends BaseFrameActivity {
}
