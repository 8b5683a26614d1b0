// Stand-in for the Google Analytics SDK v2 (com.google.analytics.tracking.android.GAServiceManager).
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Holds queued hits; dispatch() writes them to the log (there is no GA server here). */
public class GAServiceManager implements ServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private final List<String> pending = new ArrayList<>();

    public static GAServiceManager getInstance() {
        return instance;
    }

    /** No timer here: hits go out on dispatch(). */
    public void setDispatchPeriod(int seconds) {
    }

    synchronized void queue(String hit) {
        pending.add(hit);
    }

    @Override
    public synchronized void dispatch() {
        for (String hit : pending) Log.i("GAv2", "hit " + hit);
        pending.clear();
    }
}
