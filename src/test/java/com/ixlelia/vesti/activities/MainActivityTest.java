/*
 * Tests the main, details, settings and player screens of the DataManager-based screens against
 * the feed provided after Host.boot(). All screens share DataManager's singleton, whose data,
 * section and ad settings the tests read and wait on. boot() clears the loaded data and the
 * section so each test starts with no feed. The helpers find the shown page among the title
 * pager's child fragments and build list rows straight from adapters. The tests cover sections
 * chosen from the drawer, details and video intents, recreation, settings, offline start from a
 * saved file, and the large-screen grid and pane.
 */
package com.ixlelia.vesti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixlelia.moscow24.vast.VASTPlayerActivity;
import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.fragments.NewsTitlesFragment;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.MarketItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Host;

/** The 4.0 app's screens, started directly (nothing routes to them), against the stand-in's 4.0 feed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The same singleton the screens use; its fields outlive a test, so boot() resets them.
	 */
	private final DataManager data = DataManager.getInstance();

	@Before
	public void boot() throws Exception {
		Host.boot();
		// Cleared so that waits on data.data != null see this test's load and not an earlier one.
		data.data = null;
		data.currentPartId = 0;
	}

	/** Opens the main screen, which loads the feed as it starts, with no pull. */
	private MainActivity openWithFeed() {
		// The main screen loads the feed itself on start; withFeed waits for that load.
		return withFeed(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private MainActivity withFeed(MainActivity main) {
		// Ready means the data is loaded and the shown page's list has an adapter with at least
		// one row.
		Host.until("the feed", () -> data.data != null && shownList(main) != null
				&& shownList(main).getAdapter() != null && shownList(main).getAdapter().getCount() > 0);
		return main;
	}

	private static NewsTitlesFragment shownPage(MainActivity main) {
		// The page whose menu is visible is taken as the shown one; null is returned while no page
		// is there yet.
		for (Fragment f : main.titlePageFragment.getChildFragmentManager().getFragments())
			if (f.isMenuVisible()) return (NewsTitlesFragment) f;
		return null;
	}

	private static ListView shownList(MainActivity main) {
		NewsTitlesFragment page = shownPage(main);
		// The page keeps its ListView in a field, which may still be null before the view is made.
		return page == null ? null : page.listView;
	}

	private static GridView shownGrid(MainActivity main) {
		NewsTitlesFragment page = shownPage(main);
		// Null while no page or its view exists, so waits can poll safely.
		return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.titlesGridView);
	}

	private static TextView shown(Activity a, int id) {
		// Waits until the view exists, then casts it to TextView; a view of another type throws
		// ClassCastException.
		Host.until("view " + id, () -> a.findViewById(id) != null);
		return a.findViewById(id);
	}

	private static View row(ListView list, int i) {
		// Builds a fresh row from the adapter with no view to reuse, so any position can be read
		// whether or not it is on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Depth-first search: the view itself is checked before its children, so the outermost
	 * clickable view holding newsCardTextView wins. It returns null when none is found.
	 */
	private static View card(View v) {
		if (v.hasOnClickListeners() && v.findViewById(R.id.newsCardTextView) != null) return v;
		View found = null;
		if (v instanceof ViewGroup g)
			for (int i = 0; i < g.getChildCount() && found == null; i++)
				found = card(g.getChildAt(i));
		return found;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) row(list, i).findViewById(R.id.newsTitle)).getText().toString());
		return titles;
	}

	private static String barTitle(Activity a) {
		// The action bar shows a custom view whose my_action_bar_title holds the section name.
		View bar = ((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar().getCustomView();
		return ((TextView) bar.findViewById(R.id.my_action_bar_title)).getText().toString();
	}

	@Test
	public void mainScreenShowsTheFeedBySection() {
		MainActivity main = openWithFeed();
		// the day's news, with the front-page item among them
		assertEquals(Arrays.asList("В столице открылся обновлённый речной вокзал",
				"Синоптики обещают потепление до +25 к концу недели",
				"На трассе у областного центра запустили новую развязку",
				"Школьники со всей страны соберутся на олимпиаду по программированию"), titles(shownList(main)));

		// Six entries in the drawer; position 2 is the sport section.
		ListView drawer = main.findViewById(R.id.left_drawer);
		assertEquals(6, drawer.getAdapter().getCount());
		drawer.performItemClick(null, 2, 0);
		// The section switch lands asynchronously, so the test waits for the page and
		// currentPartId 2.
		Host.until("the sport page", () -> shownPage(main) != null && data.currentPartId == 2);
		assertEquals("Спорт", barTitle(main));
		assertEquals(Arrays.asList("Хоккеисты сборной вышли в полуфинал чемпионата",
				"Стартовал велопробег по Золотому кольцу"), titles(shownList(main)));
	}

	@Test
	public void aRecreatedMainScreenKeepsItsTitleAndSwitchesSections() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		withFeed(screen.get());
		((ListView) screen.get().findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
		Host.until("the sport page", () -> data.currentPartId == 2);

		// Recreation must keep the sport section's title, and the drawer must still switch
		// sections after it.
		MainActivity main = screen.recreate().get();
		Host.until("the sport page", () -> shownList(main) != null && shownList(main).getAdapter() != null);
		assertEquals("Спорт", barTitle(main));
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
		Host.until("the economy page", () -> data.currentPartId == 1 && shownList(main) != null
				&& shownList(main).getAdapter() != null);
		assertEquals("Экономика", barTitle(main));
		// The economy page lists the same titles, in order, that DataManager gives for part 1.
		assertEquals(partTitles(1), titles(shownList(main)));
	}

	@Test
	public void detailsShowTheTappedItemAndItsVideo() {
		MainActivity main = openWithFeed();
		ListView list = shownList(main);
		// Tapping the first row asks for DetailsActivity; the intent is captured, not started.
		row(list, 0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());

		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
		Host.until("the item", () -> details.findViewById(R.id.detailsTitle) != null);
		assertEquals("В столице открылся обновлённый речной вокзал",
				((TextView) details.findViewById(R.id.detailsTitle)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.detailsText)).getText().toString()
				.startsWith("После трёх лет реконструкции речной вокзал снова принимает пассажиров."));

		// The ads config is loaded apart from the feed, and the preroll and postroll addresses
		// come from it, so the test waits for it.
		Host.until("the ads config", () -> data.jsonAds != null);
		details.findViewById(R.id.videoButton).performClick();
		Intent play = shadowOf(details).getNextStartedActivity();
		assertEquals(VASTPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://media.news.example/video/1001.mp4", play.getStringExtra("videoURL"));
		// the ads config's preroll and postroll, each with its pr and eid1 before the final dl
		assertTrue(play.getStringExtra("vastPreRollURL").matches(
				"http://vast\\.ads-server\\.example/vast/preroll\\.xml\\?pp=pre&ps=app&pr=\\d+&eid1=.+&dl=http://app\\.example/android/"));
		// The postroll address is checked only by its prefix.
		assertTrue(play.getStringExtra("vastPostRollURL").startsWith("http://vast.ads-server.example/vast/postroll.xml?pp=post&ps=app&pr="));

		// recreated by the system, the screen shows the same item with its bar, and its video still plays
		ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class, open).setup();
		DetailsActivity again = screen.recreate().get();
		assertEquals("В столице открылся обновлённый речной вокзал", shown(again, R.id.detailsTitle).getText().toString());
		assertEquals("Новости", barTitle(again));
		again.findViewById(R.id.videoButton).performClick();
		assertEquals("http://media.news.example/video/1001.mp4", shadowOf(again).getNextStartedActivity().getStringExtra("videoURL"));
	}

	@Test
	public void aRecreatedMarketsDetailsScreenShowsItsTable() {
		MainActivity main = openWithFeed();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
		Host.until("the markets page", () -> data.currentPartId == 3 && shownList(main) != null
				&& shownList(main).getAdapter() != null && shownList(main).getAdapter().getCount() > 0);
		row(shownList(main), 0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();

		// Recreated straight after setup, so the table must be rebuilt from the intent alone.
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().recreate().get();
		Host.until("the table", () -> details.findViewById(R.id.marketListView) != null);
		assertEquals("Рынки", barTitle(details));
		assertTrue(((ListView) details.findViewById(R.id.marketListView)).getAdapter().getCount() > 1);
	}

	@Test
	public void settingsStoreTheChosenTextSize() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_options);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), open.getComponent().getClassName());

		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, open).setup().get();
		Host.until("the settings", () -> settings.findViewById(R.id.bigButton) != null);
		// The big size is chosen and back pressed; the settings screen finishes with RESULT_OK and
		// stores 16 in "vesti_prefs".
		settings.findViewById(R.id.bigButton).performClick();
		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(16, main.getSharedPreferences("vesti_prefs", Context.MODE_PRIVATE).getInt("vesti_font_size", 0));
	}

	@Test
	public void onAirOpensTheLiveStream() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The on-air address arrives with the feed, so the menu item is tapped only after it is
		// known.
		Host.until("the on-air address", () -> !data.onAirURL.isEmpty());
		shadowOf(main).clickMenuItem(R.id.play_video);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VASTPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("https://live.stream.example/live/21/playlist.m3u8", play.getStringExtra("videoURL"));
	}

	private static String entry(String id, String date) {
		// The id and date go into the JSON text unescaped, so they must not contain quotes. Every
		// item gets the same tag, image and a title of "Новость <id>".
		return "{\"id\": \"" + id + "\", \"date\": \"" + date + "\", \"tag\": \"новости дня\", \"title\": \"Новость " + id
				+ "\", \"image\": \"http://media.news.example/images/news/1001.jpg\", \"link\": \"http://www.news-portal.example/news/" + id + "\"}";
	}

	@Test
	public void offlineTheSavedFeedIsShownWithItsDatesAndOnlineAddress() throws Exception {
		// the feed saved by an earlier run, the same moment written with three offsets, and the online address at its root
		FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "last.json"));
		// All three dates are one instant: 09:40 at +03:00 and 01:40 at -05:00 are both 06:40 UTC.
		out.write(("{\"news\": [" + entry("1", "2024-05-14T09:40:00+03:00") + ", " + entry("2", "2024-05-14T06:40:00Z") + ", "
				+ entry("3", "2024-05-14T01:40:00-05:00") + "], \"online_url\": \"http://live.stream.example/saved.m3u8\"}").getBytes("UTF-8"));
		out.close();
		// No active network, so the screen shows the feed saved in "last.json" instead of fetching
		// one.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		MainActivity main = openWithFeed();
		ListView list = shownList(main);
		assertEquals(Arrays.asList("Новость 1", "Новость 2", "Новость 3"), titles(list));
		// Row 0's shown date; rows 1 and 2 must show the same text, since the three offsets name
		// the same moment.
		String date = ((TextView) row(list, 0).findViewById(R.id.newsDate)).getText().toString();
		for (int i = 1; i < 3; i++)
			assertEquals(date, ((TextView) row(list, i).findViewById(R.id.newsDate)).getText().toString());
		// The saved file's "online_url" is copied into the preferences as the on-air address.
		assertEquals("http://live.stream.example/saved.m3u8",
				main.getSharedPreferences("vesti_prefs", Context.MODE_PRIVATE).getString("vesti_online_url", null));
	}

	private List<String> partTitles(int part) {
		List<String> titles = new ArrayList<>();
		// DataManager's own item titles for a section, to compare with what the screen lists.
		for (Item item : data.dataForPart(part))
			titles.add(item.itemTitle);
		return titles;
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aLargeScreenShowsTheGridAndOpensDetailsBesideIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The large-land qualifier makes the app flag itself as a tablet.
		assertTrue(data.isTablet);
		Host.until("the grid", () -> data.data != null && shownGrid(main) != null && shownGrid(main).getCount() > 0);
		GridView grid = shownGrid(main);
		// the grid's first cell holds the header, whose cards open an item
		card(grid.getAdapter().getView(0, null, grid)).performClick();
		// On a large screen the item opens in the details pane, so the container becomes visible
		// and no activity is started.
		Host.until("the details pane", () -> main.getSupportFragmentManager().findFragmentById(R.id.detailsTabletFragmentContainer) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.detailsTabletFragmentContainer).getVisibility());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aRecreatedLargeScreenShowsTheMarketsPageAgain() {
		// Section 3 on the large screen shows the market table; recreation must bring that page
		// back.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		Host.until("the grid", () -> data.data != null && shownGrid(screen.get()) != null);
		((ListView) screen.get().findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
		Host.until("the markets page", () -> screen.get().findViewById(R.id.marketListView) != null);

		MainActivity main = screen.recreate().get();
		Host.until("the markets page", () -> main.findViewById(R.id.marketListView) != null);
		assertEquals("Рынки", barTitle(main));
	}

	@Test
	public void sectionsTakeTheFeedsItemsByTag() throws Exception {
		MainActivity main = openWithFeed();
		// a pull loads the feed anew
		data.data = null;
		shownPage(main).onRefresh();
		Host.until("the pulled feed", () -> data.data != null);
		// The markets section holds the three quote blocks, in feed order.
		assertEquals(Arrays.asList("Курсы валют", "Мировые индексы", "Курсы акций ММВБ"), partTitles(3));
		// a market block that lacks one of its three keys gives an item without a tag: it is in no section
		MarketItem untagged = new MarketItem(new JSONObject("{\"FOREX\": []}"), "MM", "2024-05-14T09:00:00+03:00");
		data.data.add(untagged);
		// Every section index up to mScreenTitles.length is checked, and none may contain the
		// untagged item.
		for (int part = 0; part < data.mScreenTitles.length; part++)
			assertFalse(data.dataForPart(part).contains(untagged));
	}
}
