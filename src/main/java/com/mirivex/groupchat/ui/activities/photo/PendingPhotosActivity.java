package com.mirivex.groupchat.ui.activities.photo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mirivex.groupchat.mvp.data.GroupMember;

/** Where a leader reviews the photos waiting for approval in the group of extra key_group_members. */
public class PendingPhotosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupMember groupMember = getIntent().getParcelableExtra("key_group_members");
        TextView title = new TextView(this);
        title.setText("Pending photos of " + groupMember.getName());
        setContentView(title);
    }
}
