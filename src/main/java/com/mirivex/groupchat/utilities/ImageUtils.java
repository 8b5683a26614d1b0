package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.R;

/** Icons for attachments. */
public class ImageUtils {

    /** The icon for a file of this extension: PDF, image or any other file. */
    public static Drawable getFileAttachmentDrawable(Context context, String extension) {
        int icon;
        switch (extension) {
            case "pdf":
                icon = R.drawable.ic_file_pdf;
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                icon = R.drawable.ic_file_image;
                break;
            default:
                icon = R.drawable.ic_file_default;
        }
        return ContextCompat.getDrawable(context, icon);
    }
}
