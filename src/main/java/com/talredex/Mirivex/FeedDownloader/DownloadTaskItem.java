/*
 * Bundles the settings for one request: context, module and feed names, URL, a SAX parser or a
 * cache name, a force-update flag, and optional parameters with an HTTP method. All four
 * constructors end in the first, which sets context, names, URL, parser and the force flag. XML
 * items carry a parser; JSON items carry a null parser and a cache name. Only the URL and the
 * force flag can change after construction.
 */
package com.talredex.Mirivex.FeedDownloader;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * One request of a DownloadOrRetreiveTask: where to fetch, how, and where the result is cached.
 */
public class DownloadTaskItem {
    private final Context context;
    private final String moduleName;
    private final String feedName;
    private String strFeedURL;
    private DefaultHandler parser;
    private String cacheName;
    private boolean forceUpdate;
    private ArrayList<NameValuePair> nameValuePairs;
    /**
     * Stays GET unless one of the constructors with parameters passes another method.
     */
    private String httpMethod = "GET";
    private String postData;
    private int itemId;

    /** XML item. */
    public DownloadTaskItem(Context context, String moduleName, String feedName, String strFeedURL,
            DefaultHandler parser, boolean forceUpdate) {
        this.context = context;
        this.moduleName = moduleName;
        this.feedName = feedName;
        this.strFeedURL = strFeedURL;
        this.parser = parser;
        this.forceUpdate = forceUpdate;
    }

    /** XML item sent with parameters by the given HTTP method. */
    public DownloadTaskItem(Context context, String moduleName, String feedName, String strFeedURL,
            DefaultHandler parser, boolean forceUpdate, ArrayList<NameValuePair> nameValuePairs, String httpMethod) {
        // Reuses the XML constructor, then adds the parameters and method.
        this(context, moduleName, feedName, strFeedURL, parser, forceUpdate);
        // Stored as given, not copied, so later changes to the caller's list reach this item.
        this.nameValuePairs = nameValuePairs;
        this.httpMethod = httpMethod;
    }

    /** JSON item cached under cacheName. Note: url comes before cacheName here. */
    public DownloadTaskItem(Context context, String moduleName, String feedName, String strFeedURL,
            String cacheName, boolean forceUpdate) {
        // The cast selects the XML constructor. Without it, null would fit both the DefaultHandler
        // and the String constructor at this position, and the call would not compile.
        this(context, moduleName, feedName, strFeedURL, (DefaultHandler) null, forceUpdate);
        this.cacheName = cacheName;
    }

    /** JSON item sent with parameters. Note: cacheName comes before url here. */
    public DownloadTaskItem(Context context, String moduleName, String feedName, String cacheName,
            String strFeedURL, boolean forceUpdate, ArrayList<NameValuePair> nameValuePairs, String httpMethod) {
        // Puts strFeedURL before cacheName to match the JSON constructor, reordering this
        // constructor's own arguments. A caller who swaps the two strings would have the cache
        // name requested as the URL.
        this(context, moduleName, feedName, strFeedURL, cacheName, forceUpdate);
        this.nameValuePairs = nameValuePairs;
        this.httpMethod = httpMethod;
    }

    public Context getContext() {
        return context;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getFeedName() {
        return feedName;
    }

    public String getStrFeedURL() {
        return strFeedURL;
    }

    /**
     * Lets the URL change after construction, for example to add parameters before the request is
     * sent.
     */
    public void setStrFeedURL(String strFeedURL) {
        this.strFeedURL = strFeedURL;
    }

    /**
     * Null for JSON items.
     */
    public DefaultHandler getParser() {
        return parser;
    }

    /**
     * Null for XML items.
     */
    public String getCacheName() {
        return cacheName;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Null for items built without a parameter list.
     */
    public ArrayList<NameValuePair> getNameValuePairs() {
        return nameValuePairs;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    public int getItemId() {
        return itemId;
    }
}
