/*
 * Copies each known attribute of a SAX element into a field, turning missing ones into empty
 * strings, so getters and compareTo need no null checks. Sorting orders contacts by full name
 * ignoring case, so "adams, B" comes before "Baker, A".
 */
package com.talredex.Mirivex.Directory.Model;

import com.talredex.Mirivex.Utils.JsonParcelable;

import org.xml.sax.Attributes;

/** A directory entry, read from a contact element's attributes; text fields are never null. Parcelled as its JSON. */
public class Contact extends JsonParcelable implements Comparable<Contact> {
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
        // Replaces a missing attribute with an empty string, so no field is ever null.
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
        // fullName is never null because of value(). A contact with no fullName attribute holds an
        // empty string and sorts before every named contact.
        return fullName.compareToIgnoreCase(other.fullName);
    }

    /**
     * Android requires a public static CREATOR on a Parcelable. Here it comes from
     * JsonParcelable's creator for this class.
     */
    public static final Creator<Contact> CREATOR = creator(Contact.class);
}
