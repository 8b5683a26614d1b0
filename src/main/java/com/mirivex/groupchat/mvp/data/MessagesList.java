package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The messages feed's reply: a page or the changes of a group's messages, with the tab counts. */
public class MessagesList extends TabCounts {
    private String rm;
    private String latestCommentMsgId;
    private String unApprovePhotoCount;
    private String unApproveMemberCount;
    private List<Messages> messages;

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
}
