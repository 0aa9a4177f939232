/*
 * Robolectric tests in two groups: the player tests build VASTPlayerActivity with ad URLs as
 * extras and follow which VideoView receives which URI, faking preparation and completion through
 * the shadow player and the views' listeners; the parser tests feed VASTXmlParser literal XML and
 * read its getters. Asynchronous steps are awaited through Host.until with a label.
 */
package com.ixlelia.moscow24.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.ixlelia.vesti.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Host;

/** The VAST player, started directly with the ad addresses of the 4.0 ads config, and its parser. */
@RunWith(RobolectricTestRunner.class)
public class VASTPlayerActivityTest {

	private static final String ADS = "http://vast.ads-server.example/";
	private static final String CONTENT = "http://media.news.example/video/1005.mp4";

	@Before
	public void boot() throws Exception {
		Host.boot();
	}

	/**
	 * setup takes the activity to resumed and visible, so work it starts on creation is already
	 * under way when a test begins.
	 */
	private static VASTPlayerActivity play(String preroll, String postroll) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VASTPlayerActivity.class)
				.putExtra("videoURL", CONTENT).putExtra("vastPreRollURL", preroll).putExtra("vastPostRollURL", postroll);
		return Robolectric.buildActivity(VASTPlayerActivity.class, i).setup().get();
	}

	private static String uri(VideoView v) {
		// Null until the view is given a video URI, which lets tests wait for it.
		return v == null ? null : shadowOf(v).getVideoURIString();
	}

	private static VideoView adView(VASTPlayerActivity a) {
		return a.findViewById(R.id.adVideoView);
	}

	/** The ad's media reaches the view: it is prepared and starts. */
	private static VideoView adPlaying(VASTPlayerActivity a, String media) throws Exception {
		// The first wait is for the activity to give the ad view this media.
		Host.until(media, () -> media.equals(uri(adView(a))));
		// Registers a 5000 ms duration so the shadow player accepts this data source and can be
		// prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(5000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(media);
		mp.prepare();
		// Calls the view's prepared listener as the view would; the next assertion checks that the
		// activity's listener started playback.
		shadowOf(adView(a)).getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.isPlaying());
		return adView(a);
	}

	@Test
	public void playsThePrerollThenTheContentThenTheWrappedPostroll() throws Exception {
		VASTPlayerActivity a = play(ADS + "vast/preroll.xml?pp=pre&ps=app&dl=http://app.example/android/",
				ADS + "vast/postroll.xml?pp=post&ps=app&dl=http://app.example/android/");
		VideoView content = a.findViewById(R.id.videoView);
		// No content URI yet, because the pre-roll comes first.
		assertNull(uri(content));

		// Completion listeners get null here, so they must not use their MediaPlayer argument.
		shadowOf(adPlaying(a, ADS + "media/preroll.mp4")).getOnCompletionListener().onCompletion(null);
		Host.until("the content", () -> uri(content) != null);
		assertEquals(CONTENT, uri(content));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.adFragment).getVisibility());

		shadowOf(content).getOnCompletionListener().onCompletion(null);
		shadowOf(adPlaying(a, ADS + "media/postroll.mp4")).getOnCompletionListener().onCompletion(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void skipShowsOnceTheAdsSkipTimeIsOverAndGoesToTheContent() throws Exception {
		VASTPlayerActivity a = play(ADS + "vast/preroll.xml?pp=pre&dl=x", null);
		adPlaying(a, ADS + "media/preroll.mp4");
		View skip = a.findViewById(R.id.closeButton);
		Host.until("the skip button", () -> skip.getVisibility() == View.VISIBLE);
		skip.performClick();
		// No wait here: clicking skip hands over to the content within the click itself.
		assertEquals(CONTENT, uri(a.findViewById(R.id.videoView)));
	}

	@Test
	public void anAnswerWithoutAnAdGoesStraightToTheContent() {
		VASTPlayerActivity a = play(ADS + "vast/empty.xml", null);
		VideoView content = a.findViewById(R.id.videoView);
		Host.until("the content", () -> uri(content) != null);
		assertEquals(CONTENT, uri(content));
		assertNull(uri(adView(a)));

		// and so does an ad address that gives no answer
		VASTPlayerActivity b = play(ADS + "vast/missing.xml", null);
		Host.until("the content", () -> uri(b.findViewById(R.id.videoView)) != null);
		assertEquals(CONTENT, uri(b.findViewById(R.id.videoView)));
	}

	private static class Ready implements VASTXmlParser.VASTXmlListener {
		/**
		 * One entry per onVASTReady call, so tests can check that it came exactly once.
		 */
		final List<VASTXmlParser> got = new ArrayList<>();

		@Override
		public void onVASTReady(VASTXmlParser vast) {
			got.add(vast);
		}

		@Override
		public void onVASTWrapperFound(String url) {
		}
	}

	private static VASTXmlParser parse(String xml) {
		Ready ready = new Ready();
		new VASTXmlParser(RuntimeEnvironment.getApplication(), ready, xml);
		// Without a followed Wrapper, read calls onVASTReady inside the constructor, so the single
		// call is already recorded here.
		assertEquals(1, ready.got.size());
		return ready.got.get(0);
	}

	private static String inline(String skip, String mediaFiles) {
		// The padded Impression checks trimming, and the acceptInvitation Tracking has no event
		// code, so it must be dropped.
		return "<VAST version=\"2.0\"><Ad><InLine><Impression> http://t/imp </Impression><Creatives><Creative><Linear>"
				+ "<TrackingEvents><Tracking event=\"start\">http://t/start</Tracking><Tracking event=\"midpoint\">http://t/mid</Tracking>"
				+ "<Tracking event=\"acceptInvitation\">http://t/other</Tracking></TrackingEvents>"
				+ "<VideoClicks><ClickThrough>http://t/click</ClickThrough></VideoClicks><MediaFiles>" + mediaFiles
				+ "</MediaFiles></Linear></Creative></Creatives><Extensions><Extension type=\"skipTime2\">" + skip
				+ "</Extension><Extension type=\"VASTLoad\">http://t/load</Extension></Extensions></InLine></Ad></VAST>";
	}

	@Test
	public void parserReadsTheAdsPartsAndItsSkipTime() {
		VASTXmlParser vast = parse(inline("00:01:03.000", "<MediaFile type=\"video/webm\">http://m/a.webm</MediaFile>"
				+ "<MediaFile type=\"video/mp4\">http://m/a.mp4</MediaFile><MediaFile type=\"video/mp4\">http://m/b.mp4</MediaFile>"));
		// webm comes first, but the first video/mp4 replaces it and stops the search, so the
		// second mp4 is never taken.
		assertEquals("http://m/a.mp4", vast.getMediaFileUrl());
		assertEquals(Arrays.asList("http://t/imp"), vast.getImpressionTrackerUrl());
		// start is stored under code 2 and midpoint under 4.
		assertEquals(Arrays.asList("http://t/start"), vast.getTrackingByType(2));
		assertEquals(Arrays.asList("http://t/mid"), vast.getTrackingByType(4));
		assertEquals("http://t/click", vast.getClickThroughUrl());
		assertEquals(Arrays.asList("http://t/load"), vast.getExtVASTLoad());
		// 00:01:03.000 splits into 0, 1 and 3.000, giving 63 seconds.
		assertEquals(63, vast.getExtSkipTime2());
		assertTrue(!vast.hasWrapper());

		assertEquals(-1, parse(inline("-1", "<MediaFile type=\"video/webm\">http://m/a.webm</MediaFile>")).getExtSkipTime2());
		// With no mp4 the only MediaFile, the webm one, is kept.
		assertEquals("http://m/a.webm", parse(inline("soon", "<MediaFile type=\"video/webm\">http://m/a.webm</MediaFile>")).getMediaFileUrl());
		// An unreadable skip time gives 0.
		assertEquals(0, parse(inline("soon", "")).getExtSkipTime2());

		// Unclosed XML fails to parse, yet onVASTReady still comes once, with null media and empty
		// lists.
		VASTXmlParser broken = parse("<VAST><Ad>");
		assertNull(broken.getMediaFileUrl());
		assertTrue(broken.getImpressionTrackerUrl().isEmpty());
	}

	@Test
	public void parserFollowsWrappersAddingTheirTrackersAndStopsAtFiveLevels() {
		Ready ready = new Ready();
		new VASTXmlParser(RuntimeEnvironment.getApplication(), ready, "<VAST><Ad><Wrapper>"
				+ "<VASTAdTagURI>" + ADS + "vast/postroll-inline.xml</VASTAdTagURI><Impression>http://t/wrapper-imp</Impression>"
				+ "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">http://t/wrapper-start</Tracking>"
				+ "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>");
		// The wrapped document is fetched asynchronously, so the result comes only after a wait.
		Host.until("the wrapped ad", () -> !ready.got.isEmpty());
		VASTXmlParser vast = ready.got.get(0);
		assertTrue(vast.hasWrapper());
		assertEquals(ADS + "media/postroll.mp4", vast.getMediaFileUrl());
		// The wrapper's trackers come first because they were read before the wrapped document's.
		assertEquals(Arrays.asList("http://t/wrapper-start", ADS + "track/post?event=start"), vast.getTrackingByType(2));
		assertEquals(Arrays.asList("http://t/wrapper-imp", ADS + "track/post?event=impression"), vast.getImpressionTrackerUrl());

		Ready loop = new Ready();
		new VASTXmlParser(RuntimeEnvironment.getApplication(), loop, "<VAST><Ad><Wrapper><VASTAdTagURI>" + ADS
				+ "vast/loop.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
		Host.until("the end of the loop", () -> !loop.got.isEmpty());
		// The starting wrapper has no Impression, so all five come from fetched documents; after
		// the fifth fetch the depth is 5 and the next Wrapper is not followed.
		assertEquals(5, loop.got.get(0).getImpressionTrackerUrl().size());
		assertNull(loop.got.get(0).getMediaFileUrl());
		// Five levels still end in a single onVASTReady.
		assertEquals(1, loop.got.size());
	}
}
