package com.talredex.Mirivex.Common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.Utils.Utils;

/**
 * A web view's downloads: the file is fetched and opened in a viewer app (Utils.downloadPdf). Where
 * storage needs the permission it is asked first, and start() resumes after the answer.
 */
public class PdfFileDownloader implements DownloadListener {
    private final Context context;
    private String pendingUrl;

    public PdfFileDownloader(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        pendingUrl = url;
        if (Build.VERSION.SDK_INT < 29 && context instanceof Activity && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            start();
        }
    }

    /** Fetches and opens the pending download, if any. */
    public void start() {
        if (pendingUrl != null) {
            Utils.downloadPdf(context, pendingUrl);
            pendingUrl = null;
        }
    }
}
