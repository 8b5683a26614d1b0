package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The groups feed's reply: the signed-in user's groups. */
public class GroupsList {
    private int rc;
    private String rm;
    private List<GroupMember> groups;

    public int getRc() {
        return rc;
    }

    public List<GroupMember> getGroups() {
        return groups;
    }
}
