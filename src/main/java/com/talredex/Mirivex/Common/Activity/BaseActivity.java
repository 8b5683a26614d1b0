package com.talredex.Mirivex.Common.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;

/**
 * Base of the app's screens: holds the config parser and reports each shown screen to analytics
 * under getActivityName().
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected ConfigFeedParser configFeedParser;

    /** Puts the app theme back on this screen; call before setContentView. */
    public void RestoreTheme() {
        setTheme(R.style.AppTheme);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationController.sendTrackerAppScreen(this, getActivityName());
    }

    /** Screen name sent to analytics. */
    protected String getActivityName() {
        return getClass().getSimpleName();
    }

    /** This screen, for the screens and fragments that build views and dialogs on it. */
    protected BaseActivity context = this;
    /** The app's preferences, "u360prefs". */
    protected SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences("u360prefs", MODE_PRIVATE);
    }

    /** The view that shows a calendar cell button; the button itself here. */
    public View getCustomButton(Context ctx, Button button) {
        return button;
    }

    /** The list row as it is shown: the app's rows need no decoration beyond their layout. */
    public View getCustomRow(Context ctx, View row) {
        return row;
    }
}
