package com.mirivex.groupchat.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.talredex.Mirivex.R;

/** How to invite members: the group's code, which others enter to ask to join, and a button to share it. */
public class MembersInviteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.groupchat_members_invite, container, false);
        GroupMember groupMember = requireArguments().getParcelable("key_group_members");
        // Seen once: pushes to this group open the tab that they name from now on.
        DataManager.getInstance().setBoolean("cg-" + groupMember.getGroupId(), true);
        String text = "Join \"" + groupMember.getName() + "\" with the group code " + groupMember.getGroupIdentifier();
        ((TextView) view.findViewById(R.id.tv_invite_text)).setText(text);
        view.findViewById(R.id.tv_share_code).setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Invite members")));
        return view;
    }
}
