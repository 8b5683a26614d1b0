package com.mirivex.groupchat.ui.activities.group;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.R;

/**
 * Group chat sign-in screen; for now it shows its title only.
 */
public class GroupWelcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.group_welcome_title);
        setContentView(title);
    }
}
