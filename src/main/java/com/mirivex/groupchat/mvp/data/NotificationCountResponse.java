package com.mirivex.groupchat.mvp.data;

/** Unread group chat counts. */
public class NotificationCountResponse {
    private String postcount;

    public String getPostcount() {
        return postcount;
    }

    public void setPostcount(String postcount) {
        this.postcount = postcount;
    }
}
