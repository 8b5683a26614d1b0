package com.mirivex.groupchat.mvp.data;

/** A group's settings; groupType "2" means joining needs a leader's approval. */
public class GroupConfig {
    private String groupType;

    public String getGroupType() {
        return groupType;
    }
}
