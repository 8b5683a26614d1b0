package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A group the signed-in user belongs to, with the user's role in it. */
public class GroupMember implements Parcelable {
    private String groupId;
    private String groupIdentifier;
    private String name;
    /** "Leader" or "Member". */
    private String roleLabel = "Member";
    /** "4" lets members post. */
    private String isDirectRepliesOn = "0";
    /** "1" while a promotion to Leader waits for an answer. */
    private String isUpdateRole = "0";
    private String rolePendingText;
    private int unreadCount;
    private int membersCount;
    /** The group's type, read back by GroupDB.getGroupSettings. */
    private String groupType;

    public GroupMember() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getRoleLabel() {
        return roleLabel;
    }

    public void setRoleLabel(String roleLabel) {
        this.roleLabel = roleLabel;
    }

    public String getIsDirectRepliesOn() {
        return isDirectRepliesOn;
    }

    public String getIsUpdateRole() {
        return isUpdateRole;
    }

    public void setIsUpdateRole(String isUpdateRole) {
        this.isUpdateRole = isUpdateRole;
    }

    public String getRolePendingText() {
        return rolePendingText;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMembersCount() {
        return membersCount;
    }

    protected GroupMember(Parcel in) {
        groupId = in.readString();
        groupIdentifier = in.readString();
        name = in.readString();
        roleLabel = in.readString();
        isDirectRepliesOn = in.readString();
        isUpdateRole = in.readString();
        rolePendingText = in.readString();
        unreadCount = in.readInt();
        membersCount = in.readInt();
        groupType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupIdentifier);
        dest.writeString(name);
        dest.writeString(roleLabel);
        dest.writeString(isDirectRepliesOn);
        dest.writeString(isUpdateRole);
        dest.writeString(rolePendingText);
        dest.writeInt(unreadCount);
        dest.writeInt(membersCount);
        dest.writeString(groupType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }
}
