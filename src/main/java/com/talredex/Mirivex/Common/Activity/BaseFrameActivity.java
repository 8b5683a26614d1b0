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
 * content pane with a progress bar over it; the cached config is loaded into configFeedParser. Dialog 0 says the data could not be loaded; its OK
 * calls onNoDataDialogOKClicked.
 */
public class BaseFrameActivity extends BaseActivity {

    protected TextView titleTextView, forwardTextView;
    protected ImageView forwardButton;
    protected View leftarrow;
    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_baseframe);
        titleTextView = findViewById(R.id.common_topbar_title);
        forwardTextView = findViewById(R.id.common_topbar_righttext);
        forwardButton = findViewById(R.id.common_topbar_rightarrow);
        leftarrow = findViewById(R.id.common_topbar_leftarrow);
        progressBar = findViewById(R.id.common_baseframe_Progress);
        forwardTextView.setOnClickListener(this::onForwardButtonPressed);
        forwardButton.setOnClickListener(this::onForwardButtonPressed);
        leftarrow.setOnClickListener(this::onBackButtonPressed);
        configFeedParser = new ConfigFeedParser();
        configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir,
                configFeedParser.getCacheFileName(), ConfigFeedParser.class));
    }

    /** Shows the layout in the content pane, under the progress bar. */
    public void setContentPane(int layoutRes) {
        ViewGroup pane = findViewById(R.id.common_baseframe_content);
        pane.addView(getLayoutInflater().inflate(layoutRes, pane, false), 0);
    }

    public void setActivityTitle(String title) {
        titleTextView.setText(title);
    }

    public CharSequence getActivityTitle() {
        return titleTextView.getText();
    }

    public TextView getForwardTextView() {
        return forwardTextView;
    }

    protected void showToast(String message) {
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

    protected void onNoDataDialogOKClicked() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0) return super.onCreateDialog(id);
        return new AlertDialog.Builder(this).setMessage(R.string.frame_load_error).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onNoDataDialogOKClicked()).create();
    }

    /** A message with an OK button. */
    public void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
