/*
 * Plays the stream whose address arrives as the intent's data in a VideoView with a standard media
 * controller, and keeps the screen on while the player is open. Before playback starts, an m3u8
 * address on API levels 9 and 10 has its scheme rewritten. Each touch on the video switches
 * between fullscreen with a hidden action bar and a normal window with the bar shown, tracked in
 * titles_hidden. The Up arrow closes the player.
 */
package com.ixlelia.vesti.activity;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.google.analytics.tracking.android.EasyTracker;

public class VideoActivity extends AppCompatActivity {
    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.mediaplayer);

        // Информер не нужен тут
        MainActivity.NeedAdvert = false;

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        // Для статистики
        EasyTracker.getTracker().sendView("VideoActivity");

        mVideoView = (VideoView) findViewById(R.id.surface);

        // The caller must set the data; MainActivity's live item always does.
        Uri uri = getIntent().getData();

        // HLS-потоки на API 9-10 открываются через схему httplive://
        if(uri.getLastPathSegment().endsWith("m3u8") && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            uri = Uri.parse(uri.toString().replace("http://", "httplive://"));

        mVideoView.setVideoURI(uri);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        // Playback starts straight away, with no wait for user input.
        mVideoView.start();

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleTitles();
                // Returning false leaves the touch unconsumed, so the VideoView still receives it
                // after the toggle.
                return false;
            }
        });
    }

    /**
     * Starts false, matching the window as created, with the action bar shown.
     */
    boolean titles_hidden = false;

    public void toggleTitles() {
        // Each call flips the state, so two touches give back the original window and action bar.
        if ( titles_hidden ) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();

            titles_hidden = false;
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getSupportActionBar().hide();
            titles_hidden = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;

        switch (item.getItemId()) {
            // The Up arrow closes the player; every other item goes to the default handling.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
