package com.mirivex.groupchat.ui.activities.group;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.R;

/**
 * The signed-in user's chat groups; for now it shows its title only.
 */
public class GroupListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.group_list_title);
        setContentView(title);
    }
}
