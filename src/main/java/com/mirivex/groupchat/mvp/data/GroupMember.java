package com.mirivex.groupchat.mvp.data;

/** A group the signed-in user belongs to. */
public class GroupMember {
    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
