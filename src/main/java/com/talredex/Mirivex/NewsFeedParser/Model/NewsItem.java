/*
 * Carries one feed item's texts, publication date, link, category, location and attachments; only
 * the description can be changed after the item is built, and the Parcelable creator comes from
 * JsonParcelable.
 */
package com.talredex.Mirivex.NewsFeedParser.Model;

import android.text.TextUtils;

import com.talredex.Mirivex.Utils.JsonParcelable;

import java.util.ArrayList;
import java.util.List;

/** One news or bulletin item of a feed; parcelled as its JSON. */
public class NewsItem extends JsonParcelable {
    private String title;
    private String description;
    private String shortdescription;
    private String pubDate;
    private String link;
    private String category;
    private String iServGUID;
    /** Where an athletics schedule entry takes place. */
    private String location;
    /**
     * Starts as an empty list, so an item that never gets attachments returns an empty list rather
     * than null.
     */
    private List<Attachment> attachment = new ArrayList<>();

    /** A file attached to an item. */
    public static class Attachment {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * True for both null and "", so callers need only one test for a missing description.
     */
    public boolean isDescriptionEmpty() {
        return TextUtils.isEmpty(description);
    }

    public String getShortdescription() {
        return shortdescription;
    }

    /** RFC 822, e.g. "Wed, 01 May 2024 08:00:00 -0500". */
    public String getPubDate() {
        return pubDate;
    }

    public String getLink() {
        return link;
    }

    public String getCategory() {
        return category;
    }

    public String getiServGUID() {
        return iServGUID;
    }

    public String getLocation() {
        return location;
    }

    public List<Attachment> getAttachment() {
        return attachment;
    }

    /**
     * Android finds a Parcelable's creator through this static CREATOR field;
     * creator(NewsItem.class) supplies one bound to this class.
     */
    public static final Creator<NewsItem> CREATOR = creator(NewsItem.class);
}
