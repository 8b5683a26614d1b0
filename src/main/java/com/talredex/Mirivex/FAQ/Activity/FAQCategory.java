package com.talredex.Mirivex.FAQ.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The FAQ categories, opened from the Admissions landing with its sub-module's extras. */
public class FAQCategory extends BaseFrameActivity {
}
