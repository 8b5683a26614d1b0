/*
 * An AsyncTask that saves url under the app's external Downloads folder. The file is named from
 * the URL's last path segment, or "download" when there is none. checkFile opens an earlier copy
 * without any network use. Otherwise execute runs doInBackground, which returns the HTTP status,
 * or -1 on any exception. onPostExecute opens the file only on 200, and shows a toast for every
 * other result.
 */
package com.talredex.Mirivex.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a linked file into the app's download folder, named by the URL's last path part,
 * and opens it with a viewer. The result is the HTTP status, or -1 when the download failed.
 */
public class FileDownloader extends AsyncTask<Context, Void, Integer> {
    private final Context context;
    private final String url;
    private final File file;

    public FileDownloader(Context context, String url) {
        this.context = context;
        this.url = url;
        String name = Uri.parse(url).getLastPathSegment();
        file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name == null ? "download" : name);
    }

    /** Opens the file and returns true when it was downloaded before. */
    public boolean checkFile(Context ctx) {
        // A file already at the path is taken as downloaded and is opened as it is.
        if (!file.isFile()) return false;
        open(ctx);
        return true;
    }

    @Override
    protected Integer doInBackground(Context... contexts) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int status = conn.getResponseCode();
            // Only a 200 response writes the file. Other statuses, such as 404, come back
            // unchanged and leave any older copy in place.
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return status;
        } catch (Exception e) {
            // Any failure, from a malformed URL to a broken stream, becomes -1, which
            // onPostExecute treats like any non-200 status.
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == HttpURLConnection.HTTP_OK) {
            open(context);
        } else {
            Toast.makeText(context, "Unable to download the file", Toast.LENGTH_SHORT).show();
        }
    }

    private void open(Context ctx) {
        // The MIME type comes from the URL's extension, not the saved name. For example,
        // ".../a.pdf" gives application/pdf, and an unknown extension gives a null type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "No application can open this file", Toast.LENGTH_SHORT).show();
        }
    }
}
