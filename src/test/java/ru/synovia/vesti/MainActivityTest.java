/*
 * Robolectric tests of MainActivity's bottom navigation, and of the live toolbar action when the
 * user leaves before its answers arrive. StandInServer.channel sets the body of the settings
 * answer; fileChannel resets it with null after each test. In the second case the live address
 * points to a ServerSocket answered by hand, so the reply can be held back until the activity is
 * destroyed. In both cases no activity may be started.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.synovia.vesti.FeedsTest.db;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void fileChannel() {
		StandInServer.channel(null);
	}

	@Test
	public void opensWithTheThreeBottomItems() {
		// Only the menu inflated at setup is read, so no Host.boot is needed.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
		assertEquals(3, menu.size());
		assertEquals(R.id.action_vesti, menu.getItem(0).getItemId());
		assertEquals(R.id.action_video, menu.getItem(1).getItemId());
		assertEquals(R.id.action_menu, menu.getItem(2).getItemId());
	}

	@Test
	public void liveTappedJustBeforeLeavingTheAppStartsNothing() throws Exception {
		Host.boot();
		// the settings answer is an error, and it comes after the user has left
		ActivityController<MainActivity> first = newsTabs();
		// A settings body with a text request_period, which the app answers with an error toast,
		// as the wait below shows.
		StandInServer.channel("{\"request_period\":\"soon\"}");
		// Clears earlier toasts, so the wait below sees only the settings error.
		ShadowToast.reset();
		shadowOf(first.get()).clickMenuItem(R.id.action_live);
		// The activity is destroyed right after the tap, before the settings answer comes back.
		first.pause().stop().destroy();
		Host.until("the settings error", () -> ShadowToast.getLatestToast() != null);
		assertNull(shadowOf(first.get()).getNextStartedActivity());

		// the settings come while the tabs are shown, the live address's answer after the user has left
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://localhost:" + server.getLocalPort() + "/live";
			StandInServer.channel("{\"data_url\":\"" + url + "\"}");
			ActivityController<MainActivity> second = newsTabs();
			// accept blocks, so it runs on its own thread. isDone turns true once the app has
			// connected.
			FutureTask<Socket> asked = new FutureTask<>(server::accept);
			new Thread(asked).start();
			shadowOf(second.get()).clickMenuItem(R.id.action_live);
			Host.until("the live address asked", asked::isDone);
			// The activity is destroyed while the request still waits for its reply.
			second.pause().stop().destroy();
			try (Socket live = asked.get()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(live.getInputStream(), StandardCharsets.UTF_8));
				// Reads request lines up to the blank line that ends the headers, so the reply
				// comes only after the whole request.
				while (!request.readLine().isEmpty()) {
				}
				byte[] body = "{\"data\":{\"playlist\":{\"medialist\":[{\"sources\":{\"m3u8\":{\"auto\":\"https://live.stream.example/live/r24/playlist.m3u8\"}}}]}}}"
						.getBytes(StandardCharsets.UTF_8);
				// Content-Length and Connection: close tell the client where the body ends.
				live.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nLast-Modified: Mon, 20 May 2024 09:00:00 GMT\r\n"
						+ "Connection: close\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				live.getOutputStream().write(body);
				live.getOutputStream().flush();
				// the answer is stored just before it is handed to the screen
				Host.until("the live answer", () -> db(() -> MyApp.getDB().getCacheDao().getCache(url)) != null);
			}
			// Even though the answer is stored, the destroyed activity must not start the player.
			assertNull(shadowOf(second.get()).getNextStartedActivity());
		}
	}

	/**
	 * Builds an activity and waits until the fragment tagged vesti is resumed, so the live tap
	 * happens with the news tabs on screen.
	 */
	private static ActivityController<MainActivity> newsTabs() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.until("the news tabs", () -> {
			Fragment tabs = controller.get().getSupportFragmentManager().findFragmentByTag("vesti");
			return tabs != null && tabs.isResumed();
		});
		return controller;
	}
}
