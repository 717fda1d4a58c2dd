package com.bratero.crunch.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bratero.crunch.R;

/**
 * Plays the video of the intent's Uri full screen, with the player controls; finishes when the
 * video ends. The app counts its start as going to the background.
 */
public class MovieActivity extends Activity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crunch_movie_activity);
        mVideoView = (VideoView) findViewById(R.id.crunch_movie_view);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setVideoURI(getIntent().getData());
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }
}
