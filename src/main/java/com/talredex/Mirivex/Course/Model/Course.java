/*
 * Holds one entry of a course folder and has no setters, so its values are fixed once built by the
 * ten-argument constructor or from a parcel. writeToParcel and the parcel constructor must handle
 * the fields in the same order, with the boolean sent as int 1 or 0. Changing one side without the
 * other shifts every value after the change into the wrong field.
 */
package com.talredex.Mirivex.Course.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a course folder. Type 0 is an entry with details (subtext, sections), 1 a link,
 * 2 an attachment, 3 a page of content. The texts are "" when absent; linkType and image may be null.
 */
public class Course implements Parcelable {
    /**
     * The "" defaults are overwritten by the constructor, which stores its arguments as given, so
     * a null argument stays null.
     */
    private String name = "", link = "", linkType, attachment = "", subtext = "", content = "", image;
    private int type, sectionCount;
    private boolean pkardSecurity;

    public Course(String name, int type, String link, String linkType, String attachment, String subtext,
            int sectionCount, String content, String image, boolean pkardSecurity) {
        this.name = name;
        this.type = type;
        this.link = link;
        this.linkType = linkType;
        this.attachment = attachment;
        this.subtext = subtext;
        this.sectionCount = sectionCount;
        this.content = content;
        this.image = image;
        this.pkardSecurity = pkardSecurity;
    }

    protected Course(Parcel in) {
        // Reads the values in the exact order writeToParcel writes them; pkardSecurity comes back
        // true only for 1.
        this(in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readString(), in.readString(), in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(type);
        out.writeString(link);
        out.writeString(linkType);
        out.writeString(attachment);
        out.writeString(subtext);
        out.writeInt(sectionCount);
        out.writeString(content);
        out.writeString(image);
        // Sent as an int because the read side tests == 1.
        out.writeInt(pkardSecurity ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    public static final Creator<Course> CREATOR = new Creator<Course>() {
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        public Course[] newArray(int size) {
            return new Course[size];
        }
    };

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    /** "map", "external" or null. */
    public String getLinkType() {
        return linkType;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getSubtext() {
        return subtext;
    }

    public int getSectionCount() {
        return sectionCount;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    /** Opened through the PKard smart-card web view. */
    public boolean isPkardSecurity() {
        return pkardSecurity;
    }
}
