package com.talredex.Mirivex.Contact.Activity;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** The contact form, opened from the Admissions landing with its sub-module's extras. */
public class ContactFormActivity extends BaseFrameActivity {
}
