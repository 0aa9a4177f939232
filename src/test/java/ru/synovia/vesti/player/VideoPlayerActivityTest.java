/*
 * Drives VideoPlayerActivity and BackgroundAudioService under Robolectric. It covers an on-demand
 * video opened from the feed, controls used before the stream is known, a server error, live
 * streams from the menu or a push with their periodic address refresh, the quality sheet and its
 * saved choice, and radio playback in the background. Most tests build the player through play,
 * which sets the activity up and waits until its track selector has mapped track info. Time passes
 * by idling the main looper, in 20 ms steps where animations or progress loops must run. The
 * channel body is cleared after each test.
 */
package ru.synovia.vesti.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ru.synovia.vesti.MainActivity;
import ru.synovia.vesti.R;
import ru.synovia.vesti.core.Utils;
import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * The data_url the live intent carries as "url"; the radio's reopen intent must carry it too.
	 */
	private static final String DATA_URL = "https://player.media-host.example/iframe/datalive/id/21/sid/live";

	@Before
	public void boot() throws Exception {
		Host.boot();
	}

	@After
	public void fileChannel() {
		StandInServer.channel(null);
	}

	@Test
	public void videoItemPlaysItsStreamWithTheControls() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_video);
		// shown only returns views with a visible rectangle, which is why MainActivity is made
		// visible above.
		Host.until("a video row", () -> !shown(main.getWindow().getDecorView(), R.id.imageView).isEmpty());
		shown(main.getWindow().getDecorView(), R.id.imageView).get(0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The numeric id the row passes on; the expected stream address is built from it.
		int vid = open.getIntExtra("url_video", 0);
		VideoPlayerActivity a = play(Robolectric.buildActivity(VideoPlayerActivity.class, open));
		assertEquals("https://stream.example/vod/" + vid + "/playlist.m3u8", a.getUrlVideo());
		assertEquals(open.getStringExtra("title"), text(a, R.id.title_video));

		// Three seconds of playback make the seek bar's progress positive.
		idle(Duration.ofSeconds(3));
		SeekBar seekBar = a.findViewById(R.id.seekBar);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(LBUtils.parseDuration(seekBar.getMax()), text(a, R.id.time));
		assertEquals(LBUtils.parseProgress(seekBar.getProgress(), seekBar.getMax()), text(a, R.id.current_time));
		seekBar.setProgress(60);
		// setProgress from code does not call the stop-tracking callback, so the test calls it to
		// trigger the seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// Progress 60 leads to position 60000 ms, so the bar counts seconds.
		assertEquals(60000, a.player.getCurrentPosition());

		a.findViewById(R.id.btn_play_pause).performClick();
		assertFalse(a.player.getPlayWhenReady());
		a.findViewById(R.id.btn_play_pause).performClick();
		assertTrue(a.player.getPlayWhenReady());

		SimpleExoPlayerView view = a.findViewById(R.id.player_view);
		// Each click swaps the resize mode between zoom and fit.
		a.findViewById(R.id.toogle_video_ratio).performClick();
		assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
		a.findViewById(R.id.toogle_video_ratio).performClick();
		assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());

		View controller = a.findViewById(R.id.controller);
		// After six seconds without a touch the controls are hidden.
		idle(Duration.ofSeconds(6));
		assertEquals(View.GONE, controller.getVisibility());
		// Each single tap on the layout toggles the controls.
		tap(a.findViewById(R.id.main_layout));
		assertEquals(View.VISIBLE, controller.getVisibility());
		tap(a.findViewById(R.id.main_layout));
		assertEquals(View.GONE, controller.getVisibility());

		a.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is the title, a space, and the url_share extra.
		assertEquals(open.getStringExtra("title") + " " + open.getStringExtra("url_share"), share.getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void controlsBeforeTheVideoLoadsWaitForIt() {
		ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, vod(7003));
		VideoPlayerActivity a = c.create().get();
		// the video's address is still on its way: settings, play/pause, the seek bar and a swipe do nothing
		a.findViewById(R.id.btn_more).performClick();
		a.findViewById(R.id.btn_play_pause).performClick();
		SeekBar seekBar = a.findViewById(R.id.seekBar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		swipe(a.findViewById(R.id.main_layout));
		// The remaining lifecycle steps run only after the taps; playback then starts, showing
		// that the early play/pause tap had no effect.
		c.start().postCreate(null).resume().visible();
		Host.until("the player ready", () -> a.mTrackSelector != null && a.mTrackSelector.getCurrentMappedTrackInfo() != null);
		assertTrue(a.player.getPlayWhenReady());
	}

	@Test
	public void unknownVideoShowsTheServerErrorAndCloses() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("url_video", 9999);
		VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
		// The activity closes by itself after showing the server's message as a toast.
		Host.until("the player to close", a::isFinishing);
		assertEquals("video 9999 not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveFromTheMenuPlaysTheDataUrlStreamAndRefreshesIt() {
		Intent open = live(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(open.getStringExtra("url_video").startsWith("https://live.stream.example/live/r24/playlist.m3u8?e="));
		assertEquals(DATA_URL, open.getStringExtra("url"));
		assertEquals(3600, open.getIntExtra("request_period", 0));
		VideoPlayerActivity live = play(Robolectric.buildActivity(VideoPlayerActivity.class, open));

		// to the radio and back from its notification: the reopened player keeps the refresh's address and period
		ServiceController<BackgroundAudioService> radio = Robolectric.buildService(BackgroundAudioService.class, radio(live)).create().startCommand(0, 1);
		// The intent saved in the notification's content intent is the one a tap on the
		// notification would open.
		Intent reopen = shadowOf(shadowOf(radio.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(DATA_URL, reopen.getStringExtra("url"));
		assertEquals(3600, reopen.getIntExtra("request_period", 0));
		VideoPlayerActivity a = play(Robolectric.buildActivity(VideoPlayerActivity.class, reopen));
		// Destroying the service keeps its player from running during the long idles below.
		radio.destroy();

		SimpleExoPlayer first = a.player;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(44));
		// Compared by identity: after 44 minutes the player object is still the same.
		assertTrue(first == a.player);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// By 46 minutes the refresh has built a new player with a new stream address.
		Host.until("the refreshed stream", () -> a.player != first && a.mTrackSelector.getCurrentMappedTrackInfo() != null);
		assertTrue(a.getUrlVideo().startsWith("https://live.stream.example/live/r24/playlist.m3u8?e="));
		assertFalse(a.isFinishing());
		// the replaced player is released, not left playing beside the new one
		long stopped = first.getCurrentPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// An unchanged position after five more seconds shows the old player no longer advances.
		assertEquals(stopped, first.getCurrentPosition());
	}

	@Test
	public void liveChoiceFollowsTheChannelSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Set after MainActivity is already up, yet the next click follows it, so the live choice
		// reads the settings at each click.
		StandInServer.channel("{\"use_for_live\":\"direct_stream\"}");
		Intent open = live(main);
		assertEquals("https://live.stream.example/live/r24/playlist.m3u8", open.getStringExtra("url_video"));
		assertNull(open.getStringExtra("url"));
		// With an empty data_url the choice falls back to an address other than the direct stream.
		StandInServer.channel("{\"use_for_live\":\"data_url\",\"data_url\":\"\"}");
		assertEquals("http://live.stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21", live(main).getStringExtra("url_video"));

		// a live push opens MainActivity, whose own openLive falls back to its own address when data_url fails
		StandInServer.channel("{\"data_url\":\"https://offline.example/live\"}");
		// An intent with content_type "live" makes MainActivity open the live player itself.
		MainActivity pushed = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("content_type", "live")).setup().get();
		Host.until("the live player", () -> shadowOf(pushed).peekNextStartedActivity() != null);
		open = shadowOf(pushed).getNextStartedActivity();
		assertEquals("http://stream.example/live/smil:r24.smil/playlist.m3u8?auth=vh&cast_id=21", open.getStringExtra("url_video"));
		play(Robolectric.buildActivity(VideoPlayerActivity.class, open));
	}

	@Test
	public void qualitySheetListsTheVariantsAndKeepsTheChoice() {
		ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, vod(7001));
		VideoPlayerActivity a = play(c);
		LinearLayout levels = sheet(a).findViewById(R.id.level_quality);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < levels.getChildCount(); i++) names.add(((TextView) levels.getChildAt(i)).getText().toString());
		// Automatic comes first, then one entry per variant in ascending bitrate.
		assertEquals(List.of("Автоматически", "400 кбит/сек", "800 кбит/сек", "1500 кбит/сек"), names);
		// The drawable at the left of an entry marks the current choice; with nothing chosen yet,
		// Automatic is marked.
		assertTrue(((TextView) levels.getChildAt(0)).getCompoundDrawables()[0] != null);

		// Child 2 is the second variant: the chosen track index is the child index minus one, so 2
		// gives track 1 in group 0.
		levels.getChildAt(2).performClick();
		SharedPreferences prefs = Utils.getSharedPreferences(a);
		assertEquals(0, prefs.getInt("groupIndex", -1));
		assertEquals(1, prefs.getInt("trackIndex", -1));
		assertArrayEquals(new int[] {1}, override(a.mTrackSelector).tracks);

		DefaultTrackSelector before = a.mTrackSelector;
		// Going through stop and restart builds a new track selector, which must apply the saved
		// choice again.
		c.pause().stop().restart().resume();
		Host.until("the player ready again", () -> a.mTrackSelector != before && a.mTrackSelector.getCurrentMappedTrackInfo() != null);
		assertArrayEquals(new int[] {1}, override(a.mTrackSelector).tracks);

		// "Автоматически" clears the choice at once
		((LinearLayout) sheet(a).findViewById(R.id.level_quality)).getChildAt(0).performClick();
		// Automatic writes -1 for the track and leaves no override on the selector.
		assertEquals(-1, prefs.getInt("trackIndex", 0));
		assertNull(override(a.mTrackSelector));
	}

	@Test
	public void radioPlaysTheStreamInTheBackgroundUntilStopped() {
		ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, vod(7002).putExtra("title", "Паводок"));
		VideoPlayerActivity a = play(first);
		String stream = a.getUrlVideo();
		idle(Duration.ofSeconds(5));
		Intent start = radio(a);
		// The player's position is handed to the service in positionPlayer, at least 5000 ms after
		// five seconds of playback.
		long position = start.getLongExtra("positionPlayer", -1);
		assertTrue(position >= 5000);

		ServiceController<BackgroundAudioService> c = Robolectric.buildService(BackgroundAudioService.class, start).create().startCommand(0, 1);
		BackgroundAudioService service = c.get();
		SharedPreferences prefs = Utils.getSharedPreferences(service);
		// The service writes the position it starts from into playerPosition.
		Host.until("the position saved", () -> prefs.getLong("playerPosition", -1) == position);
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The foreground notification must be posted under this id.
		assertEquals(45288, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Паводок", n.extras.getString(Notification.EXTRA_TITLE));

		// the saved position follows the radio, so the player reopens where the radio is
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		ActivityController<VideoPlayerActivity> reopened = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		VideoPlayerActivity back = play(reopened);
		assertEquals(stream, back.getUrlVideo());
		// The player reopened 30 seconds later resumes at least 30 seconds further on.
		assertTrue(back.player.getCurrentPosition() >= position + 30000);

		// The notification's first action, sent as start id 2, stops the radio: the saved position
		// is reset to 0, the service stops itself and its notification is removed.
		c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
		assertEquals(0, prefs.getLong("playerPosition", -1));
		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// leaving the reopened player and coming back keeps its own place, not the radio's cleared one
		reopened.pause().stop().restart().resume();
		assertTrue(back.player.getCurrentPosition() >= position + 30000);
		Host.until("the player ready again", () -> back.mTrackSelector.getCurrentMappedTrackInfo() != null);
		// with both screens gone no progress loop is left running
		first.pause().stop().destroy();
		reopened.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Duration.ZERO as the next scheduled time means no task is left on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// a second start while the radio plays replaces its player, which stops
		ServiceController<BackgroundAudioService> again = Robolectric.buildService(BackgroundAudioService.class, start).create().startCommand(0, 1);
		Host.until("the radio playing", () -> prefs.getLong("playerPosition", -1) == position);
		// The player of this second service instance, which must stop once replaced.
		SimpleExoPlayer replaced = again.get().player;
		// A further start command with the same start intent, as start id 2.
		again.startCommand(0, 2);
		long stopped = replaced.getCurrentPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(stopped, replaced.getCurrentPosition());
		again.destroy();
		// the system's restart of the killed service brings no intent: the service stops
		BackgroundAudioService restarted = Robolectric.buildService(BackgroundAudioService.class).create().get();
		// The system restarts a killed service with a null intent and the retry flag.
		restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	private static Intent vod(int vid) {
		// An on-demand player intent carries only the numeric video id.
		return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("url_video", vid);
	}

	/** Chooses the radio in the player's sheet and returns the intent that starts the service. */
	private static Intent radio(VideoPlayerActivity a) {
		sheet(a).findViewById(R.id.radio).performClick();
		// Choosing the radio finishes the player.
		assertTrue(a.isFinishing());
		Intent start = shadowOf(a).getNextStartedService();
		while (!new ComponentName(a, BackgroundAudioService.class).equals(start.getComponent())) start = shadowOf(a).getNextStartedService();
		return start;
	}

	private static VideoPlayerActivity play(ActivityController<VideoPlayerActivity> c) {
		VideoPlayerActivity a = c.setup().visible().get();
		// The mapped track info stays null until the player has prepared and selected tracks, so
		// waiting for it means the stream is ready.
		Host.until("the player ready", () -> a.mTrackSelector != null && a.mTrackSelector.getCurrentMappedTrackInfo() != null);
		return a;
	}

	/** Clicks the live menu item of the news tabs and returns the player's intent. */
	private static Intent live(MainActivity main) {
		// Invokes the options item handler as a menu tap would.
		shadowOf(main).clickMenuItem(R.id.action_live);
		Host.until("the live player", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	private static View sheet(VideoPlayerActivity a) {
		a.findViewById(R.id.btn_more).performClick();
		// Idling lets the sheet's dialog fragment be committed before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment shown = null;
		// The last matching fragment is taken; if there is none the helper throws an
		// AssertionError.
		for (Object f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingsBottomSheetDialogFragment) shown = (DialogFragment) f;
		}
		if (shown == null) throw new AssertionError("no quality sheet");
		return shown.getDialog().getWindow().getDecorView();
	}

	private static DefaultTrackSelector.SelectionOverride override(DefaultTrackSelector s) {
		// The override for renderer 0 and its track groups, or null when none is set.
		return s.getParameters().getSelectionOverride(0, s.getCurrentMappedTrackInfo().getTrackGroups(0));
	}

	/** A single tap: the touch listener takes taps within 300 ms of wall time as a double tap. */
	private static void tap(View v) throws InterruptedException {
		// Sleeping 400 ms of wall time puts this tap more than 300 ms after any earlier one.
		Thread.sleep(400);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 1000, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 1000, 0));
		idle(Duration.ofSeconds(1));
	}

	/** A horizontal drag across the screen's lower part, past the moves that confirm a drag. */
	private static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 1000, 0));
		// Ten moves, 10 ms apart, each 30 px further left, end 300 px from the start at x = 200.
		for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 500 - i * 30, 1000, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 200, 1000, 0));
	}

	/** Lets the given time pass on the main looper in frame-sized steps, so that view animations run. */
	private static void idle(Duration d) {
		// For three seconds this runs 150 steps of 20 ms.
		for (long t = 0; t < d.toMillis(); t += 20) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static String text(VideoPlayerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<View> shown(View v, int id) {
		List<View> found = new ArrayList<>();
		// getGlobalVisibleRect is false for views hidden or off screen; the search then recurses
		// into each child of a ViewGroup.
		if (v.getId() == id && v.getGlobalVisibleRect(new Rect())) found.add(v);
		if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) found.addAll(shown(g.getChildAt(i), id));
		return found;
	}
}
