package com.talredex.Mirivex.Checklist.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The Admissions checklist, opened from the Admissions landing with its sub-module's extras. */
public class CheckListActivity extends BaseFrameActivity {
}
