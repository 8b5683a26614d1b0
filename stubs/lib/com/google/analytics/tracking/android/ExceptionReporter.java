// Stand-in for the Google Analytics SDK v2 (com.google.analytics.tracking.android.ExceptionReporter).
package com.google.analytics.tracking.android;

import android.content.Context;

/** Sends an uncaught exception as a hit, dispatches, then hands it to the previous handler. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final ServiceManager serviceManager;
    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, ServiceManager serviceManager,
            Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        tracker.sendException(throwable + " on " + thread.getName());
        serviceManager.dispatch();
        if (original != null) original.uncaughtException(thread, throwable);
    }
}
