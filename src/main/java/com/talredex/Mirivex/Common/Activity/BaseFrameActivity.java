package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

/**
 * A module screen: a top bar with the title, a progress bar and a pane for the screen's layout.
 * The cached config is loaded into configFeedParser.
 */
public abstract class BaseFrameActivity extends BaseActivity {
    protected BaseFrameActivity context;
    protected View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        super.setContentView(R.layout.common_baseframe);
        progressBar = findViewById(R.id.common_baseframe_Progress);
        configFeedParser = new ConfigFeedParser();
        configFeedParser.setModelData(Utils.readFromCache(ApplicationController.cacheDir,
                configFeedParser.getCacheFileName(), ConfigFeedParser.class));
    }

    /** Inflates the layout into the pane under the top bar. */
    protected void setContentPane(int layoutRes) {
        ViewGroup pane = findViewById(R.id.common_baseframe_content);
        pane.removeAllViews();
        getLayoutInflater().inflate(layoutRes, pane, true);
    }

    protected void setActivityTitle(String title) {
        ((TextView) findViewById(R.id.common_topbar_title)).setText(title);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
