package com.mirivex.groupchat.mvp.data;

/** A text row at the top of the events list ("Load previous events..."). */
public class HeaderItem implements ListItem {
    private final String text;

    public HeaderItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
