/*
 * Exercises the article reader opened from the news and video feeds: the HTML it renders, its
 * slide-to-close panels, its share and bookmark menu items, link routing on video pages, and the
 * settings that switch to the dark theme and change text size. Each test first erases Paper's
 * store and calls Host.boot. readerFromFeed then builds MainActivity, finds the resumed feed list,
 * taps a row and builds the reader from the intent that tap started. Helpers reach the page on
 * screen through the pager's "view" plus position tags and read bookmarks straight from Paper.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.r0adkll.slidr.widget.SliderPanel;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.synovia.vesti.adapter.NewsAdapter;
import ru.synovia.vesti.adapter.VideoAdapter;
import ru.synovia.vesti.model.NewsModel;
import ru.synovia.vesti.player.VideoPlayerActivity;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Title text of the row last tapped by readerFromFeed, looked for later in the reader's HTML
	 * and share text; each call overwrites it.
	 */
	private String tappedTitle;

	@Before
	public void boot() throws Exception {
		// Paper's store outlives the application within this JVM: each test starts as a fresh install.
		Paper.book().destroy();
		Host.boot();
	}

	/** The list of the feed page on screen (the resumed tab page) whose rows the given adapter makes. */
	private static RecyclerView feed(MainActivity main, Class<?> adapter) {
		// Only a resumed page counts, so a list that belongs to a tab not on screen is skipped.
		for (Fragment page : FeedsTest.pages(main.getSupportFragmentManager())) {
			if (page.isResumed()) {
				RecyclerView list = page.getView().findViewById(R.id.recycler_view);
				// The adapter class tells the news list from the video list; null is returned
				// until a matching list is resumed, which Host.until keeps checking.
				if (adapter.isInstance(list.getAdapter())) return list;
			}
		}
		return null;
	}

	/** Opens the news or the video feed, taps the row at a position and opens the reader that the tap starts. */
	private ActivityController<SlidrActivity> readerFromFeed(boolean video, int position) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Class<?> adapter = video ? VideoAdapter.class : NewsAdapter.class;
		// Selecting the video item in the bottom navigation switches the feed before the wait
		// below.
		if (video) ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_video);
		Host.until("feed", () -> feed(main, adapter) != null);
		RecyclerView list = feed(main, adapter);
		// Scrolls 100 px at a time, at most 50 times, until the row at the position is bound; if
		// it never is, the next line fails on a null holder.
		for (int i = 0; i < 50 && list.findViewHolderForAdapterPosition(position) == null; i++) list.scrollBy(0, 100);
		View row = list.findViewHolderForAdapterPosition(position).itemView;
		// Rows of both adapters keep their title in title_video.
		tappedTitle = ((TextView) row.findViewById(R.id.title_video)).getText().toString();
		row.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SlidrActivity.class.getName(), open.getComponent().getClassName());
		// The controller is returned already set up, so a caller can keep following the activity
		// through it after a recreate.
		return Robolectric.buildActivity(SlidrActivity.class, open).setup();
	}

	private static WebView page(SlidrActivity reader) {
		ViewPager pages = reader.findViewById(R.id.viewpager);
		// The tag follows the current item: with item 3 on screen the page looked up is "view3".
		return pages.findViewWithTag("view" + pages.getCurrentItem());
	}

	private static String html(SlidrActivity reader) {
		// The last HTML the reader passed to loadDataWithBaseURL for that page.
		return shadowOf(page(reader)).getLastLoadDataWithBaseURL().data;
	}

	private static MenuItem menu(SlidrActivity reader, int id) {
		return ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static void tap(SlidrActivity reader, int id) {
		((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int icon(MenuItem item) {
		// The drawable resource the icon was made from, compared with R.drawable ids.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	private static ArrayList<String> bookmarkIds() {
		ArrayList<String> ids = new ArrayList<>();
		// Reads the "bookmarks" list from Paper, or an empty list if nothing has been saved yet.
		for (NewsModel.ItemCategory item : Paper.book().<ArrayList<NewsModel.ItemCategory>>read("bookmarks", new ArrayList<>())) {
			ids.add(item.getId());
		}
		return ids;
	}

	@Test
	public void aTapInTheNewsFeedShowsThatArticleInTheReader() {
		SlidrActivity reader = readerFromFeed(false, 6).get();
		String html = html(reader);
		assertTrue(html, html.contains("<h1>" + tappedTitle + "</h1>"));
		// "normal" is the light article style; the settings test expects "dark" after the switch.
		assertTrue(html, html.contains("class=\"normal\""));
		assertEquals(R.style.SlidrLight, reader.getThemeResId());
		// slide to close: the activity's content (Slidr.attach) and the article's (Slidr.replace) each sit in a panel
		int panels = 0;
		// Walks up from the pager and counts SliderPanel ancestors; the loop stops at the first
		// parent that is not a View, the view root.
		for (Object v = reader.findViewById(R.id.viewpager); v instanceof View; v = ((View) v).getParent()) {
			if (v instanceof SliderPanel) panels++;
		}
		assertEquals(2, panels);
	}

	@Test
	public void theMenuSharesAndBookmarksTheArticleOnScreen() {
		SlidrActivity reader = readerFromFeed(false, 6).get();
		tap(reader, R.id.action_share);
		Intent share = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// The share text is the title, a space, then a web address; substring(title length + 1)
		// drops both to leave the address, which the article must also link to.
		assertTrue(text, text.startsWith(tappedTitle + " https://"));
		assertTrue(html(reader).contains("<a href=\"" + text.substring(tappedTitle.length() + 1) + "\">"));

		ViewPager pages = reader.findViewById(R.id.viewpager);
		int first = pages.getCurrentItem();
		assertEquals(R.drawable.ic_bookmark, icon(menu(reader, R.id.action_bookmark)));

		tap(reader, R.id.action_bookmark);
		assertEquals(1, bookmarkIds().size());
		assertEquals(R.drawable.ic_bookmark_on, icon(menu(reader, R.id.action_bookmark)));
		String firstId = bookmarkIds().get(0);

		// the next page's article is not bookmarked: its icon is off, and the bookmark adds that article
		pages.setCurrentItem(first + 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_bookmark, icon(menu(reader, R.id.action_bookmark)));
		tap(reader, R.id.action_bookmark);
		assertEquals(2, bookmarkIds().size());

		pages.setCurrentItem(first);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_bookmark_on, icon(menu(reader, R.id.action_bookmark)));
		// A tap on an already bookmarked article removes it, leaving only the second page's
		// bookmark.
		tap(reader, R.id.action_bookmark);
		assertFalse(bookmarkIds().contains(firstId));
		assertEquals(1, bookmarkIds().size());
		assertEquals(R.drawable.ic_bookmark, icon(menu(reader, R.id.action_bookmark)));
	}

	@Test
	public void aVideoPageRoutesWebLinksToTheBrowserAndThePlayButtonToThePlayer() {
		SlidrActivity reader = readerFromFeed(true, 1).get();
		String html = html(reader);
		assertTrue(html, html.contains("<h1>" + tappedTitle + "</h1>"));
		assertTrue(html, html.contains("data-play=\"true\""));
		WebView page = page(reader);

		String link = "https://storage.newsapp.example/pages/video/2001.html";
		// true means the WebView client took the URL itself; a web link is sent to the browser as
		// ACTION_VIEW.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(link), browser.getData());

		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "action://open_video"));
		Intent player = shadowOf(reader).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(tappedTitle, player.getStringExtra("title"));
		int vid = 0;
		// The expected id comes from the cached "NEWS" entry with the tapped title; vid stays 0
		// when no entry matches, which the next assertion rejects.
		for (NewsModel.ItemCategory item : Paper.book().<NewsModel>read("NEWS").getData()) {
			if (item.getTitle().equals(tappedTitle)) vid = item.getVid();
		}
		assertTrue(vid > 0);
		assertEquals(vid, player.getIntExtra("url_video", 0));
	}

	@Test
	public void settingsInTheReaderRecreateItDarkAndWithTheChosenTextSize() {
		ActivityController<SlidrActivity> controller = readerFromFeed(false, 6);
		tap(controller.get(), R.id.action_settings);
		// The settings panel opens inside the reader, so the test waits until its switch exists.
		Host.until("settings", () -> controller.get().findViewById(R.id.switch1) != null);

		// The switch turns on the dark theme and the activity is recreated, so the test takes the
		// current instance from the controller again.
		controller.get().findViewById(R.id.switch1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SlidrActivity reader = controller.get();
		assertEquals(R.style.SlidrDark, reader.getThemeResId());
		assertTrue(Paper.book().read("recreate", false));

		SeekBar size = reader.findViewById(R.id.seekBar2);
		long t = SystemClock.uptimeMillis();
		// A touch at the seek bar's right end picks its largest value, which the test expects to
		// give a font scale of 1.5.
		size.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size.getWidth() - 1, 1, 0));
		size.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, size.getWidth() - 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		reader = controller.get();
		assertEquals(1.5f, reader.getResources().getConfiguration().fontScale, 0.001f);

		// Back leaves the settings and shows the article again.
		reader.getOnBackPressedDispatcher().onBackPressed();
		// The lambda below needs a variable that is effectively final, and reader has been
		// reassigned.
		SlidrActivity back = reader;
		Host.until("article", () -> back.findViewById(R.id.viewpager) != null);
		assertTrue(html(back).contains("class=\"dark\""));
	}
}
