package com.talredex.Mirivex.FeedDownloader;

/** Receives the result code (200 or 502) of an XML feed download. */
public interface OnFeedRetreivedListener {
    void onFeedRetrevied(int result);
}
