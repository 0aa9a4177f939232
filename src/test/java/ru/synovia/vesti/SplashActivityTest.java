/*
 * Checks the launch path: SplashActivity starts MainActivity, whose tab bar fills with the news
 * categories. When the channel settings carry a request_period that is not a number, the splash
 * starts itself again and goes on once the settings are usable.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void boot() throws Exception {
		Host.boot();
	}

	@After
	public void fileChannel() {
		// Clears any channel body a test set, so a later test does not inherit it.
		StandInServer.channel(null);
	}

	@Test
	public void launcherLeadsToTheNewsTabs() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.until("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		// Tabs are added after the activity starts, so the test waits for more than two before
		// reading their titles.
		Host.until("tabs", () -> tabs.getTabCount() > 2);
		assertEquals("Главные", tabs.getTabAt(1).getText().toString());
		assertEquals("Политика", tabs.getTabAt(2).getText().toString());
		assertEquals(6, tabs.getTabCount());
	}

	@Test
	public void aSettingsErrorRestartsTheSplashWhichThenGoesOn() {
		// A request_period given as the text "soon" makes the splash start itself again instead of
		// MainActivity.
		StandInServer.channel("{\"request_period\":\"soon\"}");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.until("the restart", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent again = shadowOf(splash).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());

		// Cleared before the retry, so the restarted splash gets settings it can use.
		StandInServer.channel(null);
		SplashActivity retry = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
		Host.until("MainActivity", () -> shadowOf(retry).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(retry).getNextStartedActivity().getComponent().getClassName());
	}
}
