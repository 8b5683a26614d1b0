// Stand-in for the video trimmer screen: "trims" by copying the whole video.
package com.videotrimmer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes the file path in EXTRA_VIDEO_PATH, copies it to the cache as trimmed_&lt;name&gt; and returns
 * RESULT_OK with that path as the data Uri (no scheme). A missing or unreadable file cancels.
 */
public class VideoTrimmerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        try {
            File source = new File(path);
            File trimmed = new File(getCacheDir(), "trimmed_" + source.getName());
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(trimmed)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.parse(trimmed.getAbsolutePath())));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
