package com.mirivex.groupchat.mvp.data;

/** What the messages, events and members feeds' replies share: the result code and the tab counts. */
public class TabCounts {
    private int rc;
    private int eventsCount, messagesCount, photosCount, membersCount;

    public int getRc() {
        return rc;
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
