package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The messages feed's reply: a page or the changes of a group's messages, with the tab counts. */
public class MessagesList {
    private int rc;
    private String rm;
    private String latestCommentMsgId;
    private String unApprovePhotoCount;
    private String unApproveMemberCount;
    private int eventsCount, messagesCount, photosCount, membersCount;
    private List<Messages> messages;

    public int getRc() {
        return rc;
    }

    public String getLatestCommentMsgId() {
        return latestCommentMsgId;
    }

    public String getUnApprovePhotoCount() {
        return unApprovePhotoCount;
    }

    public String getUnApproveMemberCount() {
        return unApproveMemberCount;
    }

    public List<Messages> getMessages() {
        return messages;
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
