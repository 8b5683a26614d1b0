package com.talredex.Mirivex.FeedDownloader;

/** A request parameter; the app's own name for Apache's NameValuePair. */
public interface NameValuePair extends org.apache.http.NameValuePair {
}
