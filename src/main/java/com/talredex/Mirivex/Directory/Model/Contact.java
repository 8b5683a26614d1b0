package com.talredex.Mirivex.Directory.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.xml.sax.Attributes;

/** A directory entry, read from a contact element's attributes; text fields are never null. Parcelled as its JSON. */
public class Contact implements Parcelable, Comparable<Contact> {
    private String firstName, fullName, jobTitle, department, children, grade, tags, phone, email;

    public Contact(Attributes a) {
        firstName = value(a, "firstName");
        fullName = value(a, "fullName");
        jobTitle = value(a, "jobTitle");
        department = value(a, "department");
        children = value(a, "children");
        grade = value(a, "grade");
        tags = value(a, "tags");
        phone = value(a, "phone");
        email = value(a, "email");
    }

    private static String value(Attributes a, String name) {
        String v = a.getValue(name);
        return v == null ? "" : v;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getDepartment() {
        return department;
    }

    public String getChildren() {
        return children;
    }

    public String getGrade() {
        return grade;
    }

    public String getTags() {
        return tags;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /** By full name, ignoring case. */
    @Override
    public int compareTo(Contact other) {
        return fullName.compareToIgnoreCase(other.fullName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Contact.class);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
