package com.mirivex.groupchat.listeners;

/** A leader's action on a member: role ("Leader", "Member", "remove", "approve", "reject") and the membership id. */
public interface OnMemberRoleChangeListener {
    void onButtonClicked(String role, String id);
}
