/*
 * Dumps this process's log by running logcat, reads all of its output into memory on the calling
 * thread, and sends it as the body of an e-mail chooser. If the logcat process cannot be started
 * or read, the body becomes the error message instead.
 */
package com.talredex.Mirivex.Utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.talredex.Mirivex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the app's recent log by e-mail, for support.
 */
public class Logging {
    private final Activity activity;

    public Logging(Activity activity) {
        this.activity = activity;
    }

    /** Reads the recent log of this process and opens an e-mail chooser with it as the body. */
    public void collectAndSendLog() {
        String log;
        try {
            // -d dumps the buffer and exits, so the read loop ends. --pid keeps only this
            // process's lines. The merged error stream means logcat's own errors also end up in
            // the body.
            Process process = new ProcessBuilder("logcat", "-d", "-v", "time",
                    "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            // Decoded with the platform's default charset.
            log = out.toString();
        } catch (IOException e) {
            Log.e("Logging", "logcat", e);
            log = "Log unavailable: " + e.getMessage();
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log");
        send.putExtra(Intent.EXTRA_TEXT, log);
        // The chooser lets the user pick the mail app each time.
        activity.startActivity(Intent.createChooser(send, "Send log"));
    }
}
