package com.talredex.Mirivex.Common.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

/**
 * A screen with the top bar (back, title, forward text or arrow), a progress bar and a content pane
 * that setContentPane fills. The title starts as extra "Title".
 */
public abstract class BaseFrameActivity extends BaseActivity {

    protected View inflatedView;
    protected TextView titleTextView;
    protected TextView forwardTextView;
    protected ImageView forwardButton;
    protected ProgressBar progressBar;
    /** The bottom-bar layout of the current main screen. */
    protected int bottomBarType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_baseframe);
        titleTextView = findViewById(R.id.common_topbar_title);
        forwardTextView = findViewById(R.id.common_topbar_righttext);
        forwardButton = findViewById(R.id.common_topbar_rightarrow);
        progressBar = findViewById(R.id.common_baseframe_Progress);
        bottomBarType = ApplicationController.getBottomBarLayout(Utils.getUIChoice(this));
        findViewById(R.id.common_topbar_leftarrow).setOnClickListener(this::onBackButtonPressed);
        forwardTextView.setOnClickListener(this::onForwardButtonPressed);
        forwardButton.setOnClickListener(this::onForwardButtonPressed);
        String title = getIntent().getStringExtra("Title");
        if (title != null) setActivityTitle(title);
    }

    /** Fills the content pane with the layout; inflatedView is its root. */
    public void setContentPane(int layout) {
        ViewGroup pane = findViewById(R.id.common_baseframe_content);
        inflatedView = getLayoutInflater().inflate(layout, pane, false);
        pane.addView(inflatedView, 0);
    }

    public void setActivityTitle(String title) {
        titleTextView.setText(title);
    }

    public void setActivityTitle(int title) {
        titleTextView.setText(title);
    }

    public CharSequence getActivityTitle() {
        return titleTextView.getText();
    }

    protected void onBackButtonPressed(View v) {
        finish();
    }

    protected void onForwardButtonPressed(View v) {
    }

    /** D-pad down from the view goes to the bottom bar. */
    public void setFocusFlowToBB(View view, int id) {
        view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
    }

    /** D-pad right from the view goes to the bottom bar. */
    public void setFocusFlowRightToBB(View view, int id) {
        view.setNextFocusRightId(R.id.bottombar_mainapp_icon);
    }

    /** D-pad down walks the views in the given order. */
    public void getFocusFlowToContent(int[] ids) {
        for (int i = 0; i + 1 < ids.length; i++) {
            View view = findViewById(ids[i]);
            if (view != null) view.setNextFocusDownId(ids[i + 1]);
        }
    }

    public void addTrackEvent(String category, String action, String label, int value) {
        ApplicationController.sendTrackerEvent(category, action, label, value);
    }

    /** Dialog 1: the feed could not be fetched; dialog 0: it had no data. OK closes the screen. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 1 && id != 0) return super.onCreateDialog(id);
        return new AlertDialog.Builder(this).setMessage(id == 1 ? R.string.noNetworkErrorMessage : R.string.common_nodata)
                .setPositiveButton("Ok", (dialog, which) -> finish()).create();
    }

    /** D-pad down from the view goes to the bottom bar. */
    public void setFocusFlowToBB(View view) {
        view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
    }
}
