package com.talredex.Mirivex.District.Activity;

import android.os.Bundle;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

/** The district's schools screen, opened from a district list's forward button. */
public class SchoolCategoryListActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.schools);
    }
}
