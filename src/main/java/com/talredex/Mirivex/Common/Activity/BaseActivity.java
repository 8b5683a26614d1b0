package com.talredex.Mirivex.Common.Activity;

import android.content.Context;
import android.view.View;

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

    /** This screen, for code that needs a BaseActivity (list adapters, dialogs). */
    protected BaseActivity context = this;

    /** The list row as it is shown: the app's rows need no decoration beyond their layout. */
    public View getCustomRow(Context ctx, View row) {
        return row;
    }
}
