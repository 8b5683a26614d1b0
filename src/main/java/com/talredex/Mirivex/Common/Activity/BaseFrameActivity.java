package com.talredex.Mirivex.Common.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;

/**
 * Base of the framed screens: a top bar with the title, a forward button and a forward text above
 * the screen's own layout (setContentPane).
 */
public abstract class BaseFrameActivity extends BaseActivity {

    protected SharedPreferences mPrefs;
    protected ImageView forwardButton;
    protected TextView forwardTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_frame);
        mPrefs = ApplicationController.getPrefs();
        forwardButton = findViewById(R.id.common_topbar_rightarrow);
        forwardTextView = findViewById(R.id.common_topbar_righttext);
        forwardButton.setOnClickListener(this::onForwardButtonPressed);
        forwardTextView.setOnClickListener(this::onForwardButtonPressed);
    }

    /** Puts the screen's layout under the top bar. */
    protected void setContentPane(int layout) {
        getLayoutInflater().inflate(layout, (ViewGroup) findViewById(R.id.common_frame_content));
    }

    protected void setActivityTitle(String title) {
        ((TextView) findViewById(R.id.common_topbar_title)).setText(title);
    }

    /** The forward button or forward text was tapped. */
    protected void onForwardButtonPressed(View view) {
    }
}
