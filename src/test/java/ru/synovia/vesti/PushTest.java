/*
 * Checks push-message behaviour under Robolectric. One part is which messaging topics the app
 * joins for the device's default time zone. The other is that a tapped news message, or a video
 * message opened from the background, leads through MainActivity to the article reader or the
 * video player. The topic tests create the application lazily, so the zone set beforehand is the
 * one the app's startup sees. The tap tests build each activity by hand from the intent the
 * previous one started.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import ru.synovia.vesti.player.VideoPlayerActivity;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Base address that the messages' and launcher's content_id values are built on.
	 */
	private static final String STORAGE = "https://storage.newsapp.example/";
	/**
	 * Read once when the class loads, before any test changes the process-wide default zone.
	 */
	private static final TimeZone MACHINE = TimeZone.getDefault();

	@After
	public void machineZone() {
		// TimeZone.setDefault affects the whole JVM, so the zone is put back after every test or
		// later tests would start in the last zone used.
		TimeZone.setDefault(MACHINE);
	}

	/** The topics of this device once the app has started in a time zone (the application is made lazily, here). */
	private static List<String> topicsAfterStartIn(String zone) {
		// The order matters: with LazyApplication ON the application is only created by the next
		// call, so its startup reads this zone.
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		RuntimeEnvironment.getApplication();
		// Copied into a list so the assertions compare contents and order; the zone topic is
		// expected after the two platform topics.
		return new ArrayList<>(FirebaseMessaging.getInstance().getTopics());
	}

	@Test
	@LazyApplication(LazyLoad.ON)
	public void inMoscowTheDeviceJoinsTheMoscowTopic() {
		assertEquals(List.of("all_platforms", "all_android", "moscow_timezone"), topicsAfterStartIn("Europe/Moscow"));
	}

	@Test
	@LazyApplication(LazyLoad.ON)
	public void atGmtPlus7TheDeviceJoinsTheKrasnoyarskTopic() {
		// a device names Krasnoyarsk time "GMT+07:00" (the JDK's own name for Asia/Krasnoyarsk is "KRAT")
		assertEquals(List.of("all_platforms", "all_android", "krasnoyarsk_timezone"), topicsAfterStartIn("GMT+07:00"));
	}

	@Test
	public void aNewsMessageTappedOpensThatArticleInTheReader() throws Exception {
		Host.boot();
		Application app = RuntimeEnvironment.getApplication();
		MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
		// a second message before a tap: the notification and its tap are the second's
		fcm.onMessageReceived(new RemoteMessage(Map.of("content_type", "news", "content_id", STORAGE + "news/1001.json"), "Вести", "Другое"));
		fcm.onMessageReceived(new RemoteMessage(
				Map.of("content_type", "news", "content_id", STORAGE + "news/1002.json"), "Вести", "Бюджет на три года"));
		// getNotification returns the last notification posted under this id, so it carries the
		// second message's text.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13428);
		assertEquals("Бюджет на три года", shown.extras.getString(Notification.EXTRA_TEXT));
		// Sending the content intent records the activity start on the application's shadow, which
		// is read next.
		shown.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		// MainActivity starts the reader after it opens, so the test waits until it has started an
		// activity.
		Host.until("reader", () -> shadowOf(main).peekNextStartedActivity() != null);
		SlidrActivity reader = Robolectric.buildActivity(SlidrActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ViewPager pages = reader.findViewById(R.id.viewpager);
		// A pushed article is shown alone, as a single page.
		assertEquals(1, pages.getAdapter().getCount());
		// Pages are tagged "view" plus their position, so the only page is view0.
		WebView page = pages.findViewWithTag("view0");
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Правительство утвердило бюджет на три года</h1>"));
	}

	@Test
	public void aVideoMessageOpenedFromTheBackgroundPlaysThatVideo() throws Exception {
		Host.boot();
		// in the background the message's data comes as the launcher's extras
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.putExtra("content_type", "video").putExtra("content_id", STORAGE + "video/2001.json");
		// In the background the splash receives the extras and passes them on to MainActivity,
		// which starts the player.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Host.until("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		Host.until("player", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player gets a numeric video id in url_video, not the content_id address from the
		// launch extras.
		assertEquals(7001, play.getIntExtra("url_video", 0));

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		assertEquals("Репортаж из зала заседаний", ((TextView) player.findViewById(R.id.title_video)).getText().toString());
	}
}
