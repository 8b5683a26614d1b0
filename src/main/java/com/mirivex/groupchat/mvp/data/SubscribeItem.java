package com.mirivex.groupchat.mvp.data;

/** The last row of the events list, with the Subscribe and Share buttons. */
public class SubscribeItem extends HeaderItem {
    public SubscribeItem(String text) {
        super(text);
    }
}
