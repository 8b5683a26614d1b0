package com.talredex.Mirivex.Common.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.talredex.Mirivex.R;

import java.util.HashMap;

/**
 * A screen in the app's frame: a title bar above a content pane. Subclasses put their layout in
 * the pane with setContentPane.
 */
public abstract class BaseFrameActivity extends BaseActivity {

    /** This screen, for code that needs an Activity. */
    protected Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.common_baseframe);
    }

    protected void setContentPane(int layoutRes) {
        ViewGroup pane = findViewById(R.id.common_baseframe_content);
        pane.removeAllViews();
        getLayoutInflater().inflate(layoutRes, pane, true);
    }

    public void setActivityTitle(String title) {
        ((TextView) findViewById(R.id.common_baseframe_title)).setText(title);
    }

    public void showSnackBar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message == null ? "" : message, Snackbar.LENGTH_LONG).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** A fresh map of the parameters every request carries: the instance name "i". */
    public HashMap<String, String> getDefaultParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("i", getString(R.string.instanceName));
        return params;
    }
}
