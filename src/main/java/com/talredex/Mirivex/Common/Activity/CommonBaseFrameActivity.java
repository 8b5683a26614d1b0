package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.view.View;

import com.talredex.Mirivex.R;

/** A frame screen whose top bar also has a share button, hidden until the screen shows it. */
public abstract class CommonBaseFrameActivity extends BaseFrameActivity {

    protected View shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareButton = findViewById(R.id.common_topbar_share);
    }
}
