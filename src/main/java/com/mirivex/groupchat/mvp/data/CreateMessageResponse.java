package com.mirivex.groupchat.mvp.data;

/** The server's answer to a new message: rc, rm and the new message's id. */
public class CreateMessageResponse {
    private int rc;
    private String rm;
    private String msid;

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public String getMsid() {
        return msid;
    }
}
