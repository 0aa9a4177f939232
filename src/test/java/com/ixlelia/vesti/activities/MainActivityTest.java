package com.ixlelia.vesti.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;

/** The 4.0 app's screens, started directly (nothing routes to them), against the stand-in's 4.0 feed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final DataManager data = DataManager.getInstance();

	@Before
	public void boot() throws Exception {
		Host.boot();
		data.data = null;
	}

	/** Opens the main screen, which loads the feed as it starts, with no pull. */
	private MainActivity openWithFeed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.until("the feed", () -> data.data != null && shownList(main) != null
				&& shownList(main).getAdapter() != null && shownList(main).getAdapter().getCount() > 0);
		return main;
	}

	private static NewsTitlesFragment shownPage(MainActivity main) {
		for (Fragment f : main.titlePageFragment.getChildFragmentManager().getFragments())
			if (f.isMenuVisible()) return (NewsTitlesFragment) f;
		return null;
	}

	private static ListView shownList(MainActivity main) {
		NewsTitlesFragment page = shownPage(main);
		return page == null ? null : page.listView;
	}

	private static GridView shownGrid(MainActivity main) {
		NewsTitlesFragment page = shownPage(main);
		return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.titlesGridView);
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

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

		ListView drawer = main.findViewById(R.id.left_drawer);
		assertEquals(6, drawer.getAdapter().getCount());
		drawer.performItemClick(null, 2, 0);
		Host.until("the sport page", () -> shownPage(main) != null && data.currentPartId == 2);
		assertEquals("Спорт", barTitle(main));
		assertEquals(Arrays.asList("Хоккеисты сборной вышли в полуфинал чемпионата",
				"Стартовал велопробег по Золотому кольцу"), titles(shownList(main)));
	}

	@Test
	public void detailsShowTheTappedItemAndItsVideo() {
		MainActivity main = openWithFeed();
		ListView list = shownList(main);
		row(list, 0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());

		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
		Host.until("the item", () -> details.findViewById(R.id.detailsTitle) != null);
		assertEquals("В столице открылся обновлённый речной вокзал",
				((TextView) details.findViewById(R.id.detailsTitle)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.detailsText)).getText().toString()
				.startsWith("После трёх лет реконструкции речной вокзал снова принимает пассажиров."));

		Host.until("the ads config", () -> data.jsonAds != null);
		details.findViewById(R.id.videoButton).performClick();
		Intent play = shadowOf(details).getNextStartedActivity();
		assertEquals(VASTPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://media.news.example/video/1001.mp4", play.getStringExtra("videoURL"));
		// the ads config's preroll and postroll, each with its pr and eid1 before the final dl
		assertTrue(play.getStringExtra("vastPreRollURL").matches(
				"http://vast\\.ads-server\\.example/vast/preroll\\.xml\\?pp=pre&ps=app&pr=\\d+&eid1=.+&dl=http://app\\.example/android/"));
		assertTrue(play.getStringExtra("vastPostRollURL").startsWith("http://vast.ads-server.example/vast/postroll.xml?pp=post&ps=app&pr="));
	}

	@Test
	public void settingsStoreTheChosenTextSize() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_options);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), open.getComponent().getClassName());

		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, open).setup().get();
		Host.until("the settings", () -> settings.findViewById(R.id.bigButton) != null);
		settings.findViewById(R.id.bigButton).performClick();
		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(16, main.getSharedPreferences("vesti_prefs", Context.MODE_PRIVATE).getInt("vesti_font_size", 0));
	}

	@Test
	public void onAirOpensTheLiveStream() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.until("the on-air address", () -> !data.onAirURL.isEmpty());
		shadowOf(main).clickMenuItem(R.id.play_video);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VASTPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("https://live.stream.example/live/21/playlist.m3u8", play.getStringExtra("videoURL"));
	}

	private List<String> partTitles(int part) {
		List<String> titles = new ArrayList<>();
		for (Item item : data.dataForPart(part))
			titles.add(item.itemTitle);
		return titles;
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aLargeScreenShowsTheGridAndOpensDetailsBesideIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(data.isTablet);
		Host.until("the grid", () -> data.data != null && shownGrid(main) != null && shownGrid(main).getCount() > 0);
		GridView grid = shownGrid(main);
		// the grid's first cell holds the header, whose cards open an item
		card(grid.getAdapter().getView(0, null, grid)).performClick();
		Host.until("the details pane", () -> main.getSupportFragmentManager().findFragmentById(R.id.detailsTabletFragmentContainer) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.detailsTabletFragmentContainer).getVisibility());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sectionsTakeTheFeedsItemsByTag() throws Exception {
		MainActivity main = openWithFeed();
		// a pull loads the feed anew
		data.data = null;
		shownPage(main).onRefresh();
		Host.until("the pulled feed", () -> data.data != null);
		assertEquals(Arrays.asList("Курсы валют", "Мировые индексы", "Курсы акций ММВБ"), partTitles(3));
		// a market block that lacks one of its three keys gives an item without a tag: it is in no section
		MarketItem untagged = new MarketItem(new JSONObject("{\"FOREX\": []}"), "MM", "2024-05-14T09:00:00+03:00");
		data.data.add(untagged);
		for (int part = 0; part < data.mScreenTitles.length; part++)
			assertFalse(data.dataForPart(part).contains(untagged));
	}
}
