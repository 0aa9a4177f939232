/*
 * Plays a main video that may be preceded and followed by VAST ads shown in a VASTPlayerFragment.
 * onCreate reads the main video URL and the pre-roll and post-roll URLs from the intent. A
 * non-empty pre-roll URL shows the ad fragment first; otherwise the main video starts at once. The
 * fragment reports back through vastPlayerAdSkip and vastPlayerAdEnded, and mainVideoWasPlayed
 * decides whether an ended ad leads to the main video or to finishing. When the main video
 * completes, a non-empty post-roll URL brings up a new ad fragment; otherwise the activity
 * finishes.
 */
package com.ixlelia.moscow24.vast;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;

public class VASTPlayerActivity extends FragmentActivity implements VASTPlayerListener {
	private static final String TAG = "VAST: " + VASTPlayerActivity.class.getSimpleName();

	private FrameLayout activityFrame, frameLayout;
	private VideoView videoView;
	private MediaController mediaController;

	private VASTPlayerFragment vastPlayerFragment;

	/**
	 * Set only when the main video completes, so an ad ending afterwards is treated as the
	 * post-roll and closes the activity instead of replaying the video.
	 */
	private boolean mainVideoWasPlayed = false;
	private String videoURL, vastPreRollURL, vastPostRollURL;

	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vast_activity_player);

		activityFrame = (FrameLayout) findViewById(R.id.activityFrame);
		frameLayout = (FrameLayout) findViewById(R.id.adFragment);
		videoView = (VideoView) findViewById(R.id.videoView);

		try {
			Intent i = getIntent();
			videoURL = i.getStringExtra("videoURL");
			vastPreRollURL = i.getStringExtra("vastPreRollURL");
			vastPostRollURL = i.getStringExtra("vastPostRollURL");

			// Both null and the empty string count as no pre-roll.
			if (vastPreRollURL != null && !vastPreRollURL.equals("")) {
				displayFragmentWithURL(vastPreRollURL);
			} else {
				playMainVideo(); // No preroll to display
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches a media controller, loads the main video URL and wires playback so it starts once
	 * prepared and, on completion, moves to the post-roll or finishes.
	 */
	private void playMainVideo() {
		Log.d(TAG, "playMainVideo");

		mediaController = new MediaController(this);
		mediaController.setAnchorView(this.videoView);
		mediaController.setMediaPlayer(this.videoView);
		videoView.setMediaController(mediaController);
		runOnUiThread(new Runnable() {
			public void run() {
				videoView.setVideoURI(Uri.parse(videoURL));
				// Logs an analytics event with the intent's currentPart extra each time the main
				// video is loaded.
				VestiApplication.getInstance().trackEvent("Смена раздела android", getIntent().getStringExtra("currentPart"), "");
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer videoPlayer) {
				videoView.start();
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Must be set before the post-roll is shown so that vastPlayerAdEnded closes the
				// activity rather than starting the main video again.
				mainVideoWasPlayed = true;

				if (vastPostRollURL != null && !vastPostRollURL.equals("")) {
					// Removes the main video view so only the post-roll ad remains in the frame.
					activityFrame.removeView(videoView);
					displayFragmentWithURL(vastPostRollURL); // Show postroll
				} else {
					closeActivity(); // No postroll to display
				}
			}
		});
	}

	/**
	 * A fresh fragment is made for each ad. The listener and URL are set and the download is
	 * started before the transaction commits, and commitAllowingStateLoss lets the replace go
	 * through even after the activity state has been saved.
	 */
	private void displayFragmentWithURL(String vastURL) {
		Log.d(TAG, "displayFragmentWithURL");

		vastPlayerFragment = new VASTPlayerFragment();
		vastPlayerFragment.listener = this;
		vastPlayerFragment.setVastURL(vastURL);
		vastPlayerFragment.downloadAd();
		getSupportFragmentManager().beginTransaction().replace(R.id.adFragment, vastPlayerFragment).commitAllowingStateLoss();
		setAdFragmentVisibility(true);
	}

	/**
	 * Puts either the ad frame or the main video view in front, and shows or hides the fragment's
	 * ad video view to match.
	 */
	private void setAdFragmentVisibility(final boolean visibilityState) {
		Log.d(TAG, "setAdFragmentVisibility");

		/*
		 * Fragment visibility.
		 */
		if (visibilityState) {
			frameLayout.bringToFront();
			if (vastPlayerFragment != null && vastPlayerFragment.adVideoView != null) {
				vastPlayerFragment.adVideoView.setVisibility(View.VISIBLE);
			}
			frameLayout.setVisibility(View.VISIBLE);
		} else {
			videoView.bringToFront();
			if (vastPlayerFragment != null && vastPlayerFragment.adVideoView != null) {
				vastPlayerFragment.adVideoView.setVisibility(View.INVISIBLE);
			}
			frameLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
	}

	/*
	 * VASTPlayerListener interface methods implementation.
	 */

	@Override
	public void vastPlayerAdSkip() {
		Log.d(TAG, "vastPlayerAdSkip");

		// Stops the ad and restores the volume saved when the fragment's view was created, then
		// handles the skip like a normal end.
		vastPlayerFragment.stopVideoIfNeeded();
		vastPlayerFragment.returnBaseContentVolume();

		vastPlayerAdEnded();
	}

	@Override
	public void vastPlayerAdEnded() {
		Log.d(TAG, "vastPlayerAdEnded");
		// Restores the volume on every ad end, because the mute button may have changed the stream
		// volume during the ad.
		vastPlayerFragment.returnBaseContentVolume();

		/*
		 * If main video wasn't played yet - start the playing.
		 */
		if (!mainVideoWasPlayed) {
			setAdFragmentVisibility(false);
			playMainVideo();
		}
		/*
		 * Otherwise, if main video was played already - exit from VAST player
		 * activity.
		 */
		else {
			closeActivity();
		}
	}
}
