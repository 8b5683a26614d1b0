/*
 * Holds one counselor's id, full name and thumbnail URL as read by CounselorFeedParser. All three
 * are final and set only in the constructor, and each may be null when its attribute is absent.
 */
package com.talredex.Mirivex.Admissions.Counselor.Model;

/** An admissions counselor: id, name and thumbnail URL. */
public class Counselor {
    private final String iServGUID, fullName, imgThumbnail;

    public Counselor(String iServGUID, String fullName, String imgThumbnail) {
        this.iServGUID = iServGUID;
        this.fullName = fullName;
        this.imgThumbnail = imgThumbnail;
    }

    public String getIServGUID() {
        return iServGUID;
    }

    public String getFullName() {
        return fullName;
    }

    public String getImgThumbnail() {
        return imgThumbnail;
    }
}
