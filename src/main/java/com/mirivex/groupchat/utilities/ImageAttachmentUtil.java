package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.net.Uri;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Attachments handed to other apps. */
public class ImageAttachmentUtil {

    /** Downloads url into the cache (again when refresh, else only once) and returns a Uri other apps may read; blocking. */
    public static Uri getUri(String url, boolean refresh) throws IOException {
        Context context = ApplicationController.getContext();
        File dir = new File(context.getExternalCacheDir(), "share");
        dir.mkdirs();
        File file = new File(dir, Uri.parse(url).getLastPathSegment());
        if (refresh || !file.exists()) {
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return FileUtils.getFileUri(context, file);
    }
}
