package com.mirivex.groupchat.dependency.FeedDownloader;

import android.content.Context;

import com.talredex.Mirivex.Common.Parser.BaseParser;

/** Group chat's copy of the app's feed task; the same task with the Gson and XML constructors. */
public class DownloadOrRetreiveTask extends com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask {

    public DownloadOrRetreiveTask(Context context, String moduleName, String feedName, String cacheName,
            String strFeedURL, Object modelObj, Class<?> modelClass, boolean isForceUpdate,
            OnGsonRetreivedListener listener) {
        super(context, moduleName, feedName, cacheName, strFeedURL, modelObj, modelClass, isForceUpdate, listener);
    }

    /** The XML constructor: the parser fills from the feed (or the cache) and listener gets the result code. */
    public DownloadOrRetreiveTask(Context context, String moduleName, String feedName, String strFeedURL,
            BaseParser parser, boolean isForceUpdate, OnFeedRetreivedListener listener) {
        super(context, moduleName, feedName, strFeedURL, parser, isForceUpdate, listener);
    }
}
