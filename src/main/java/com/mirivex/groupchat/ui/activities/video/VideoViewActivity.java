/*
 * Plays the video whose address is in the "videourl" extra, with standard playback controls,
 * starting as soon as the screen is created.
 */
package com.mirivex.groupchat.ui.activities.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.R;

/** Plays the video at the extra "videourl". */
public class VideoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_video_view);
        VideoView video = findViewById(R.id.video_view);
        video.setMediaController(new MediaController(this));
        // The extra must be present, since its value is parsed as a Uri here.
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("videourl")));
        // Playback starts as soon as the video is prepared.
        video.start();
    }
}
