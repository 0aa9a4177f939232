/*
 * Robolectric tests that open MainActivity on a phone-sized screen and check its news and video
 * tab pages. They cover the first list shown, grid spans and item decorations, row texts, the
 * share and bookmark buttons, pull-to-refresh and the favourite tabs. The static helpers find the
 * resumed CategoryFragment by walking nested fragment managers, wait until its RecyclerView starts
 * with an expected title, and scroll rows into view before reading them. Other test classes reuse
 * NEWS_TOP, list, shown and db. start boots Host and builds a visible activity before each test.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import io.paperdb.Paper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.synovia.vesti.adapter.MarginItemLandDecoration;
import ru.synovia.vesti.adapter.MarginItemPhoneDecoration;
import ru.synovia.vesti.adapter.MarginItemPortTableDecoration;
import ru.synovia.vesti.fragment.CategoryFragment;
import ru.synovia.vesti.model.NewsModel;
import standin.Host;
import standin.StandInServer;

/** The news and video tabs of MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h840dp-xhdpi")
public class FeedsTest {
    /**
     * The title of the first news item in the server's feed. shown waits for it to know the news
     * list has loaded.
     */
    static final String NEWS_TOP = "Правительство утвердило бюджет на три года";
    /**
     * The title of the first video item, waited for after switching to the video tab.
     */
    private static final String VIDEO_TOP = "Обзор футбольного тура";
    private MainActivity main;

    @Before
    public void start() throws Exception {
        Host.boot();
        // visible() attaches the window, which list needs: it accepts only page views attached to
        // a window.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void newsTabs() throws Exception {
        // Waits for the default news page before any assertion.
        RecyclerView list = shown(main, NEWS_TOP);
        assertEquals("Главные", tabs(main).getTabAt(tabs(main).getSelectedTabPosition()).getText());
        assertMenu(main);
        // a phone: the header and items from 5 on take the row, items 1-4 stand two a row
        assertEquals(List.of(4, 2, 2, 2, 2, 4), spans(list, 6));
        // Only decoration 0 is checked; its class depends on the screen form.
        assertTrue(list.getItemDecorationAt(0) instanceof MarginItemPhoneDecoration);
        View header = row(list, 0);
        assertEquals("Расходы на науку вырастут на десятую часть.", text(header, R.id.desc));
        // The picture arrives later than the row, so its drawable is waited for rather than read
        // at once.
        Host.until("the header picture", () -> ((ImageView) header.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals("Парламент принял закон о цифровых услугах", text(row(list, 1), R.id.title_video));
        // Row 5 is a plain item, which shows its category name.
        assertEquals("Общество", text(row(list, 5), R.id.category));

        // Sharing item 1002 sends its title, a space and its page URL.
        assertSharesAndBookmarks(main, row(list, 0), "1002", NEWS_TOP + " https://storage.newsapp.example/pages/news/1002.html");

        // a pull on the list asks the network again and binds the answer
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field. Renaming that field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // A refresh installs a new adapter, so a change of adapter identity tells when the new
        // answer is bound.
        RecyclerView.Adapter<?> before = list.getAdapter();
        // onRefresh is called directly, skipping the gesture that would start the spinner, so the
        // spinner is started by hand. The app is then expected to stop it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.until("the refreshed feed", () -> list.getAdapter() != before);
        assertFalse(swipe.isRefreshing());

        // a pull while the network is down stops the spinner too
        StandInServer.stop();
        try {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            Host.until("the spinner stopped", () -> !swipe.isRefreshing());
        } finally {
            // The server is restarted even if the wait fails, so later tests still reach it.
            StandInServer.start();
        }
    }

    @Test
    public void videoTabs() {
        // The news list must be loaded before switching to video.
        shown(main, NEWS_TOP);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_video);
        RecyclerView list = shown(main, VIDEO_TOP);
        assertEquals("Главные", tabs(main).getTabAt(tabs(main).getSelectedTabPosition()).getText());
        // Tab index 2 carries Репортажи.
        assertEquals("Репортажи", tabs(main).getTabAt(2).getText());
        assertMenu(main);
        // a phone: a plain list without margins
        assertEquals(LinearLayoutManager.class, list.getLayoutManager().getClass());
        // The phone video list has no decoration at all.
        assertEquals(0, list.getItemDecorationCount());
        View header = row(list, 0);
        // The header row shows its time text.
        assertEquals("02:00", text(header, R.id.time));
        Host.until("the header picture", () -> ((ImageView) header.findViewById(R.id.imageView)).getDrawable() != null);
        View second = row(list, 1);
        assertEquals("Интервью с директором музея", text(second, R.id.title_video));
        assertEquals("Интервью", text(second, R.id.category));
        assertEquals("10:12", text(second, R.id.time));

        // The second row, item 2004, is shared and bookmarked in the same way as the news header.
        assertSharesAndBookmarks(main, second, "2004",
                "Интервью с директором музея https://storage.newsapp.example/pages/video/2004.html");

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_vesti);
        shown(main, NEWS_TOP);
        // the pages of the tabs left went with them: only the page on screen is resumed
        assertEquals(1, pages(main.getSupportFragmentManager()).stream().filter(Fragment::isResumed).count());
    }

    @Test
    public void favouriteTabsKeepTheItemsOfFavouriteCategories() {
        // the favourites first set by the app: categories 5 and 3781 ("d5ad3781a")
        shown(main, NEWS_TOP);
        // Tab 0 is the favourites tab.
        tabs(main).getTabAt(0).select();
        // 1002 is in both, 1011 in 5 and 12; 1012, with an empty category, in none
        assertEquals(List.of(NEWS_TOP, "Парламент принял закон о цифровых услугах", "Министры обсудили региональную политику",
                "Биржевые индексы выросли по итогам недели", "Цены на овощи снизились второй месяц подряд",
                "Новые правила парковки вступят в силу летом"), titles(shown(main, NEWS_TOP)));

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_video);
        shown(main, VIDEO_TOP);
        tabs(main).getTabAt(0).select();
        // Only two video items fall in the favourite categories.
        assertEquals(List.of("Репортаж из зала заседаний", "Экономист о ценах и доходах"),
                titles(shown(main, "Репортаж из зала заседаний")));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
    public void tabletGrids() {
        // a tablet in landscape: the header takes the row, items 1-4 stand four a row, the rest two
        RecyclerView news = shown(main, NEWS_TOP);
        // Span sizes for positions 0 to 5 on the landscape tablet grid.
        assertEquals(List.of(4, 1, 1, 1, 1, 2), spans(news, 6));
        assertTrue(news.getItemDecorationAt(0) instanceof MarginItemLandDecoration);
        // The header's line view is visible in this layout.
        assertEquals(View.VISIBLE, row(news, 0).findViewById(R.id.line).getVisibility());

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_video);
        RecyclerView video = shown(main, VIDEO_TOP);
        // On the tablet the video header spans 2 columns and each item 1.
        assertEquals(List.of(2, 1, 1), spans(video, 3));
        assertTrue(video.getItemDecorationAt(0) instanceof MarginItemPortTableDecoration);
    }

    /**
     * Both the live and the search actions must be in the toolbar on each bottom tab.
     */
    private static void assertMenu(MainActivity main) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_live));
        assertNotNull(menu.findItem(R.id.action_search));
    }

    /**
     * A share click must start a chooser that wraps an ACTION_SEND intent whose text is shared.
     * Two bookmark clicks toggle the item into Paper's bookmarks and out again. The first check
     * passes only if the list held nothing else before.
     */
    private static void assertSharesAndBookmarks(MainActivity main, View row, String id, String shared) {
        row.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shared, send.getStringExtra(Intent.EXTRA_TEXT));

        View bookmark = row.findViewById(R.id.btn_bookmark);
        bookmark.performClick();
        assertEquals(List.of(id), bookmarks());
        bookmark.performClick();
        assertEquals(List.of(), bookmarks());
    }

    private static List<String> bookmarks() {
        List<String> ids = new ArrayList<>();
        // The default argument gives an empty list when bookmarks were never written.
        for (NewsModel.ItemCategory item : Paper.book().<List<NewsModel.ItemCategory>>read("bookmarks", new ArrayList<>())) {
            ids.add(item.getId());
        }
        return ids;
    }

    private static TabLayout tabs(MainActivity main) {
        return main.findViewById(R.id.sliding_tabs);
    }

    /** The list of the tab page on screen (the pager resumes only that page). */
    static RecyclerView list(MainActivity main) {
        for (Fragment f : pages(main.getSupportFragmentManager())) {
            // Being resumed is not enough: the view must also exist and be attached. The first
            // page meeting all three conditions is the one returned.
            if (f.isResumed() && f.getView() != null && f.getView().isAttachedToWindow()) {
                return f.getView().findViewById(R.id.recycler_view);
            }
        }
        // null while no page is on screen; shown keeps waiting in that case.
        return null;
    }

    /** The tab pages in a fragment manager and in those of its fragments. */
    static List<CategoryFragment> pages(FragmentManager manager) {
        List<CategoryFragment> pages = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            // Recurses into the child manager of every fragment that is not a page, so pages
            // hosted inside tab fragments are found. The children of pages are not searched.
            if (f instanceof CategoryFragment) pages.add((CategoryFragment) f); else pages.addAll(pages(f.getChildFragmentManager()));
        }
        return pages;
    }

    /** Waits for the page on screen to show a list that starts with the given title. */
    static RecyclerView shown(MainActivity main, String first) {
        // The list is looked up again on each poll, since a refresh or a tab switch can replace
        // it.
        Host.until("a list starting with " + first, () -> {
            RecyclerView list = list(main);
            if (list == null || list.getAdapter() == null) return false;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            // Position 0 has a holder only once it is laid out, so null means "not yet".
            return holder != null && first.equals(text(holder.itemView, R.id.title_video));
        });
        // Looked up once more after the wait, which returns the list that passed the check.
        return list(main);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the row is
        // scrolled to first.
        list.scrollToPosition(position);
        Host.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Each position is scrolled to in turn, so the whole adapter is read, not only the rows on
        // screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(row(list, i), R.id.title_video));
        return titles;
    }

    private static List<Integer> spans(RecyclerView list, int count) {
        // The cast fails on a LinearLayoutManager, so only grid lists may be passed.
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        List<Integer> spans = new ArrayList<>();
        // Asks the lookup for the first count positions: a count of 6 gives the spans of positions
        // 0 to 5.
        for (int i = 0; i < count; i++) spans.add(grid.getSpanSizeLookup().getSpanSize(i));
        return spans;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Room refuses the main thread. */
    static <T> T db(java.util.concurrent.Callable<T> work) {
        // Runs the work on a new thread and blocks on its result. Any exception comes back wrapped
        // in a RuntimeException, so callers need no throws clause.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
