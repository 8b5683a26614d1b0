// Stand-in for the VideoCompress video compressor (com.compressor): copies the source file to the destination on a thread.
package com.compressor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /**
     * sizeMb is ignored in this stub and the destination is a plain copy of the source, never
     * smaller, whereas the library compresses the video.
     */
    public static Thread compressVideoAuto(double sizeMb, String srcPath, String destPath, CompressListener listener) {
        listener.onStart();
        Thread thread = new Thread(() -> {
            try {
                Files.copy(Paths.get(srcPath), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
                listener.onProgress(100f);
                listener.onSuccess();
            } catch (Exception e) {
                listener.onFail();
            }
        });
        thread.start();
        return thread;
    }
}
