package com.talredex.Mirivex.Common.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.HashMap;

/**
 * A module screen: a top bar (back arrow, title, forward text and button), a line under it, and a
 * content pane with a progress bar over it that setContentPane fills. The title starts as extra
 * "Title"; the cached config is loaded into configFeedParser. Dialog 0 says the data could not be
 * loaded, dialog 1 that the feed could not be fetched; their OK calls onNoDataDialogOKClicked.
 */
public class BaseFrameActivity extends BaseActivity {

    protected View inflatedView;
    protected TextView titleTextView, forwardTextView;
    protected ImageView forwardButton;
    protected View leftarrow, gridButton;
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
        leftarrow = findViewById(R.id.common_topbar_leftarrow);
        gridButton = findViewById(R.id.common_topbar_gridbutton);
        progressBar = findViewById(R.id.common_baseframe_Progress);
        bottomBarType = ApplicationController.getBottomBarLayout(Utils.getUIChoice(this));
        forwardTextView.setOnClickListener(this::onForwardButtonPressed);
        forwardButton.setOnClickListener(this::onForwardButtonPressed);
        leftarrow.setOnClickListener(this::onBackButtonPressed);
        String title = getIntent().getStringExtra("Title");
        if (title != null) setActivityTitle(title);
        configFeedParser = new ConfigFeedParser();
        configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir,
                configFeedParser.getCacheFileName(), ConfigFeedParser.class));
    }

    /** Shows the layout in the content pane, under the progress bar; inflatedView is its root. */
    public void setContentPane(int layoutRes) {
        ViewGroup pane = findViewById(R.id.common_baseframe_content);
        inflatedView = getLayoutInflater().inflate(layoutRes, pane, false);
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

    public TextView getForwardTextView() {
        return forwardTextView;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showSnackBar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message == null ? "" : message, Snackbar.LENGTH_LONG).show();
    }

    /** A fresh map of the parameters every request carries: the instance name "i". */
    public HashMap<String, String> getDefaultParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("i", getString(R.string.instanceName));
        return params;
    }

    protected void onForwardButtonPressed(View v) {
    }

    protected void onBackButtonPressed(View v) {
        finish();
    }

    /** OK of the "no data" dialogs: closes the screen unless the screen retries. */
    protected void onNoDataDialogOKClicked() {
        finish();
    }

    /** D-pad down from the view (whose id is given) goes to the bottom bar. */
    public void setFocusFlowToBB(View view, int id) {
        view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
    }

    /** D-pad right from the view (whose id is given) goes to the bottom bar. */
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

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0 && id != 1) return super.onCreateDialog(id);
        return new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(id == 0 ? R.string.frame_load_error : R.string.noNetworkErrorMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onNoDataDialogOKClicked()).create();
    }

    /** D-pad down from the view goes to the bottom bar. */
    public void setFocusFlowToBB(View view) {
        view.setNextFocusDownId(R.id.bottombar_mainapp_icon);
    }

    /** A message with an OK button. */
    public void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
