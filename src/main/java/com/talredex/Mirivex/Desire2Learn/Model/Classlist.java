/*
 * Keeps one course's class list as a list of Member records. Each Member holds four strings and
 * can pass between Android components as a Parcelable. Members are written and read back in one
 * fixed order: Identifier, ProfileIdentifier, DisplayName, Email.
 */
package com.talredex.Mirivex.Desire2Learn.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** The members of one course, as the D2L class list call answers them. */
public class Classlist {

    /**
     * Starts empty, so a new Classlist answers an empty list rather than null.
     */
    private ArrayList<Member> members = new ArrayList<Member>();

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in this Classlist.
     */
    public ArrayList<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        // Copies the argument, so later changes to the caller's list do not reach this one. A null
        // argument throws NullPointerException from the ArrayList copy constructor.
        this.members = new ArrayList<Member>(members);
    }

    /** One class list user; the fields carry the D2L JSON names. */
    public static class Member implements Parcelable {
        private String Identifier;
        private String ProfileIdentifier;
        private String DisplayName;
        private String Email;

        public String getIdentifier() {
            return Identifier;
        }

        public String getProfileIdentifier() {
            return ProfileIdentifier;
        }

        public String getDisplayName() {
            return DisplayName;
        }

        public String getEmail() {
            return Email;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A Parcel is read by position, not by name, so this order must match createFromParcel
            // exactly.
            dest.writeString(Identifier);
            dest.writeString(ProfileIdentifier);
            dest.writeString(DisplayName);
            dest.writeString(Email);
        }

        public static final Creator<Member> CREATOR = new Creator<Member>() {
            @Override
            public Member createFromParcel(Parcel in) {
                // Sets the fields directly, since Member has no setters and no constructor that
                // takes values.
                Member m = new Member();
                m.Identifier = in.readString();
                m.ProfileIdentifier = in.readString();
                m.DisplayName = in.readString();
                m.Email = in.readString();
                return m;
            }

            @Override
            public Member[] newArray(int size) {
                return new Member[size];
            }
        };
    }
}
