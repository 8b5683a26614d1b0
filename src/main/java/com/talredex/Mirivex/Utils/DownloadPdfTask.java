/*
 * An AsyncTask. doInBackground streams link into filePath off the main thread and reports success.
 * onPostExecute, on the main thread, then opens the file through checkPDFApp or shows a toast.
 */
package com.talredex.Mirivex.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Downloads link into filePath, then opens the file in a PDF app. */
public class DownloadPdfTask extends AsyncTask<Context, Void, Boolean> {
    protected final Activity activity;
    private final String link;
    private final String filePath;

    public DownloadPdfTask(Activity activity, String link, String filePath) {
        this.activity = activity;
        this.link = link;
        this.filePath = filePath;
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {
        File file = new File(filePath);
        // The result of mkdirs is not checked; if the folder cannot be made, Files.copy throws and
        // the download counts as failed.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(link).openStream()) {
            // An earlier copy at the same path is overwritten.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            // The partial file is removed, so a failed download leaves nothing that could be
            // opened later.
            file.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            checkPDFApp(new File(filePath));
        } else {
            Toast.makeText(activity, "Unable to download the file", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the file in the app that views PDFs, or says there is none. */
    public void checkPDFApp(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        try {
            // When no installed app handles application/pdf, startActivity throws, and the toast
            // below is shown instead.
            activity.startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No application found to open PDF", Toast.LENGTH_SHORT).show();
        }
    }
}
