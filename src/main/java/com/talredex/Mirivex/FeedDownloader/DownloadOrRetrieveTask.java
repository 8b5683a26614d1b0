package com.talredex.Mirivex.FeedDownloader;

import android.content.Context;

import com.talredex.Mirivex.Common.Parser.BaseParser;

/**
 * The name most callers use for {@link DownloadOrRetreiveTask}; same task, same constructors.
 */
public class DownloadOrRetrieveTask extends DownloadOrRetreiveTask {

    /** XML feed parsed by a BaseParser whose model is cached. */
    public DownloadOrRetrieveTask(Context context, String moduleName, String feedName, String strFeedURL,
            BaseParser parser, boolean isForceUpdate, OnFeedRetreivedListener listener) {
        super(context, moduleName, feedName, strFeedURL, parser, isForceUpdate, listener);
    }

    /** JSON feed read with Gson into modelClass. */
    public DownloadOrRetrieveTask(Context context, String moduleName, String feedName, String cacheName,
            String strFeedURL, Object modelObj, Class<?> modelClass, boolean isForceUpdate,
            OnGsonRetreivedListener listener) {
        super(context, moduleName, feedName, cacheName, strFeedURL, modelObj, modelClass, isForceUpdate, listener);
    }
}
