// Stand-in for the android-crop image cropping library (com.android.image.crop).
package com.android.image.crop;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/** The cropped image's Uri travels in the result's "output" extra. */
public class Crop {
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
