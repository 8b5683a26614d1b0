package com.talredex.Mirivex.FeedDownloader;

import android.content.Context;

import com.talredex.Mirivex.Common.Parser.BaseJSONReader;
import com.talredex.Mirivex.Common.Parser.BaseParser;

import org.apache.http.NameValuePair;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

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

    /** XML feed parsed by a plain SAX handler; the downloaded file is kept, named by its URL. */
    public DownloadOrRetrieveTask(Context context, String moduleName, String feedName, String strFeedURL,
            DefaultHandler parser, boolean isForceUpdate, OnFeedRetreivedListener listener) {
        super(context, moduleName, feedName, strFeedURL, parser, isForceUpdate, listener);
    }

    /** XML feed requested with the pairs, e.g. as a "POST" form body. */
    public DownloadOrRetrieveTask(Context context, String moduleName, String feedName, String strFeedURL,
            ArrayList<NameValuePair> nameValuePairs, String httpMethod, DefaultHandler parser,
            boolean isForceUpdate, OnFeedRetreivedListener listener) {
        super(context, moduleName, feedName, strFeedURL, nameValuePairs, httpMethod, parser, isForceUpdate, listener);
    }

    /** JSON feed read by a streaming reader into a Parcelable model of modelClass. */
    public DownloadOrRetrieveTask(Context context, String moduleName, String feedName, String cacheName,
            String strFeedURL, Object modelObj, Class<?> modelClass, BaseJSONReader<?> reader,
            boolean isForceUpdate, OnGsonRetreivedListener listener) {
        super(context, moduleName, feedName, cacheName, strFeedURL, modelObj, modelClass, reader, isForceUpdate, listener);
    }
}
