package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The members feed's reply: the group's members and the tab counts. */
public class MembersList {
    private int rc;
    private String rm;
    private long server_timestamp;
    private List<Members> members;
    private int eventsCount, messagesCount, photosCount, membersCount;

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public long getServer_timestamp() {
        return server_timestamp;
    }

    public List<Members> getMembers() {
        return members;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public int getMembersCount() {
        return membersCount;
    }
}
