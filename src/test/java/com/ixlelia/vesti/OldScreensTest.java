/*
 * Starts the screens directly with Robolectric and checks what they show once the feed is loaded
 * into the provider. Before each test, Host.boot() runs and ANDROID_ID gets a value. Most tests
 * begin with loadedMain(), which waits until the "dialog" fragment is gone and checks that no
 * "error" fragment appeared. Article screens are checked through the HTML that their WebView last
 * received by loadDataWithBaseURL, read by shownHtml(). Several tests recreate an activity and
 * check that the shown item or slide is kept and that no fragment is added twice. Broadcasts and
 * delayed posts run only when the main looper is idled, so the tests idle it before asserting.
 */
package com.ixlelia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ixlelia.vesti.activity.ArticleActivity;
import com.ixlelia.vesti.activity.NewArticleActivity;
import com.ixlelia.vesti.activity.VideoActivity;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.fragment.CategoriesFragment;
import com.ixlelia.vesti.fragment.HorizontalSlidesFragment;
import com.ixlelia.vesti.fragment.NewsTextV2Fragment;
import com.ixlelia.vesti.fragment.VerticalSlidesFragment;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.CategoriesList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Host;

/** The oldest version's screens, started directly (no route leads to them), against the stand-in's feed. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	@Before
	public void boot() throws Exception {
		Host.boot();
		// A device always has an ANDROID_ID; Robolectric leaves it unset.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	/** The main screen on a first start: its progress dialog loads the feed into the provider. */
	private static MainActivity loadedMain() {
		// setup() drives the activity through create, start and resume; the feed is then still
		// loading behind the progress dialog.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The "dialog" fragment goes away when the load finishes, so its absence marks a completed
		// load.
		Host.until("feed", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("error"));
		return main;
	}

	private static String shownHtml(Fragment f) {
		// Expects the fragment's root to be a ViewGroup whose first child is the WebView. It
		// returns only the data of the last loadDataWithBaseURL call.
		return shadowOf((WebView) ((ViewGroup) f.getView()).getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void mainScreenLoadsTheFeedAndShowsTheSlides() {
		MainActivity main = loadedMain();
		// The root view of the slides fragment is the ViewPager itself.
		ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentById(R.id.slides_fragment).getView();
		// Slides are added only after the feed has been loaded, so the test waits for the first
		// child.
		Host.until("slides", () -> pager.getChildCount() > 0);
		// six articles and four quote groups; the main category's newest article first
		assertEquals(10, pager.getAdapter().getCount());
		assertEquals("Правительство утвердило программу на пять лет",
				((TextView) pager.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
		// its picture is fetched 100 ms after the update
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The picture's tag holds its image id as an Integer, used below to find the stored file.
		ImageView picture = pager.getChildAt(0).findViewById(R.id.article_icon);
		Host.until("picture", () -> picture.getDrawable() != null);
		assertTrue(TableImages.getImageFile((Integer) picture.getTag()).length() > 0);
	}

	/** As loadedMain, with the controller that recreates the screen. */
	private static ActivityController<MainActivity> loaded(ActivityController<MainActivity> controller) {
		// The same waits as loadedMain, but the controller is returned so the caller can recreate
		// the screen.
		Host.until("feed", () -> controller.get().getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("error"));
		return controller;
	}

	private static ViewPager slides(MainActivity main) {
		return (ViewPager) main.getSupportFragmentManager().findFragmentById(R.id.slides_fragment).getView();
	}

	@Test
	public void aRecreatedMainScreenKeepsTheShownSlideAndFetchesItsPicture() {
		ActivityController<MainActivity> controller = loaded(Robolectric.buildActivity(MainActivity.class).setup());
		// Slide 2 is chosen before recreation, so the assertion below checks that the position
		// survives it.
		slides(controller.get()).setCurrentItem(2);
		controller.recreate();
		assertEquals(2, slides(controller.get()).getCurrentItem());
		// The image of the article at position 2 must still reach its file after the screen is
		// rebuilt.
		int picture = AbstractArticle.getArticles(RuntimeEnvironment.getApplication()).get(2).getImageID();
		Host.until("picture", () -> TableImages.getImageFile(picture).exists());
	}

	@Test
	public void aMainScreenRecreatedWhileLoadingLoadsTheFeedOnce() throws Exception {
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the load is held while the screen is
		// created and recreated.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
		FragmentManager fm = controller.get().getSupportFragmentManager();
		// Exactly one "dialog" fragment after recreation; a second one would mean a second load
		// had begun.
		assertEquals(1, fm.getFragments().stream().filter(f -> "dialog".equals(f.getTag())).count());
		// Runs a copy of the collected tasks off the main thread. Iterating the copy means tasks
		// added while these run don't disturb the loop; those later tasks are not run here.
		Thread worker = new Thread(() -> new ArrayList<>(tasks).forEach(Runnable::run));
		worker.start();
		worker.join();
		loaded(controller);
		// One load still yields all ten slides.
		assertEquals(10, slides(controller.get()).getAdapter().getCount());
	}

	@Test
	public void aSecondUpdateBeforeTheSlidesAreAddedLeavesOnlyItsOwnSlides() {
		MainActivity main = loadedMain();
		ViewPager pager = slides(main);
		Host.until("slides", () -> pager.getChildCount() > 0);
		int shown = pager.getChildCount();
		// Both broadcasts are queued before the looper idles, so the second update arrives before
		// the first one's slides are added; the child count must end up as it was, not doubled.
		main.sendBroadcast(new Intent(NewsLoader.ACTION_UPDATED));
		main.sendBroadcast(new Intent(NewsLoader.ACTION_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, pager.getChildCount());
	}

	@Test
	public void aSlideOpensItsArticleWithItsText() {
		MainActivity main = loadedMain();
		ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentById(R.id.slides_fragment).getView();
		Host.until("slides", () -> pager.getChildCount() > 0);
		// Tapping the first slide asks for ArticleActivity; getNextStartedActivity returns that
		// intent without starting it.
		pager.getChildAt(0).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());

		// The captured intent starts the article screen, as the tap would have.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, next).setup().get();
		String html = shownHtml(article.getSupportFragmentManager().findFragmentById(R.id.article_fragment));
		// The title appears as a padded h3 and the body as paragraphs in the WebView's HTML.
		assertTrue(html, html.contains("<h3 style=\"padding-left:16px; padding-right:16px;\">Правительство утвердило программу на пять лет</h3>"));
		assertTrue(html, html.contains("<p>Правительство утвердило программу на пять лет. Подробности появятся позже.</p>"));
	}

	@Test
	public void anArticleScreenShowsTheBannerOfItsOrientationAndOneArticleWhenRecreated() throws Exception {
		loadedMain();
		Application app = RuntimeEnvironment.getApplication();
		// Picks the article by title; get() throws if it is missing.
		AbstractArticle article = AbstractArticle.getArticles(app).stream()
				.filter(a -> a.getTitle().equals("Банки снизили ставки по вкладам")).findFirst().get();
		ActivityController<ArticleActivity> screen = Robolectric.buildActivity(ArticleActivity.class,
				new Intent(app, ArticleActivity.class).putExtra(ArticleActivity.EXTRA_ARTICLE, article)).setup();
		int portrait;
		// The portrait image id of the first ad row, to build the expected img src.
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.ixlelia.vesti.Provider/ads"), null, null, null, null)) {
			c.moveToFirst();
			portrait = c.getInt(c.getColumnIndexOrThrow("portrait"));
		}
		// the phone is held upright
		String html = shownHtml(screen.get().getSupportFragmentManager().findFragmentById(R.id.article_fragment));
		// The banner is the portrait picture's file URL at full width.
		assertTrue(html, html.contains("<img src=\"" + TableImages.getImageFile(portrait).toURL() + "\" style=\"width:100%;"));
		screen.recreate();
		// After recreation the article container holds a single child, so no second article
		// fragment was added.
		assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.article_fragment)).getChildCount());
	}

	@Test
	public void liveOpensTheVideoScreenWithTheFeedsStream() {
		MainActivity main = loadedMain();
		// The live item opens VideoActivity, which plays the stream address the loader stored.
		shadowOf(main).clickMenuItem(R.id.live);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
		assertEquals("http://live.stream.example/live/v1/playlist.m3u8",
				shadowOf((VideoView) video.findViewById(R.id.surface)).getVideoURIString());
	}

	@Test
	public void theViewToggleReopensTheScreenAsCategoryRows() throws Exception {
		MainActivity main = loadedMain();
		shadowOf(main).clickMenuItem(R.id.toggle_view);
		// The toggle finishes this screen and starts a new MainActivity, whose intent builds the
		// list-style screen.
		assertTrue(main.isFinishing());
		MainActivity list = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The list layout has the vertical slides fragment and no horizontal one.
		assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.vertical_slides_fragment) instanceof VerticalSlidesFragment);
		assertNull(list.getSupportFragmentManager().findFragmentById(R.id.slides_fragment));
		// a reload keeps the chosen (first) article in its category's colour
		list.sendBroadcast(new Intent(NewsLoader.ACTION_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		VerticalSlidesFragment rows = (VerticalSlidesFragment) list.getSupportFragmentManager().findFragmentById(R.id.vertical_slides_fragment);
		// The chosen article's view is found by its tag, and its ColorDrawable background must
		// equal the category's colour after the reload.
		View chosen = rows.getView().findViewWithTag(rows.getSelectedArticle());
		assertEquals(rows.getSelectedArticle().getCategory(list).getColor(), ((ColorDrawable) chosen.getBackground()).getColor());
	}

	@Test
	@Config(qualifiers = "large")
	public void onATabletACategoryTabShowsItsFirstArticleInThePane() {
		// The large qualifier gives the tablet layout, with category tabs and a pane that holds
		// the "text" fragment.
		MainActivity main = loadedMain();
		// The tab row is the first child of the categories fragment's root.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.categories_fragment).getView()).getChildAt(0);
		tabs.getChildAt(1).performClick();   // Экономика
		// Waits until the "text" fragment exists and has its view, since shownHtml reads from that
		// view.
		Host.until("pane", () -> main.getSupportFragmentManager().findFragmentByTag("text") != null
				&& main.getSupportFragmentManager().findFragmentByTag("text").getView() != null);
		String html = shownHtml(main.getSupportFragmentManager().findFragmentByTag("text"));
		assertTrue(html, html.contains("Банки снизили ставки по вкладам"));
		// No activity was started: on a tablet the article opens in the pane.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large")
	public void onATabletTheChosenCategoryAndSlideStayMarkedAndThePaneHoldsOneArticle() {
		ActivityController<MainActivity> controller = loaded(Robolectric.buildActivity(MainActivity.class).setup());
		MainActivity main = controller.get();
		CategoriesFragment categories = (CategoriesFragment) main.getSupportFragmentManager().findFragmentById(R.id.categories_fragment);
		((ViewGroup) ((ViewGroup) categories.getView()).getChildAt(0)).getChildAt(1).performClick();   // Экономика
		// The second tab is the economics category.
		assertEquals(CategoriesList.CATEGORY_ECONOMICS, categories.getSelectedCategory().getID());
		// a reload keeps the chosen slide in its category's colour
		main.sendBroadcast(new Intent(NewsLoader.ACTION_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		HorizontalSlidesFragment slides = (HorizontalSlidesFragment) main.getSupportFragmentManager().findFragmentById(R.id.slides_fragment);
		View chosen = slides.getView().findViewWithTag(slides.getSelectedArticle());
		assertEquals(categories.getSelectedCategory().getColor(), ((ColorDrawable) chosen.getBackground()).getColor());
		// After recreation and an idle looper, the pane's container holds one child, so the
		// article is not added twice.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void newArticleScreenShowsAnArticleFromTheProviderAndSharesIt() {
		loadedMain();
		// The first article the provider lists.
		AbstractArticle first = AbstractArticle.getArticles(RuntimeEnvironment.getApplication()).get(0);
		NewArticleActivity screen = Robolectric.buildActivity(NewArticleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewArticleActivity.class).putExtra(NewArticleActivity.EXTRA_ARTICLE, first))
				.setup().get();
		String html = shownHtml(screen.getSupportFragmentManager().findFragmentById(R.id.article_fragment));
		assertTrue(html, html.contains("<p>Правительство утвердило программу на пять лет. Подробности появятся позже.</p>"));

		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, which is taken out below.
		shadowOf(screen).clickMenuItem(1);   // share
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a space, the article link, then " via @" and whatever
		// follows it.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
				send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Правительство утвердило программу на пять лет http://v1.newsapp.example/news/1001.html via @"));
	}

	@Test
	public void newArticleScreenKeepsOneArticleWhenTurned() {
		loadedMain();
		AbstractArticle first = AbstractArticle.getArticles(RuntimeEnvironment.getApplication()).get(0);
		ActivityController<NewArticleActivity> screen = Robolectric.buildActivity(NewArticleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewArticleActivity.class).putExtra(NewArticleActivity.EXTRA_ARTICLE, first))
				.setup();
		screen.recreate();   // as turning the device does, with the saved state
		assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void theNeighbouringArticleShowsItsOwnCampaignsAd() {
		loadedMain();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri news = Uri.parse("content://com.ixlelia.vesti.Provider/news");
		// a second campaign, on the article beside the one with the feed's campaign
		ContentValues ad = new ContentValues();
		// A second campaign whose portrait and landscape both point at image id 77.
		ad.put("name", "spring");
		ad.put("link", "http://v1.newsapp.example/promo.html");
		ad.put("view", "http://v1.newsapp.example/stat/view?c=spring");
		ad.put("click", "http://v1.newsapp.example/stat/click?c=spring");
		ad.put("portrait", 77);
		ad.put("landscape", 77);
		resolver.insert(Uri.parse("content://com.ixlelia.vesti.Provider/ads"), ad);
		ContentValues article = new ContentValues();
		// The article with url ending "/1004.html" joins that campaign, and its body gets the
		// *banner* marker where the ad goes.
		article.put("ad_compagin", "spring");
		article.put("body", "<p>Сборная вышла в полуфинал.</p><p>*banner*</p>");
		// The update must touch exactly one row.
		assertEquals(1, resolver.update(news, article, "url like '%/1004.html'", null));
		int next;
		try (Cursor c = resolver.query(news, null, "url like '%/1004.html'", null, null)) {
			c.moveToFirst();
			next = c.getInt(c.getColumnIndexOrThrow("_id"));
		}

		AbstractArticle promo = null;
		for (AbstractArticle a : AbstractArticle.getArticles(RuntimeEnvironment.getApplication()))
			if ("http://v1.newsapp.example/news/1003.html".equals(a.getShareLink())) promo = a;
		NewArticleActivity screen = Robolectric.buildActivity(NewArticleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewArticleActivity.class).putExtra(NewArticleActivity.EXTRA_ARTICLE, promo))
				.setup().get();
		NewsTextV2Fragment text = (NewsTextV2Fragment) screen.getSupportFragmentManager().findFragmentById(R.id.article_fragment);
		assertTrue(shownHtml(text), shownHtml(text).contains("<a href=\"content://ad\"><img src=\"file:"));
		// what a swipe to the neighbour shows
		String html = text.getArticleHTML(next);
		assertTrue(html, html.contains("/vesti_cache/77\" style="));
	}
}
