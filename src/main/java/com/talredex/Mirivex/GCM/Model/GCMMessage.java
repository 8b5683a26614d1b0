package com.talredex.Mirivex.GCM.Model;

/**
 * A push message, read by Gson from the push's JSON: user and group ids (uid, gi), type and badge
 * count, title and subtitle, the module to open (codesegmentid, codeidentifier, url, itemguid), the
 * requesting member (ruid) and the group message (msgId).
 */
public class GCMMessage {
    private String uid, gi, title, subtitle, url = "", codesegmentid, codeidentifier = "", itemguid, ruid, msgId;
    private int type, badgecount;

    public String getUid() {
        return uid;
    }

    public String getGi() {
        return gi;
    }

    public int getType() {
        return type;
    }

    public int getBadgecount() {
        return badgecount;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public String getCodesegmentid() {
        return codesegmentid;
    }

    public String getCodeidentifier() {
        return codeidentifier;
    }

    public String getItemguid() {
        return itemguid;
    }

    public String getRuid() {
        return ruid;
    }

    public String getMsgId() {
        return msgId;
    }
}
