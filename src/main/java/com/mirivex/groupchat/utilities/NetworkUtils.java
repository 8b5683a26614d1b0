/*
 * Sends form-encoded POST requests and returns the reply as text: getEntity builds the body from a
 * map, getNetworkResponse posts it to a URL, and read collects the reply. Failures come back as
 * null rather than as exceptions.
 */
package com.mirivex.groupchat.utilities;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Blocking form POSTs to the group chat server; call off the main thread. */
public class NetworkUtils {

    /** POSTs the form body; the reply body, or null when the request failed. */
    public static String getNetworkResponse(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, including other 2xx codes, counts as failure and returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return read(conn.getInputStream());
        } catch (Exception e) {
            Log.e("NetworkUtils", String.valueOf(e));
            return null;
        }
    }

    /** The map as an x-www-form-urlencoded body (null values as empty). */
    public static String getEntity(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Entries are joined in the map's iteration order; e.g. {name="a b", note=null} gives
            // "name=a+b&note=".
            String value = e.getValue() == null ? "" : e.getValue();
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    public static String read(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes whole; the stream is closed on return or on error.
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
