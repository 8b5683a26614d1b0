package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A news item opened from a notification: extras TitleBarName (the screen's title), feedURL (the
 * news feed) and guid (the item in it).
 */
public class NewsDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("TitleBarName"));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("TitleBarName"));
        setContentView(text);
    }
}
