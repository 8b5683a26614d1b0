package com.talredex.Mirivex.Utils;

import android.content.Context;
import android.net.Uri;

import com.mirivex.groupchat.utilities.RealPathUtil;

/** The file path behind a picked media Uri of one kind. */
public class UriPathUtils {
    public enum FileType { VIDEO }

    /** Every kind is looked up the same way. */
    public UriPathUtils(FileType type) {
    }

    /** The file's path, or null when the Uri names no readable file. */
    public String getPathFromUri(Context context, Uri uri) {
        return RealPathUtil.getRealPathFromUri(context, uri);
    }
}
