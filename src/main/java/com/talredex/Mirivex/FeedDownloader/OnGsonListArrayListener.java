package com.talredex.Mirivex.FeedDownloader;

import android.os.Parcelable;

import java.util.ArrayList;

/** Receives each item's list in a list download; returns -1 while the item is not consumed. */
public interface OnGsonListArrayListener {
    int onGsonListItemReceived(ArrayList<? extends Parcelable> list, int statusCode, int itemId);

    ArrayList<? extends Parcelable> getModelList();

    Parcelable.Creator getModelCreator();
}
