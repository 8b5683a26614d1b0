package com.mirivex.groupchat.ui.activities.photo.model;

/** A file of the group's files tab: its URL (the name after "_____"), thumbnail, message and uploader. */
public class Attachment {
    private String attachment = "", attachmentThumb = "", messageId = "", userId = "";

    public String getAttachment() {
        return attachment;
    }

    public String getAttachmentThumb() {
        return attachmentThumb;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }
}
