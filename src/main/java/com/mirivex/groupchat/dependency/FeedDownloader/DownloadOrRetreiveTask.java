package com.mirivex.groupchat.dependency.FeedDownloader;

import android.content.Context;

/** Group chat's copy of the app's feed task; the same task with the Gson constructor. */
public class DownloadOrRetreiveTask extends com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask {

    public DownloadOrRetreiveTask(Context context, String moduleName, String feedName, String cacheName,
            String strFeedURL, Object modelObj, Class<?> modelClass, boolean isForceUpdate,
            OnGsonRetreivedListener listener) {
        super(context, moduleName, feedName, cacheName, strFeedURL, modelObj, modelClass, isForceUpdate, listener);
    }
}
