package com.talredex.Mirivex.Common.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;

/**
 * A screen framed by the app's top bar (back arrow and title) with a progress bar over its
 * content pane. Dialog 0 says the feed had no data, dialog 1 that it could not be loaded; OK on
 * either closes the screen.
 */
public abstract class BaseFrameActivity extends BaseActivity {

    protected BaseActivity context;
    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.common_baseframe);
        progressBar = findViewById(R.id.common_baseframe_Progress);
        findViewById(R.id.common_topbar_leftarrow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackButtonPressed(v);
            }
        });
    }

    protected void setContentPane(int layoutRes) {
        getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.common_baseframe_content));
    }

    protected void setActivityTitle(String title) {
        ((TextView) findViewById(R.id.common_topbar_title)).setText(title);
    }

    protected void onBackButtonPressed(View v) {
        finish();
    }

    protected void addTrackEvent(String category, String action, String label, int value) {
        ApplicationController.sendTrackerEvent(category, action, label, value);
    }

    /** Moves focus, and the accessibility reading order, through the views in the order given. */
    protected void getFocusFlowToContent(int[] ids) {
        for (int i = 1; i < ids.length; i++) {
            View view = findViewById(ids[i - 1]);
            view.setNextFocusDownId(ids[i]);
            view.setAccessibilityTraversalBefore(ids[i]);
        }
    }

    /** Ends the focus flow at the view (this frame has no bottom bar to move on to). */
    protected void setFocusFlowRightToBB(View view, int id) {
        view.setNextFocusRightId(id);
        view.setNextFocusDownId(id);
    }

    /** Lets focus reach the view on its way down to the end of the content. */
    protected void setFocusFlowToBB(View view) {
        view.setFocusable(true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(id == 0 ? R.string.common_nodata : R.string.common_loadfailed)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).create();
    }
}
