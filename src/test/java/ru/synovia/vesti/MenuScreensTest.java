/*
 * Robolectric tests that open the menu screen from the bottom navigation before each test, then
 * follow its rows. They cover bookmarks, the feedback mail, about, the favourite category boxes
 * and category rows, plus the toolbar's settings and search. The helpers wait until R.id.container
 * holds a resumed fragment of the expected type, and scroll each row into view before reading or
 * clicking it. Bookmarks and settings are checked in Paper, which openMenu wipes first. Favourites
 * are read from shared preferences under Utils.FAVORITE.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lapism.searchview.SearchView;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.synovia.vesti.core.Utils;
import ru.synovia.vesti.fragment.AboutFragment;
import ru.synovia.vesti.fragment.BookmarksFragment;
import ru.synovia.vesti.fragment.CategoryFragment;
import ru.synovia.vesti.fragment.EditFavoriteFragment;
import ru.synovia.vesti.fragment.MenuFragment;
import ru.synovia.vesti.fragment.SearchFragment;
import ru.synovia.vesti.fragment.SettingsFragment;
import ru.synovia.vesti.fragment.VestiFragment;
import ru.synovia.vesti.fragment.VideoFragment;
import ru.synovia.vesti.model.NewsModel;
import ru.synovia.vesti.player.VideoPlayerActivity;
import standin.Host;

/** The menu item of the bottom navigation and the screens its rows, settings and search lead to. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * Built anew in openMenu; main() reads the activity from it.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The menu screen's list, replaced when a test opens the menu again.
	 */
	private RecyclerView menu;

	@Before
	public void openMenu() throws Exception {
		Host.boot();
		Paper.book().destroy(); // a fresh install: the book outlives the app between this class's tests
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Clicking the action_menu item of the bottom navigation opens MenuFragment.
		main().findViewById(R.id.action_menu).performClick();
		menu = list(screen(MenuFragment.class));
		// More than four rows means the category rows have arrived after the four fixed rows.
		Host.until("category rows", () -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 4);
	}

	@Test
	public void menuListsItsRowsAndCategoriesUnderHeaders() {
		// Four fixed rows come first, then each header followed by its categories. texts scrolls
		// through every row.
		assertEquals(List.of("Закладки", "Сообщить о проблеме", "О программе", "Избранное", "ВЕСТИ", "Политика", "Экономика",
				"Общество", "Культура", "Видео", "Репортажи", "Интервью", "Спорт"), texts(menu, R.id.text));
	}

	@Test
	public void bookmarksShowNewestFirstAndOpenTheReaderOrThePlayer() {
		NewsModel feed = new NewsModel();
		// ItemCategory is an inner class, so each instance is made through a NewsModel.
		NewsModel.ItemCategory article = feed.new ItemCategory();
		article.setId("1001");
		article.setTitle("Статья");
		NewsModel.ItemCategory video = feed.new ItemCategory();
		video.setId("2001");
		video.setVid(7001);
		video.setType("video");
		video.setDuration("185");
		video.setTitle("Видеосюжет");
		NewsModel.ItemCategory note = feed.new ItemCategory();
		note.setId("1002");
		note.setTitle("Заметка");
		// Stored oldest first (article, note, video); the screen is expected to show them in
		// reverse.
		Paper.book().write("bookmarks", new ArrayList<>(List.of(article, note, video)));

		tap(menu, 0);
		RecyclerView list = list(screen(BookmarksFragment.class));
		Host.until("bookmarks", () -> list.getAdapter() != null);
		// A phone gets a plain list; the tablet test below expects a grid.
		assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
		assertEquals(List.of("Видеосюжет", "Заметка", "Статья"), texts(list, R.id.title_video));

		// Row 0 is the video: it opens the player, which receives vid 7001 under url_video.
		tap(list, 0);
		Intent player = shadowOf(main()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(7001, player.getIntExtra("url_video", 0));
		// Row 2 is the article, opened in SlidrActivity with the item as the serializable ARTICLE
		// extra.
		tap(list, 2);
		Intent reader = shadowOf(main()).getNextStartedActivity();
		assertEquals(SlidrActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1001", ((NewsModel.ItemCategory) reader.getSerializableExtra("ARTICLE")).getId());

		// un-bookmarking one keeps the rest in their stored order, newest last
		row(list, 1).findViewById(R.id.btn_bookmark).performClick();
		assertEquals(List.of("Видеосюжет", "Статья"), texts(list, R.id.title_video));
		List<String> stored = new ArrayList<>();
		for (NewsModel.ItemCategory b : Paper.book().<List<NewsModel.ItemCategory>>read("bookmarks")) stored.add(b.getTitle());
		// Paper keeps the original order with the note removed.
		assertEquals(List.of("Статья", "Видеосюжет"), stored);
	}

	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp")
	public void bookmarksAreAGridOnTablets() {
		// No bookmarks are stored after the wipe, yet the list still gets an adapter with a
		// two-column grid.
		tap(menu, 0);
		RecyclerView list = list(screen(BookmarksFragment.class));
		Host.until("bookmarks", () -> list.getAdapter() != null);
		assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void feedbackRowWritesAMailToTheFeedbackAddress() {
		tap(menu, 1);
		// The mail intent comes wrapped in a chooser.
		Intent chooser = shadowOf(main()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The address is the scheme-specific part of the mailto URI and must equal the
		// email_feedback string resource.
		assertEquals(main().getString(R.string.email_feedback), mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void aboutRowShowsTheVersion() {
		tap(menu, 2);
		assertEquals("v 5.2", ((TextView) screen(AboutFragment.class).getView().findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void favouriteBoxesEditTheTokensAndTheStarTabShowsThem() {
		tap(menu, 3);
		RecyclerView boxes = list(screen(EditFavoriteFragment.class));
		Host.until("categories", () -> boxes.getAdapter() != null);
		assertTrue(box(boxes, 1).isChecked()); // Политика, 5: the first start's choice
		assertFalse(box(boxes, 3).isChecked()); // Общество, 12
		// Each click rewrites the stored favourites at once, with no save step.
		box(boxes, 1).performClick();
		box(boxes, 3).performClick();
		assertEquals("d3781ad12a", favourites());

		// Back twice: first to the menu, then to the news tabs.
		main().onBackPressed();
		screen(MenuFragment.class);
		main().onBackPressed();
		screen(VestiFragment.class);
		ViewPager pager = main().findViewById(R.id.viewpager_category);
		((TabLayout) main().findViewById(R.id.sliding_tabs)).getTabAt(0).select();
		// Takes the star tab's page from the pager adapter at position 0.
		CategoryFragment star = (CategoryFragment) pager.getAdapter().instantiateItem(pager, 0);
		RecyclerView feed = list(star);
		Host.until("favourite news", () -> feed.getAdapter() != null);
		// economy (3781) and society (12) news, newest first, each once; politics-only ones (1001, 1003) are gone
		assertEquals(List.of("Правительство утвердило бюджет на три года", "В городах открылись летние веранды",
				"Биржевые индексы выросли по итогам недели", "Ночь музеев собрала рекордное число посетителей",
				"Цены на овощи снизились второй месяц подряд", "Школьники начали сдавать экзамены",
				"Новые правила парковки вступят в силу летом"), texts(feed, R.id.title_video));
	}

	@Test
	public void theVideoStarTabHoldsEachItemOfAnyTickedCategoryOnce() {
		tap(menu, 3);
		RecyclerView boxes = list(screen(EditFavoriteFragment.class));
		Host.until("categories", () -> boxes.getAdapter() != null);
		box(boxes, 1).performClick(); // Политика (5) off
		box(boxes, 8).performClick(); // Спорт (203) on
		assertEquals("d3781ad203a", favourites());

		main().onBackPressed();
		// Menu row 10 is Репортажи under the Видео header.
		tap(list(screen(MenuFragment.class)), 10);
		screen(VideoFragment.class);
		// The video tabs open at the tapped category.
		assertEquals("Репортажи", selectedTab());
		ViewPager pager = main().findViewById(R.id.viewpager_category);
		((TabLayout) main().findViewById(R.id.sliding_tabs)).getTabAt(0).select();
		RecyclerView feed = list((CategoryFragment) pager.getAdapter().instantiateItem(pager, 0));
		Host.until("favourite videos", () -> feed.getAdapter() != null);
		// sport (203) and, by the economy news token, 2005 (202, 3781); 2001 (201, 5) is gone, 2009 (203, 201) once
		assertEquals(List.of("Обзор футбольного тура", "Экономист о ценах и доходах", "Финал по волейболу",
				"Марафон в центре города"), texts(feed, R.id.title_video));
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void favouriteBoxesKeepTheirTicksWhenAShortListReusesTheirRows() {
		tap(menu, 3);
		RecyclerView boxes = list(screen(EditFavoriteFragment.class));
		Host.until("categories", () -> boxes.getAdapter() != null);
		// down to Спорт and back: the rows scrolled off are bound again to other categories
		List<Boolean> ticks = new ArrayList<>();
		// Goes down to Спорт at 8, skipping the Видео header at 5, then back up to 1.
		for (int i : new int[] {1, 2, 3, 4, 6, 7, 8, 4, 3, 2, 1}) ticks.add(box(boxes, i).isChecked());
		// Политика and Экономика stay ticked and all the others stay unticked, on the way down and
		// on the way back.
		assertEquals(List.of(true, true, false, false, false, false, false, false, false, true, true), ticks);
		// Only reading the ticks must leave the stored favourites unchanged.
		assertEquals("d5ad3781a", favourites());
	}

	@Test
	public void categoryRowsOpenTheNewsOrVideoTabsAtThatCategory() {
		// Menu row 6 is Экономика under ВЕСТИ.
		tap(menu, 6);
		screen(VestiFragment.class);
		assertEquals("Экономика", selectedTab());

		// The news tabs replaced the menu, so the menu is opened again and its new list taken.
		main().findViewById(R.id.action_menu).performClick();
		menu = list(screen(MenuFragment.class));
		tap(menu, 11);
		screen(VideoFragment.class);
		assertEquals("Интервью", selectedTab());
	}

	@Test
	public void settingsSwitchToNightAndScaleTheText() {
		((Toolbar) main().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings).getActionView().performClick();
		Switch night = screen(SettingsFragment.class).getView().findViewById(R.id.switch1);
		// The switch stores true under HIGHT, then the theme turns dark; the dark theme is awaited
		// through its window background.
		night.performClick();
		assertTrue(Paper.book().read("HIGHT", false));
		Host.until("dark theme", () -> {
			TypedValue background = new TypedValue();
			main().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
			return background.data == 0xff000000;
		});

		View settings = screen(SettingsFragment.class).getView();
		SeekBar size = settings.findViewById(R.id.seekBar2);
		TextView title = settings.findViewById(R.id.title);
		// The press lands at the track's left edge and the drag ends at three fifths of the track
		// width, measured between the paddings.
		float y = size.getHeight() / 2f, x = size.getPaddingLeft() + (size.getWidth() - size.getPaddingLeft() - size.getPaddingRight()) * 3 / 5f;
		size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, size.getPaddingLeft(), y, 0));
		size.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		assertEquals(26f, title.getTextSize(), 0.01f); // 20dp scaled by 1.3 at mdpi
		size.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
		// Lifting the finger after this drag stores 3 under SIZE.
		assertEquals(3f, Paper.book().read("SIZE", 0f), 0f);
		// The configuration's font scale then becomes 1.3.
		Host.until("text scale", () -> main().getResources().getConfiguration().fontScale == 1.3f);
	}

	@Test
	public void searchFromTheMenuListsResultsThatOpenTheReaderOrThePlayer() {
		RecyclerView results = search("музе");
		// The query matches both a video and an article.
		assertEquals(List.of("Интервью с директором музея", "Ночь музеев собрала рекордное число посетителей"), texts(results, R.id.title_video));
		tap(results, 0);
		// Result 0, the video, opens the player with vid 7004.
		assertEquals(7004, shadowOf(main()).getNextStartedActivity().getIntExtra("url_video", 0));
		tap(results, 1);
		Intent reader = shadowOf(main()).getNextStartedActivity();
		assertEquals(SlidrActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1007", ((NewsModel.ItemCategory) reader.getSerializableExtra("ARTICLE")).getId());
	}

	@Test
	public void searchWithNoResultSaysNothingWasFound() {
		RecyclerView results = search("жираф");
		assertEquals(0, results.getAdapter().getItemCount());
		// An empty result list also shows this toast.
		assertEquals("Ничего не нашли", ShadowToast.getTextOfLatestToast());
	}

	private MainActivity main() {
		return controller.get();
	}

	/**
	 * Waits until the container holds a resumed fragment of the given type, then casts it. Any
	 * other fragment there keeps the wait going.
	 */
	private <T extends Fragment> T screen(Class<T> type) {
		Host.until(type.getSimpleName(), () -> {
			Fragment f = main().getSupportFragmentManager().findFragmentById(R.id.container);
			return type.isInstance(f) && f.isResumed();
		});
		return type.cast(main().getSupportFragmentManager().findFragmentById(R.id.container));
	}

	private static RecyclerView list(Fragment screen) {
		return screen.getView().findViewById(R.id.recycler_view);
	}

	private static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		Host.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static void tap(RecyclerView list, int position) {
		row(list, position).performClick();
		Host.until("tap", () -> true);
	}

	private static List<String> texts(RecyclerView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static CheckBox box(RecyclerView boxes, int position) {
		return row(boxes, position).findViewById(R.id.checkBox);
	}

	private String favourites() {
		// Gives an empty string when no favourites are stored.
		return Utils.getSharedPreferences(main()).getString(Utils.FAVORITE, "");
	}

	private String selectedTab() {
		TabLayout tabs = main().findViewById(R.id.sliding_tabs);
		// Waits for more than two tabs and a selected index above 1, that is, a category tab.
		Host.until("tabs", () -> tabs.getTabCount() > 2 && tabs.getSelectedTabPosition() > 1);
		return tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
	}

	private RecyclerView search(String query) {
		((Toolbar) main().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
		SearchView box = main().findViewById(R.id.searchView);
		assertEquals(View.VISIBLE, box.getVisibility());
		// The query field is taken as child 1 of the SearchView, so a change in that library's
		// layout moves it.
		EditText field = (EditText) box.getChildAt(1);
		field.setText(query);
		// IME_ACTION_SEARCH submits the query as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView results = list(screen(SearchFragment.class));
		Host.until("results", () -> results.getAdapter() != null);
		return results;
	}
}
