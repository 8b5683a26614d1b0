package com.mirivex.groupchat.mvp.data;

/** One member of a group as the members feed lists it; memberId names the membership in role changes. */
public class Members {
    private String memberId, userId, name, roleLabel, status;

    public String getMemberId() {
        return memberId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getRoleLabel() {
        return roleLabel;
    }

    /** "active", or "pending" while a leader has not approved the request to join. */
    public String getStatus() {
        return status;
    }
}
