/*
 * The mute preference is read once when the screen is created and applied to the player once it is
 * prepared. Playback is requested straight away, and the completion listener closes the screen.
 */
package com.elravan.gallerylock.videoplay;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.elravan.gallerylock.R;
import com.elravan.gallerylock.util.ImageUtils;

/**
 * Plays the file named by the "video_path" extra, muted while the "video_mute" preference is on
 * (the default), and closes when playback completes.
 */
public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = findViewById(R.id.videoView);
        // The cast needs the key to hold a Boolean; the value is captured here, so a change to the
        // setting takes effect only the next time the screen opens.
        final boolean mute = (Boolean) ImageUtils.getParam(this, "video_mute", true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Volume is set on the MediaPlayer, which VideoView hands over only once it is
                // prepared.
                if (mute) {
                    mp.setVolume(0f, 0f);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("video_path"));
        // start() may come before preparation finishes; VideoView begins playing once the player
        // is ready.
        videoView.start();
    }
}
