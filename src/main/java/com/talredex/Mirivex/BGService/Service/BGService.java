package com.talredex.Mirivex.BGService.Service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.talredex.Mirivex.BGService.Tasks.BGServiceTask;

/**
 * Runs tasks one after another on a background thread with a Looper, which stays alive so a task
 * can wait there for callbacks (location fixes, delayed posts).
 */
public class BGService {
    private static Handler handler;

    public static synchronized void submitTask(Context context, BGServiceTask task) {
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("BGService");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        Log.d("BGService", "task " + task.getID());
        Context app = context.getApplicationContext();
        handler.post(() -> task.execute(app));
    }
}
