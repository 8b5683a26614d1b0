package com.talredex.Mirivex.FeedDownloader;

/** Receives the model read with Gson and the result code. */
public interface OnGsonRetreivedListener {
    void onGsonReceived(Object model, int statusCode);
}
