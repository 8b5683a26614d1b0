// Stand-in for the Mp4Composer video compressor (com.mp4compressor): copies the source (path or Uri string) to the destination on a thread.
package com.mp4compressor.composer;

import android.net.Uri;

import com.mp4compressor.FillMode;
import com.mp4compressor.VideoFormatMimeType;
import com.mp4compressor.filter.GlFilter;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Mp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String srcPath, destPath;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    /**
     * Size, fill mode, codec and filter are ignored here; the library re-encodes the video, but
     * start copies the source bytes unchanged.
     */
    public Mp4Composer size(int width, int height) {
        return this;
    }

    public Mp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public Mp4Composer videoFormatMimeType(VideoFormatMimeType type) {
        return this;
    }

    public Mp4Composer filter(GlFilter filter) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(() -> {
            Uri uri = Uri.parse(srcPath);
            try (InputStream in = uri.getScheme() == null ? Files.newInputStream(Paths.get(srcPath))
                    : ApplicationController.getContext().getContentResolver().openInputStream(uri)) {
                Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
                // Progress is reported once, at 1.0.
                listener.onProgress(1.0);
                listener.onCompleted();
            } catch (Exception e) {
                listener.onFailed(e);
            }
        }).start();
        return this;
    }
}
