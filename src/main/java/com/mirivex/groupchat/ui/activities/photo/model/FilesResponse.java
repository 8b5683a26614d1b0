/*
 * The files feed reply as Gson reads it: rc, rm and the list of attachments.
 */
package com.mirivex.groupchat.ui.activities.photo.model;

import java.util.ArrayList;
import java.util.List;

/** The files feed's reply. */
public class FilesResponse {
    private int rc;
    private String rm;
    /**
     * Starts empty, so it stays non-null when the reply omits the field.
     */
    private List<Attachment> attachments = new ArrayList<>();

    public int getRc() {
        return rc;
    }

    public String getRm() {
        return rm;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
