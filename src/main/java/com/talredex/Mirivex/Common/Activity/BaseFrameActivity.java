package com.talredex.Mirivex.Common.Activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

/**
 * A module screen: a top bar (back arrow, title, progress, menu button, forward text and arrow)
 * over a content pane that the subclass fills with setContentPane. The config comes from the
 * cache the launcher wrote.
 */
public class BaseFrameActivity extends BaseActivity {

    protected BaseActivity context;
    /** The app's preferences, "u360prefs". */
    protected SharedPreferences mPrefs;
    protected TextView titleTextView;
    protected TextView forwardTextView;
    protected ImageView forwardButton;
    protected View leftarrow;
    protected View gridButton;
    protected ProgressBar progressBar;
    /** The bottom bar's layout; 0, these screens have none. */
    protected int bottomBarType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        mPrefs = getSharedPreferences("u360prefs", MODE_PRIVATE);
        configFeedParser = new ConfigFeedParser();
        configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir,
                configFeedParser.getCacheFileName(), ConfigFeedParser.class));
        setContentView(R.layout.common_baseframe);
        titleTextView = findViewById(R.id.common_topbar_title);
        forwardTextView = findViewById(R.id.common_topbar_righttext);
        forwardButton = findViewById(R.id.common_topbar_rightarrow);
        leftarrow = findViewById(R.id.common_topbar_leftarrow);
        gridButton = findViewById(R.id.common_topbar_gridbutton);
        progressBar = findViewById(R.id.common_baseframe_Progress);
        leftarrow.setOnClickListener(this::onBackButtonPressed);
        forwardButton.setOnClickListener(this::onForwardButtonPressed);
        forwardTextView.setOnClickListener(this::onForwardButtonPressed);
    }

    /** Inflates the screen's layout into the content pane. */
    public void setContentPane(int layoutRes) {
        getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.common_baseframe_content), true);
    }

    public void setActivityTitle(String title) {
        titleTextView.setText(title);
    }

    public CharSequence getActivityTitle() {
        return titleTextView.getText();
    }

    /** Moves focus from view down to the view with nextId (for the accessibility flow). */
    public void setFocusFlowToBB(View view, int nextId) {
        view.setNextFocusDownId(nextId);
    }

    /** OK of the "no data" dialog. */
    protected void onNoDataDialogOKClicked() {
    }

    protected void onForwardButtonPressed(View view) {
    }

    protected void onBackButtonPressed(View view) {
        finish();
    }

    /** Every dialog id is the "no data" dialog. */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setMessage("Unable to retrieve data. Please check that you have an active internet connection.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onNoDataDialogOKClicked())
                .create();
    }
}
