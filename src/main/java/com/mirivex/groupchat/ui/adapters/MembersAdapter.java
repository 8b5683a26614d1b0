/*
 * Lists a group's members in reusable rows. When the groupMember's role label is Leader, it adds
 * two action buttons to every row whose user id differs from Constants.GroupUID. Each bind
 * rewrites the name, role text, button labels, visibility and click handlers, so a recycled row
 * keeps nothing from the member it showed before. Taps go to the OnMemberRoleChangeListener as an
 * action word plus the member id, and the adapter itself never edits the list.
 */
package com.mirivex.groupchat.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.listeners.OnMemberRoleChangeListener;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.R;

import java.util.List;

/**
 * The members of a group with their roles. A leader gets buttons on the others' rows: Approve and
 * Reject for a pending request, else the other role and Remove.
 */
public class MembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final GroupMember groupMember;
    private final List<Members> members;
    private final OnMemberRoleChangeListener listener;

    public MembersAdapter(Activity activity, GroupMember groupMember, List<Members> members, OnMemberRoleChangeListener listener) {
        this.activity = activity;
        this.groupMember = groupMember;
        this.members = members;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so the empty braces make an anonymous subclass; the
        // row's views are looked up by id on each bind rather than cached.
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.groupchat_member_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Members member = members.get(position);
        View row = holder.itemView;
        boolean pending = "pending".equals(member.getStatus());
        ((TextView) row.findViewById(R.id.tv_member_name)).setText(member.getName());
        ((TextView) row.findViewById(R.id.tv_member_role)).setText(pending ? "Waiting for approval" : member.getRoleLabel());
        TextView first = row.findViewById(R.id.tv_member_action1), second = row.findViewById(R.id.tv_member_action2);
        // Buttons show only when groupMember's role label is Leader in any letter case and the row
        // is not the signed-in user's own.
        boolean leader = "Leader".equalsIgnoreCase(groupMember.getRoleLabel()) && !Constants.GroupUID.equals(member.getUserId());
        first.setVisibility(leader ? View.VISIBLE : View.GONE);
        second.setVisibility(leader ? View.VISIBLE : View.GONE);
        // The other role: a row labelled Leader offers Member, and any other label offers Leader;
        // e.g. a Member row reads "Make Leader" and sends the action "Leader".
        String role = "Leader".equalsIgnoreCase(member.getRoleLabel()) ? "Member" : "Leader";
        String[] actions = pending ? new String[]{"approve", "reject"} : new String[]{role, "remove"};
        first.setText(pending ? "Approve" : "Make " + role);
        second.setText(pending ? "Reject" : "Remove");
        first.setOnClickListener(v -> listener.onButtonClicked(actions[0], member.getMemberId()));
        second.setOnClickListener(v -> listener.onButtonClicked(actions[1], member.getMemberId()));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }
}
