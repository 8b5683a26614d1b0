package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.talredex.Mirivex.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    /** Loads the image at url into the view, at most w x h, showing placeholder until it arrives. */
    public static void displayImage(ImageView view, String url, int w, int h, int placeholder) {
        Glide.with(view.getContext()).load(url).override(Math.max(w, 1), Math.max(h, 1)).fitCenter()
                .placeholder(placeholder).into(view);
    }

    /** Downloads the image into the shared Pictures folder, in the background. */
    public static void saveImageToStorage(String url) {
        new Thread(() -> {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, new File(dir, Uri.parse(url).getLastPathSegment()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e("ImageUtils", String.valueOf(e));
            }
        }).start();
    }
}
