package com.mirivex.groupchat.mvp.data;

/** A text row under the events ("No Upcoming Events"). */
public class FooterItem implements ListItem {
    private final String text;

    public FooterItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
