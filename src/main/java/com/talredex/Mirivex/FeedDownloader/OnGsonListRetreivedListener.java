package com.talredex.Mirivex.FeedDownloader;

import android.os.Parcelable;

import java.util.ArrayList;

/** Receives a JSON array read with Gson; supplies the list and creator used for the cache. */
public interface OnGsonListRetreivedListener {
    void onGsonListReceived(ArrayList<?> list, int statusCode);

    ArrayList<? extends Parcelable> getModelList();

    Parcelable.Creator getModelCreator();
}
