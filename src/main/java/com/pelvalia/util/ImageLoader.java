/*
 * Shows URL images in ImageViews through one shared in-memory cache. getInstance gives the
 * process-wide loader and getImageCache gives its cache. displayImage either sets a cached bitmap
 * at once, or downloads and decodes it on a new thread and then caches and shows it on the view's
 * UI thread.
 */
package com.pelvalia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Loads images from URLs once and keeps them in memory. */
public class ImageLoader {

    private static ImageLoader instance;

    private final ImageCache imageCache = new ImageCache();

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public static class ImageCache {
        private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();

        /** Shows the image of url in view, downloading it first if it is not cached. */
        public void displayImage(final String url, final ImageView view) {
            Bitmap cached = images.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            new Thread(new Runnable() {
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap == null) return;
                        // Caching and showing both run on the view's thread. A bitmap that failed
                        // to decode returned above, so it is never cached and is fetched again on
                        // the next call for that url.
                        view.post(new Runnable() {
                            public void run() {
                                images.put(url, bitmap);
                                view.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("ImageLoader", "displayImage " + url, e);
                    }
                }
            }).start();
        }
    }
}
