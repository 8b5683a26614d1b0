package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;

/** Files shared with other apps and picked documents. */
public class FileUtils {

    /** A content Uri other apps may write or read, through the app's FileProvider. */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The document's display name, or the Uri's last segment. */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception e) {
            // no provider row: fall back to the path
        }
        return uri.getLastPathSegment();
    }

    /** The part after the last dot, lower case; "" when none. */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** Bytes in MB. */
    public static double getFileSize(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

    /** Whether the name or URL ends in an image extension. */
    public static boolean isFileImage(String name) {
        return name != null && java.util.Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(getFileExtension(name));
    }
}
