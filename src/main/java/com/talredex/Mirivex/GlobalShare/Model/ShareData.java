/*
 * Holds the texts one share sends, each starting as "" so a getter still returns text when the
 * share feed leaves an element out; ShareDialog reads the message, URL, name and e-mail fields
 * from it to build its intents.
 */
package com.talredex.Mirivex.GlobalShare.Model;

/** What a share sends: the texts for e-mail, SMS and other apps. Unset texts are "". */
public class ShareData {
    private String name = "";
    private String message = "";
    private String description = "";
    private String caption = "";
    private String urlResource = "";
    private String emailSubject = "";
    private String emailBody = "";
    private String twitterMessage = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name cut to at most maxLength characters, ending in "..." when cut. */
    public String getShortenedName(int maxLength) {
        // Keeps maxLength - 3 characters and adds "...", so the result is exactly maxLength long:
        // "Admissions Office" with 10 gives "Admissi...". Below 3 the kept part is empty and the
        // result is just "...".
        return name.length() <= maxLength ? name : name.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUrlResource() {
        return urlResource;
    }

    public void setUrlResource(String urlResource) {
        this.urlResource = urlResource;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public void setTwitterMessage(String twitterMessage) {
        this.twitterMessage = twitterMessage;
    }
}
