/*
 * Downloads a VAST document, passes it to VASTXmlParser and plays the parsed media file in
 * adVideoView, sending GET requests to the tracking URLs the parser returns. setVastURL must come
 * before downloadAd. The parser reports back through onVASTReady, which stores the parser used by
 * doTrackingEvent, schedules the close button, fires impressions and wires the prepare and
 * completion listeners. Once playback starts, a chain of one-shot timers calls updateVideoProgress
 * about once a second to refresh the countdown and fire quartile events. Mute state is shared by
 * the sound button, a settings content observer and the music stream volume; ends, skips and
 * download failures go to listener.
 */
package com.ixlelia.moscow24.vast;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixlelia.moscow24.base.HttpGetServiceAsync;
import com.ixlelia.moscow24.base.HttpServiceListener;
import com.ixlelia.moscow24.vast.utils.SdkLog;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VASTPlayerFragment extends Fragment implements VASTXmlParser.VASTXmlListener {
	private static final String TAG = "VAST: " + VASTPlayerFragment.class.getSimpleName();

	/**
	 * Assigned directly by the hosting activity; the button and completion paths check it for
	 * null, but onVASTReady calls it without a check when no media file is given.
	 */
	public VASTPlayerListener listener;

	/**
	 * True from the moment the ad starts playing until it is stopped or completes; the progress
	 * timer chain only reschedules while it is true.
	 */
	private boolean running = false;
	private boolean muted = false;

	/**
	 * Volume restored on unmute. The initial 3 is used when the view starts at volume 0 (muted
	 * without saving a level), so a first press then sets the volume to 3.
	 */
	private int lastVolume = 3;

	public VideoView adVideoView;
	private ImageButton closeButton, soundControlButton;
	private double percentPlayed;
	private TextView adTextView;
	/**
	 * One flag per quartile so each of the 25, 50 and 75 percent events fires at most once.
	 */
	private boolean q1 = false, q2 = false, q3 = false;

	private String vastURL;
	private VASTXmlParser vastXmlParser;
	/**
	 * Music stream volume captured when the view is created; returnBaseContentVolume writes it
	 * back when the ad ends or is skipped.
	 */
	private int baseContentVolume;
	private SettingsContentObserver settingsContentObserver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vast_fragment_player, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG, "onViewCreated()");

		// The observer listens on all of Settings.System with descendants, so any system setting
		// change, not only volume, triggers changeVolumeAction.
		settingsContentObserver = new SettingsContentObserver(new Handler());
		getActivity().getApplicationContext().getContentResolver()
				.registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);

		adVideoView = (VideoView) view.findViewById(R.id.adVideoView);
		adVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (vastXmlParser != null && vastXmlParser.getClickThroughUrl() != null) {
						SdkLog.d(TAG, "open:" + vastXmlParser.getClickThroughUrl());

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(vastXmlParser.getClickThroughUrl()));
						startActivity(i);
					} else {
						SdkLog.w(TAG, "Video is not clickable.");
					}
				}
				// The touch is always consumed, even when there is no click-through URL.
				return true;
			}
		});

		adTextView = (TextView) view.findViewById(R.id.adTextView);
		adTextView.setText("");

		closeButton = (ImageButton) view.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "closeButton -> onClick()");

				if (listener != null) {
					listener.vastPlayerAdSkip();
				}

			}
		});

		soundControlButton = (ImageButton) view.findViewById(R.id.soundControlButton);

		soundControlButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "soundControlButton -> onClick()");

				// Muting saves the current level first so unmuting can put it back; muting fires
				// event 7 and unmuting fires event 8.
				if (!muted) {
					lastVolume = getVolume();
					muted = true;
					setVolume(0);
					doTrackingEvent(7);
				} else {
					muted = false;
					setVolume(lastVolume);
					doTrackingEvent(8);
				}

				// muted is already updated, so this only refreshes the icon; the events are fired
				// above.
				changeVolumeAction();
			}
		});

		// When the view opens at volume 0 it starts muted. The event 7 fired here goes nowhere,
		// since doTrackingEvent needs the parser, which is not set until onVASTReady.
		baseContentVolume = getVolume();
		if (baseContentVolume == 0) {
			muted = true;
			doTrackingEvent(7);
			soundControlButton.setImageResource(R.drawable.vast_sound_button_on);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Undoes the registration made in onViewCreated.
		removeContentObserver();
		super.onDestroy();
	}

	public void setVastURL(String vastURL) {
		this.vastURL = vastURL;
	}

	public void downloadAd() {
		Log.d(TAG, "downloadAd()");

		new HttpGetServiceAsync(new HttpServiceListener() {

			@Override
			public void httpServicePreExecute() {
				Log.d(TAG, "HttpServiceListener -> httpServicePreExecute()");
			}

			@Override
			public void httpServiceOnResponseSuccess(String responseData) {
				Log.d(TAG, "HttpServiceListener -> httpServiceOnResponseSuccess()");
				// The parser object is not kept here; it reports back through the VASTXmlListener
				// methods below with this fragment as the listener.
				new VASTXmlParser(VestiApplication.getAppContext(), self(), responseData);
			}

			@Override
			public void httpServiceOnResponseFailure() {
				Log.d(TAG, "HttpServiceListener -> httpServiceOnResponseFailure()");
				// Without a response the ad counts as ended, so the activity moves on.
				if (listener != null) {
					listener.vastPlayerAdEnded();
				}
			}
		}).execute(vastURL);
	}

	/**
	 * Stops video if it in the play mode.
	 */
	public void stopVideoIfNeeded() {
		// Clearing running first stops the progress timer chain from scheduling another tick.
		running = false;
		if (adVideoView != null && adVideoView.isPlaying()) {
			adVideoView.stopPlayback();
		}
	}

	/**
	 * Removes content observer from the volume control changes.
	 */
	public void removeContentObserver() {
		getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
	}

	/**
	 * Sets content volume level to a previous one.
	 */
	public void returnBaseContentVolume() {
		setVolume(baseContentVolume);
	}

	/**
	 * Internal listener to volume changes events.
	 */
	public class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver(Handler handler) {
			super(handler);
		}

		/**
		 * Defers to the base behaviour unchanged.
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			changeVolumeAction();
		}
	}

	/**
	 * Changes state of muted variable and mute button if device volume has been
	 * changed.
	 */
	private void changeVolumeAction() {
		Log.d(TAG, "changeVolumeAction()");
		int volumeLevel = getVolume();

		if (muted && volumeLevel > 0) {
			muted = false;
			doTrackingEvent(8);
			soundControlButton.setImageResource(R.drawable.vast_sound_button_off);
		} else if (!muted && volumeLevel == 0) {
			muted = true;
			doTrackingEvent(7);
			soundControlButton.setImageResource(R.drawable.vast_sound_button_on);
		} else if (volumeLevel == 0) {
			soundControlButton.setImageResource(R.drawable.vast_sound_button_on);
		} else {
			soundControlButton.setImageResource(R.drawable.vast_sound_button_off);
		}
	}

	/**
	 * Returns content volume level.
	 */
	private int getVolume() {
		AudioManager audioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Sets content volume level.
	 */
	private void setVolume(int volume) {
		AudioManager audioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		// FLAG_PLAY_SOUND makes the system play its feedback sound when the volume is changed.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
	}

	/**
	 * Lets the anonymous HTTP listener pass this fragment, since this inside that class refers to
	 * the listener.
	 */
	private VASTPlayerFragment self() {
		return this;
	}

	/**
	 * Fire tracking event.
	 */
	private void doTrackingEvent(int trackingEvent) {
		Log.d(TAG, "doTrackingEvent() " + trackingEvent);

		if (vastXmlParser == null) {
			Log.d(TAG, "vastXmlParser is NULL :(");
		} else {
			List<String> trackingUrls = vastXmlParser.getTrackingByType(trackingEvent);
			if (trackingUrls != null && trackingUrls.size() > 0) {
				SdkLog.i(TAG, "Triggering " + trackingUrls.size() + " event tracking requests. Event ID: " + trackingEvent);
				for (int i = 0; i < trackingUrls.size(); i++) {
					doSomeGetRequest(trackingUrls.get(i));
				}
			}
		}
	}

	/**
	 * Performs web request to the given URL.
	 */
	private void doSomeGetRequest(String url) {
		try {
			SdkLog.i(TAG, "doSomeGetRequest: url = " + url);
			new HttpGetServiceAsync(new HttpServiceListener() {

				@Override
				public void httpServicePreExecute() {
				}

				@Override
				public void httpServiceOnResponseSuccess(String responseData) {
					Log.d(TAG, "HttpServiceListener -> httpServiceOnResponseSuccess()");
				}

				@Override
				public void httpServiceOnResponseFailure() {
				}
			}).execute(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Part of the methods that were used to performs tracking events to the
	 * given URL's.
	 */
	private void trackProcessEvent() {
		if ((percentPlayed >= 25) && !q1) {
			q1 = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					doTrackingEvent(3);
				}
			});
		}

		if ((percentPlayed >= 50) && !q2) {
			q2 = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					doTrackingEvent(4);
				}
			});
		}

		if ((percentPlayed >= 75) && !q3) {
			q3 = true;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					doTrackingEvent(5);
				}
			});
		}
	}

	/**
	 * Creates new timer for the tracking video process (percent).
	 */
	private void createNewTrack(final long t) {
		Timer timer = new Timer("createNewTrack");
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				try {
					// If the fragment is detached, getActivity returns null and synchronizing on
					// it throws the NullPointerException caught below, ending the chain.
					synchronized (getActivity()) {

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								updateVideoProgress();
							}
						});
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		timer.schedule(timerTask, t);
	}

	/**
	 * Update tracking video process state. Also update some UI elements.
	 */
	private void updateVideoProgress() {
		// The position is multiplied by 100 as an int before the double division. For example,
		// 15000 ms of 60000 ms gives 25.0.
		percentPlayed = ((adVideoView.getCurrentPosition() * 100) / (double) adVideoView.getDuration());
		trackProcessEvent();

		// Remaining whole seconds, rounded down: 60000 - 15500 = 44500 ms gives 44.
		int time = (adVideoView.getDuration() - adVideoView.getCurrentPosition()) / 1000;
		adTextView.setText("  Осталось " + time + " сек.  ");

		// The chain ends on the last second, after a stop, or when playback pauses.
		if (time > 0 && running && adVideoView != null && adVideoView.isPlaying()) {
			createNewTrack(1000);
		}
	}

	@Override
	public void onVASTReady(final VASTXmlParser vast) {
		Log.d(TAG, "onVASTReady()");

		vastXmlParser = vast;
		// For a wrapper response, the close button timer, impressions and event 12 are skipped,
		// but the media file is still played if the parser returned one.
		if (!vast.hasWrapper()) {
			SdkLog.i(TAG, "Direct VAST xml response.");

			// Set close button (not sound to close button) delay
			if (vast.getExtSkipTime2() > 0) {
				Timer timer = new Timer("ExtSkipTime2");
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						try {
							synchronized (getActivity()) {

								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										closeButton.setVisibility(View.VISIBLE);
									}
								});
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				};
				// The skip time is in seconds; 5 schedules the close button after 5000 ms.
				timer.schedule(timerTask, vast.getExtSkipTime2() * 1000);
			}

			List<String> impressions = vast.getImpressionTrackerUrl();
			if (impressions != null && impressions.size() > 0) {
				for (int i = 0; i < impressions.size(); i++) {
					String oneImpression = impressions.get(i).trim();
					// Blank or whitespace-only impression URLs are skipped.
					if (!oneImpression.isEmpty()) {
						doSomeGetRequest(impressions.get(i));
					} else {
						Log.d(TAG, "onVASTReady: empty impression!!!");
					}
				}
			}
			doTrackingEvent(12);
		} else {
			SdkLog.d(TAG, "VAST has wrapper.");
		}

		String mediaFileUrl = vast.getMediaFileUrl();
		// With no media file, the ad counts as ended at once, so the activity moves to the main
		// video or closes.
		if (mediaFileUrl == null || mediaFileUrl.equals("")) {
			listener.vastPlayerAdEnded();
		} else {
			adVideoView.setVideoURI(Uri.parse(vast.getMediaFileUrl()));
			adVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					List<String> extVASTLoad = vast.getExtVASTLoad();
					if (!extVASTLoad.isEmpty()) {
						for (int i = 0; i < extVASTLoad.size(); i++) {
							doSomeGetRequest(extVASTLoad.get(i));
						}
					}
					soundControlButton.setVisibility(View.VISIBLE);

					// A negative skip time shows the close button as soon as the ad is prepared.
					// Zero matches neither this check nor the timer above, so its visibility is
					// left as the layout sets it.
					if (vast.getExtSkipTime2() < 0) {
						closeButton.setVisibility(View.VISIBLE);
					}

					// Must be true before the first tick, or updateVideoProgress would not
					// reschedule itself.
					running = true;
					mp.start();
					doTrackingEvent(2);
					doTrackingEvent(11);
					// The first progress tick runs 10 ms after start; the following ones are one
					// second apart.
					createNewTrack(10);
				}
			});

			adVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					doTrackingEvent(6);
					running = false;
					if (listener != null) {
						listener.vastPlayerAdEnded();
					}
				}
			});

			// Starting at volume 0 marks the ad as muted and fires event 7, now that the parser is
			// set.
			int volumeLevel = getVolume();
			SdkLog.i(TAG, "Current volume " + volumeLevel);

			if (volumeLevel == 0) {
				muted = true;
				doTrackingEvent(7);
			}
		}
	}

	@Override
	public void onVASTWrapperFound(String url) {
		Log.d(TAG, "onVASTWrapperFound()");

	}
}
