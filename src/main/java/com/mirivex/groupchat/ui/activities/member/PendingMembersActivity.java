package com.mirivex.groupchat.ui.activities.member;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mirivex.groupchat.mvp.data.GroupMember;

/** Where a leader reviews the members waiting for approval in the group of extra key_group_members. */
public class PendingMembersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupMember groupMember = getIntent().getParcelableExtra("key_group_members");
        TextView title = new TextView(this);
        title.setText("Pending members of " + groupMember.getName());
        setContentView(title);
    }
}
