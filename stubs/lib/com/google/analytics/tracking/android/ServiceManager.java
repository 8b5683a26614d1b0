// Stand-in for the Google Analytics SDK v2 (com.google.analytics.tracking.android.ServiceManager).
package com.google.analytics.tracking.android;

/** Sends queued hits. */
public interface ServiceManager {
    void dispatch();
}
