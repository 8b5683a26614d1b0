package com.mirivex.groupchat.mvp.data;

/** A row of the events list: a header, an event, a footer or the Subscribe row. */
public interface ListItem {
}
