package com.talredex.Mirivex.XAthletics.Activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An athletics schedule entry opened from a notification: extras TitleBarName (the screen's
 * title), feedURL (the athletics feed) and guid (the entry in it).
 */
public class ScheduleEvent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("TitleBarName"));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("TitleBarName"));
        setContentView(text);
    }
}
