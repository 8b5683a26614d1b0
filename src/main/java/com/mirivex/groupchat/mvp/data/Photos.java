package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A photo of a group (or a file shown as one); isApproved 0 while it waits for a leader. */
public class Photos implements Parcelable {
    private String photoId, messageId, groupId, userId, image, image2x;
    private int isApproved = 1;

    public Photos() {
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImage() {
        return image;
    }

    public String getImage2x() {
        return image2x;
    }

    public void setImage2x(String image2x) {
        this.image2x = image2x;
    }

    public int getIsApproved() {
        return isApproved;
    }

    protected Photos(Parcel in) {
        photoId = in.readString();
        messageId = in.readString();
        groupId = in.readString();
        userId = in.readString();
        image = in.readString();
        image2x = in.readString();
        isApproved = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoId);
        dest.writeString(messageId);
        dest.writeString(groupId);
        dest.writeString(userId);
        dest.writeString(image);
        dest.writeString(image2x);
        dest.writeInt(isApproved);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Photos> CREATOR = new Creator<Photos>() {
        @Override
        public Photos createFromParcel(Parcel in) {
            return new Photos(in);
        }

        @Override
        public Photos[] newArray(int size) {
            return new Photos[size];
        }
    };
}
