package com.talredex.Mirivex.Common.Tasks;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the app images into ApplicationController.ImageCacheDir (the app's files dir when
 * that is unset). The images feed is a JSON array of file names; each file comes from
 * images/&lt;name&gt; next to the feed, with the feed's query, and is saved under its name.
 * execute() returns when the work is done, which runs on a worker thread.
 */
public class ResDownloaderTask {
    private static final String TAG = "ResDownloaderTask";
    private volatile boolean completed;

    public void execute(Context context) {
        final String feedUrl = Utils.buildFeedUrl(context, R.string.imagesFeed);
        if (ApplicationController.ImageCacheDir == null) {
            ApplicationController.ImageCacheDir = context.getFilesDir().getAbsolutePath();
        }
        final File dir = new File(ApplicationController.ImageCacheDir);
        Thread worker = new Thread(() -> completed = download(feedUrl, dir));
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** False when the images could not all be downloaded, e.g. the server is down. */
    public boolean isCompleted() {
        return completed;
    }

    private static boolean download(String feedUrl, File dir) {
        try {
            URL feed = new URL(feedUrl);
            String[] names;
            try (InputStream in = feed.openStream()) {
                names = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), String[].class);
            }
            dir.mkdirs();
            for (String name : names) {
                try (InputStream in = new URL(feed, "images/" + name + "?" + feed.getQuery()).openStream();
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Image download failed", e);
            return false;
        }
    }
}
