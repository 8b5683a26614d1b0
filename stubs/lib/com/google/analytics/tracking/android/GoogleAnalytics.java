// Stand-in for the Google Analytics SDK v2 (com.google.analytics.tracking.android.GoogleAnalytics).
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Hands out one Tracker per tracking id. */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();
    private Tracker defaultTracker;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            // Unlike the SDK, where the first tracker made becomes the default, a new tracker here
            // is never made default; call setDefaultTracker.
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }

    public void setDefaultTracker(Tracker tracker) {
        defaultTracker = tracker;
    }

    public synchronized void closeTracker(Tracker tracker) {
        if (tracker != null) trackers.remove(tracker.getTrackingId());
        if (tracker == defaultTracker) defaultTracker = null;
    }

    /** Hits are always logged on dispatch here. */
    public void setDebug(boolean debug) {
    }
}
