/*
 * Lists image files from the public DCIM and Pictures folders as checkable rows and returns the
 * checked ones. The `photos` list and the row names are built in the same order, so a checked row
 * position indexes straight into `photos`. Two parallel string lists are returned: absolute paths
 * under "images" and file Uris under "images_path".
 */
package com.mirivex.groupchat.ui.activities.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks several photos from the device's camera and pictures folders. Returns "images" (file
 * paths) and "images_path" (their Uris) in the order shown.
 */
public class MultipleImagePickerActivity extends AppCompatActivity {
    /**
     * Index i here matches row i of the ListView.
     */
    private final List<File> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_image_picker);
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            // `listFiles` returns null when the folder is missing or unreadable; that folder is
            // then skipped. Only files directly inside the folder are looked at, not subfolders.
            File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
            if (files == null) continue;
            for (File f : files) {
                // The name is lowercased before the match, so ".JPG" and ".Png" count as well.
                String name = f.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) photos.add(f);
            }
        }
        List<String> names = new ArrayList<>();
        for (File f : photos) names.add(f.getName());
        ListView list = findViewById(R.id.lv_images);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        findViewById(R.id.tv_done).setOnClickListener(v -> {
            ArrayList<String> images = new ArrayList<>();
            ArrayList<String> uris = new ArrayList<>();
            // The array holds entries only for positions whose checked state was recorded, and
            // `get` returns false for any other position.
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < photos.size(); i++) {
                if (checked.get(i)) {
                    images.add(photos.get(i).getAbsolutePath());
                    uris.add(Uri.fromFile(photos.get(i)).toString());
                }
            }
            // Both lists are always present in the result, empty when nothing is checked.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("images", images).putStringArrayListExtra("images_path", uris));
            finish();
        });
    }
}
