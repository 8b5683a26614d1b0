package com.mirivex.groupchat.utilities;

import com.talredex.Mirivex.Utils.Utils;

import org.apache.http.NameValuePair;

import java.util.List;

/** Group chat constants and shared state. */
public class Constants {
    /** Id of the signed-in group chat user; empty when signed out. */
    public static String GroupUID = "";

    /** Appends the pairs as "k=v&" to url, as Utils.buildFeedUrl does. */
    public static String buildFeedUrl(String url, List<? extends NameValuePair> pairs) {
        return Utils.buildFeedUrl(url, pairs);
    }
}
