// Stand-in for the Google Analytics SDK v2 (com.google.analytics.tracking.android.Tracker).
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/** Queues hits with GAServiceManager, which logs them on dispatch; every hit is kept in hits. */
public class Tracker {
    private final String trackingId;
    /** Every hit sent through this tracker, e.g. "event Module Selected/News/News/0". */
    public final List<String> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    /** Every client is sampled here, so tests see every hit. */
    public void setSampleRate(double sampleRate) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String screen) {
        send("view " + screen);
    }

    void sendException(String description) {
        send("exception " + description);
    }

    private synchronized void send(String hit) {
        hits.add(hit);
        GAServiceManager.getInstance().queue(trackingId + " " + hit);
    }
}
