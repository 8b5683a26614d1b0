package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** The photos feed's reply: the group's photos, newest first. */
public class PhotosList {
    private int rc;
    private String rm;
    private List<Photos> photos;

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public List<Photos> getPhotos() {
        return photos;
    }
}
