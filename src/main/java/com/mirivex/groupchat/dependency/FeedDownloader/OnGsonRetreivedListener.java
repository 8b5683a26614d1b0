package com.mirivex.groupchat.dependency.FeedDownloader;

/** Group chat's name for the app's Gson feed listener: onGsonReceived(model or null, status code). */
public interface OnGsonRetreivedListener extends com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener {
}
