package com.mirivex.groupchat.mvp.data;

/** The server's answer to an action: rc 0 is success, rm the message to show. */
public class Group {
    private int rc;
    private String rm;
    private String messageId;
    private int isPhotoApproved;

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getIsPhotoApproved() {
        return isPhotoApproved;
    }
}
