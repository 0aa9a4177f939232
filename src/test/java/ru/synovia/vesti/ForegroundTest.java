package ru.synovia.vesti;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.synovia.vesti.FeedsTest.NEWS_TOP;
import static ru.synovia.vesti.FeedsTest.db;
import static ru.synovia.vesti.FeedsTest.list;
import static ru.synovia.vesti.FeedsTest.shown;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Host;

/** LoadVestiVideo: on each return to the foreground the feeds are fetched again. A class of its own, as the
 * process lifecycle follows only the JVM's first application. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h840dp-xhdpi")
public class ForegroundTest {

    @Test
    public void feedsAreFetchedAgainWhenTheAppReturnsToTheForeground() throws Exception {
        Host.boot();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        RecyclerView before = shown(main, NEWS_TOP);
        // a category that no page on screen has asked for
        String culture = "https://storage.newsapp.example/news_id_40.json";
        assertNull(db(() -> MyApp.getDB().getCacheDao().getCache(culture)));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        Host.until("the feeds fetched again", () -> db(() -> MyApp.getDB().getCacheDao().getCache(culture)) != null);
        Host.until("the tabs built again", () -> list(main) != null && list(main) != before);
        shown(main, NEWS_TOP);

        // the user backs out of the app, then starts it again while its process lives
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown(Robolectric.buildActivity(MainActivity.class).setup().visible().get(), NEWS_TOP);
    }
}
