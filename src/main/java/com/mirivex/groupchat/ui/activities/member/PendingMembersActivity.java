package com.mirivex.groupchat.ui.activities.member;

import android.app.NotificationManager;
import android.os.Bundle;

import com.mirivex.groupchat.listeners.OnMemberRoleChangeListener;
import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.mvp.data.MembersList;
import com.mirivex.groupchat.ui.activities.PendingReviewActivity;
import com.mirivex.groupchat.ui.adapters.MembersAdapter;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a leader reviews the members waiting for approval in the group of extra key_group_members,
 * each with Approve and Reject as the Members tab sends them. Opened from a join request's Accept
 * or Reject (action APPROVE or REJECT, key_member_id the user asking), it sends that answer for
 * that member and clears the notification key_notification_id.
 */
public class PendingMembersActivity extends PendingReviewActivity implements OnMemberRoleChangeListener {
    /** The notification's answer ("approve" or "reject") until it is sent. */
    private String answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String action = getIntent().getAction();
        answer = "APPROVE".equals(action) ? "approve" : "REJECT".equals(action) ? "reject" : null;
        if (answer != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra("key_notification_id", 0));
        }
        super.onCreate(savedInstanceState);
        setActivityTitle("Pending members of " + groupMember.getName());
    }

    @Override
    protected void load() {
        load(R.string.group_members_feed, MembersList.class);
    }

    @Override
    public void onGsonReceived(Object object, int status) {
        List<Members> pending = new ArrayList<>();
        if (object instanceof MembersList && ((MembersList) object).getMembers() != null) {
            for (Members member : ((MembersList) object).getMembers()) {
                if ("pending".equals(member.getStatus())) pending.add(member);
            }
        }
        String asking = getIntent().getStringExtra("key_member_id");
        for (Members member : pending) {
            if (answer != null && member.getUserId().equals(asking)) {
                onButtonClicked(answer, member.getMemberId());
                answer = null;
                return;
            }
        }
        answer = null;
        show(new MembersAdapter(this, groupMember, pending, this), "No members are waiting for approval.");
    }

    @Override
    public void onButtonClicked(String role, String id) {
        Map<String, String> fields = new HashMap<>();
        fields.put("gid", id);
        fields.put("rt", role);
        send(R.string.group_member_role_update_feed, fields);
    }
}
