package com.talredex.Mirivex.ThemeManager;

import android.content.Context;
import android.os.Handler;

import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;

/**
 * Puts a downloaded or cached theme into ThemeManager, then always sends a message (what = the
 * status code) to the handler, so the caller goes on whether or not the theme arrived.
 */
public class ThemeLoader implements OnGsonRetreivedListener {
    private final Handler handler;

    public ThemeLoader(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onGsonReceived(Object model, int statusCode) {
        if (model instanceof Themes) {
            ThemeManager.load((Themes) model);
        }
        handler.sendEmptyMessage(statusCode);
    }
}
