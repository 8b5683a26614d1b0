package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The members feed's reply: the group's members and the tab counts. */
public class MembersList extends TabCounts {
    private String rm;
    private long server_timestamp;
    private List<Members> members;

    public String getRm() {
        return rm;
    }

    public long getServer_timestamp() {
        return server_timestamp;
    }

    public List<Members> getMembers() {
        return members;
    }
}
