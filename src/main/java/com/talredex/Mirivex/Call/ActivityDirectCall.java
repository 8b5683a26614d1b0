package com.talredex.Mirivex.Call;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The direct-call screen, opened from the Admissions landing with its sub-module's extras. */
public class ActivityDirectCall extends BaseFrameActivity {
}
