/*
 * Shows the intent's Title extra as both the window title and a single TextView.
 */
package com.talredex.Mirivex.Notifications.Activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The notifications screen opened from a notification; extra Title. */
public class NotificationLanding extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("Title"));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("Title"));
        // The TextView is the whole layout; no XML layout is inflated.
        setContentView(text);
    }
}
