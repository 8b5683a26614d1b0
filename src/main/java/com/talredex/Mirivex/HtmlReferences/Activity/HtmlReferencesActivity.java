package com.talredex.Mirivex.HtmlReferences.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The HTML reference pages, opened from the Admissions landing with its sub-module's extras. */
public class HtmlReferencesActivity extends BaseFrameActivity {
}
