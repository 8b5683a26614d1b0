package com.talredex.Mirivex.Calendar.Model;

/** Facts of an events feed beside its events: whether the event times are to be shown. */
public class EventMetadata {
    private final boolean showTime;

    public EventMetadata(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isShowTime() {
        return showTime;
    }
}
