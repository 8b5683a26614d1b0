package com.mirivex.groupchat.dependency.FeedDownloader;

/** Group chat's name for the app's XML feed listener. */
public interface OnFeedRetreivedListener extends com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener {
}
