package com.mirivex.groupchat.mvp.data;

import java.util.List;

/**
 * One group message as the server sends it. messageType: "a" text, "location", "q" question, "mcq"
 * poll, "photo", "file". createdOn is "yyyy-MM-dd HH:mm:ss"; modifiedOn orders changes.
 */
public class Messages {
    private String messageId, groupId, userId, userName, message, messageType, important, isScheduled;
    private String scheduledTime, createdOn, modifiedOn, location, address, question;
    private String option1, option2, option3, option4, attachment, attachmentName;
    private List<String> photos;

    public String getMessageId() {
        return messageId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageType() {
        return messageType;
    }

    public boolean isImportant() {
        return "1".equals(important);
    }

    public boolean isScheduled() {
        return "1".equals(isScheduled);
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public String getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getQuestion() {
        return question;
    }

    public String[] getOptions() {
        return new String[]{option1, option2, option3, option4};
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public List<String> getPhotos() {
        return photos;
    }
}
