package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** File helpers for attachments. */
public class FileUtils {

    /** A content Uri for the file that other apps (such as the camera) may write, from the app's FileProvider. */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
