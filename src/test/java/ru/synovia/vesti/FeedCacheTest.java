/*
 * Robolectric tests for the app's HTTP cache held in Room, and for how a news item's category is
 * parsed. Each cache test seeds rows through store, then issues a request through MyApp.getApi()
 * or CacheFirst. It waits until the Got callback records a body or an error. A 304 answer and an
 * unresolved host are served from the stored row, while a 404 or a refused connection reaches
 * onError with a toast. start must run first, so that the activity exists and the remote config
 * has loaded before any request.
 */
package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.synovia.vesti.FeedsTest.db;

import android.app.Activity;

import com.google.gson.GsonBuilder;

import io.paperdb.Paper;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.synovia.vesti.api.CacheFirst;
import ru.synovia.vesti.core.MyCallbackResponse;
import ru.synovia.vesti.model.CacheEntity;
import ru.synovia.vesti.model.LiveModel;
import ru.synovia.vesti.model.NewsModel;
import standin.Host;

/** The rules the feeds rest on: the cache around every request, and the forms of an item's category. */
@RunWith(RobolectricTestRunner.class)
public class FeedCacheTest {
    /**
     * A single item titled "stored", a title the server's feed never has. Seeing it proves the
     * answer was read from the Room row.
     */
    private static final String STORED = "{\"data\":[{\"title\":\"stored\"}]}";
    /**
     * Built anew in start for each test. Got passes it to MyCallbackResponse, and CacheFirst takes
     * it directly.
     */
    private Activity activity;

    @BeforeClass
    public static void resolveAsADevice() {
        // A device keeps the text of a failed lookup ("Unable to resolve host ...") for the next one; the JVM's
        // cache of failures drops it. The app's interceptor retries a failed request once, so the JVM keeps none.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    /**
     * Host.boot comes before the activity is built. The wait on isLoadFirebaseRemoteConfig keeps
     * every test from sending requests before the app has loaded its remote config.
     */
    @Before
    public void start() throws Exception {
        Host.boot();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.until("the remote config", () -> ((MyApp) activity.getApplication()).isLoadFirebaseRemoteConfig);
    }

    @Test
    public void notModifiedIsAnsweredFromRoom() {
        // The URL under which getNewsAll's answer is stored. row looks it up by this exact string.
        String url = "https://storage.newsapp.example/news_last.json";
        Got<NewsModel> first = call(MyApp.getApi().getNewsAll(), NewsModel.class);
        assertEquals("Правительство утвердило бюджет на три года", first.body.getData().get(0).getTitle());
        // Waiting for the row makes sure the first answer was written before store replaces it
        // below.
        Host.until("the stored answer", () -> row(url) != null);
        CacheEntity row = row(url);
        // the stored copy changes, its Last-Modified stays: the server answers 304 and Room the rest
        store(url, STORED, row.lastModified);
        Got<NewsModel> again = call(MyApp.getApi().getNewsAll(), NewsModel.class);
        // Only the body came from Room, so the title is the one in STORED, not the server's.
        assertEquals("stored", again.body.getData().get(0).getTitle());
    }

    @Test
    public void anUnreachableHostIsAnsweredFromRoom() {
        // a host missing from the hosts file does not resolve, as every host on a device without network
        String url = "https://offline.newsapp.example/live.json";
        // No request reaches a server here, so the Last-Modified value only fills the row.
        store(url, "{\"status\":\"stored\"}", "Mon, 20 May 2024 09:00:00 GMT");
        assertEquals("stored", call(MyApp.getApi().getUrlForLive(url), LiveModel.class).body.getStatus());
        // nothing stored: onError, without a toast
        Got<LiveModel> none = call(MyApp.getApi().getUrlForLive("https://offline.newsapp.example/other.json"), LiveModel.class);
        // The failed lookup with no stored copy ends in onError rather than a null body.
        assertTrue(none.error);
        // ShadowToast keeps the last toast shown, so this holds only if no step of this test
        // showed one.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void otherAnswersAndFailuresCallOnErrorWithAToast() {
        // copies are stored, yet neither a 404 nor a refused connection is answered from them
        String missing = "https://storage.newsapp.example/news_id_999.json";
        // Port 1 on localhost refuses the connection, which is a failure other than an unresolved
        // host.
        String refused = "https://localhost:1/live.json";
        store(missing, STORED, "Mon, 20 May 2024 09:00:00 GMT");
        store(refused, "{\"status\":\"stored\"}", "Mon, 20 May 2024 09:00:00 GMT");

        Got<NewsModel> notFound = call(MyApp.getApi().getNewsById(999), NewsModel.class);
        assertTrue(notFound.error);
        assertNull(notFound.body);
        // The toast text is also the assertion message, so a failure shows what was said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("code=404"));

        Got<LiveModel> down = call(MyApp.getApi().getUrlForLive(refused), LiveModel.class);
        assertTrue(down.error);
        assertNull(down.body);
        // The refused-connection toast names the host, localhost.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("localhost"));
    }

    @Test
    public void cacheFirstGivesTheStoredCopyAndNotTheNetworkOne() {
        // The seeded row must sit under the URL CacheFirst asks for, so the URL is built from the
        // server address Paper keeps under url_server.
        String url = Paper.book().read("url_server") + "news_last.json";
        // an old Last-Modified: the server sends its newer feed, which replaces the stored copy
        store(url, STORED, "Thu, 01 Jan 1970 00:00:00 GMT");
        // Collects every title passed to onResponse, so a second call carrying the network answer
        // would show up as a second entry.
        List<String> shown = new ArrayList<>();
        new CacheFirst(activity).getNews(-1, new CacheFirst.CallBack() {
            @Override
            public void onError() {
            }

            @Override
            public void onResponse(NewsModel data) {
                shown.add(data.getData().get(0).getTitle());
            }
        });
        // Once the row changes, the network answer has arrived and been stored. Only then does the
        // single entry prove that onResponse was not called again with it.
        Host.until("the newer feed stored", () -> !row(url).body.equals(STORED));
        assertEquals(List.of("stored"), shown);
    }

    @Test
    public void categoryForms() {
        // Five items: a JSON array, a bare number, a numeric string, an empty string and a missing
        // field.
        String json = "{\"data\":[{\"category\":[5,12]},{\"category\":40},{\"category\":\"3781\"},{\"category\":\"\"},{}]}";
        NewsModel model = new GsonBuilder().registerTypeAdapter(NewsModel.class, new NewsModel.CategoryDeserilizer())
                .create().fromJson(json, NewsModel.class);
        List<List<Integer>> categories = new ArrayList<>();
        for (NewsModel.ItemCategory item : model.getData()) categories.add(item.getMCategory());
        // Every form becomes a list of integers. The empty string and the missing field both give
        // an empty list, not null.
        assertEquals(List.of(List.of(5, 12), List.of(40), List.of(3781), List.of(), List.of()), categories);
    }

    /**
     * Enqueues the Retrofit call with a fresh Got and waits until that Got records a body or an
     * error flag. type is passed on to MyCallbackResponse.
     */
    private <T> Got<T> call(retrofit2.Call<T> call, Class<T> type) {
        Got<T> got = new Got<>(activity, type);
        call.enqueue(got);
        Host.until("the answer", () -> got.body != null || got.error);
        return got;
    }

    /**
     * Room rejects queries on the main thread, so the read runs through db on another thread. It
     * returns null when no row is stored for the URL.
     */
    private static CacheEntity row(String url) {
        return db(() -> MyApp.getDB().getCacheDao().getCache(url));
    }

    /**
     * Replaces any row for the URL. The delete runs before the insert, so the new row never meets
     * an old one with the same URL.
     */
    private static void store(String url, String body, String lastModified) {
        CacheEntity row = new CacheEntity();
        row.url = url;
        row.body = body;
        row.lastModified = lastModified;
        db(() -> {
            MyApp.getDB().getCacheDao().delete(url);
            MyApp.getDB().getCacheDao().insertAll(row);
            return null;
        });
    }

    /**
     * Records the outcome instead of acting on it. call polls body and error to know when the
     * answer is in.
     */
    private static class Got<T> extends MyCallbackResponse<T> {
        T body;
        boolean error;

        Got(Activity activity, Class<T> type) {
            super(activity, type);
        }

        @Override
        public void onResponse(T body) {
            this.body = body;
        }

        @Override
        public void onError() {
            error = true;
        }
    }
}
