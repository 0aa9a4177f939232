/*
 * Checks that NewsLoader turns the feed into rows of the app's content provider and into image
 * files, by running the loader and reading back through the ContentResolver. Before each test,
 * boot() calls Host.boot() and takes the Robolectric application and its resolver, which column()
 * then queries. load() runs the loader to completion and hands back the exception it reports, or
 * null when it succeeded. feedAt() points the loader at another address by answering one string
 * resource differently, so the failing-feed tests can check that earlier rows survive a bad load.
 * The last tests check the provider's routing by id, by type and by unknown path, and that
 * deleting an article removes its thumbnail file.
 */
package com.ixlelia.vesti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.database.TableImages;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** NewsLoader's parsing of the stand-in's feed and the provider's queries over what it stored. */
@RunWith(RobolectricTestRunner.class)
public class OldFeedTest {

	/**
	 * Base of every provider address; callers append a path such as "news", "news/<id>" or
	 * "market/<type>".
	 */
	private static final String PROVIDER = "content://com.ixlelia.vesti.Provider/";
	private Application app;
	private ContentResolver resolver;

	@Before
	public void boot() throws Exception {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	/**
	 * Blocks on the loader's result for at most 30 seconds; a longer wait throws TimeoutException
	 * and fails the test, so a hung load cannot stall the run.
	 */
	private Exception load(Context context) throws Exception {
		return new NewsLoader(context).execute().get(30, TimeUnit.SECONDS);
	}

	/** One column of the rows at path, in row order. */
	private List<String> column(String path, String column, String where) {
		// A null projection returns all columns, and where goes in unchanged as the selection. No
		// matching rows gives an empty list, and an unknown column makes getColumnIndexOrThrow
		// throw. The try block closes the cursor even when an assertion inside fails.
		List<String> values = new ArrayList<>();
		try (Cursor c = resolver.query(Uri.parse(PROVIDER + path), null, where, null, null)) {
			while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		return values;
	}

	/** The width in a stored PNG's header. */
	private static int width(String imageId) throws Exception {
		// A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
		// type, so the width is the big-endian int at offset 16, which is ByteBuffer's default
		// order.
		return ByteBuffer.wrap(Files.readAllBytes(TableImages.getImageFile(Integer.parseInt(imageId)).toPath()), 16, 4).getInt();
	}

	/** The app's context with the feed's address replaced by url. */
	private Context feedAt(String url) {
		// Only getResources is overridden. Each call builds a Resources over the same assets,
		// metrics and configuration, which gives url for R.string.api_url and defers every other
		// id to the real resources.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.api_url ? url : super.getString(id);
					}
				};
			}
		};
	}

	@Test
	public void theFeedIsStoredAsArticlesQuotesAdsAndImages() throws Exception {
		// The expected "_date" strings depend on the default zone, so it is fixed to UTC; under
		// another zone the stored text of the same instant would differ.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertNull(load(app));

		// Six articles in the feed give six rows.
		assertEquals(6, column("news", "title", null).size());
		// the tag names the category; the server's time is kept in the device's zone
		assertEquals(List.of("3"), column("news", "category_id", "url like '%/1003.html'"));
		assertEquals(List.of("2013-05-20 03:30:00"), column("news", "_date", "url like '%/1003.html'"));
		assertEquals(List.of("promo"), column("news", "ad_compagin", "url like '%/1003.html'"));
		// Only one article has a non-empty video column, so the selection yields a single value.
		assertEquals(List.of("http://v1.newsapp.example/video/1002.mp4"), column("news", "video", "video != ''"));
		// the four quote arrays become the four market types
		assertEquals(List.of("1380.10", "1405.20"), column("market/2", "open", null));
		assertEquals(List.of("USD/RUB", "EUR/RUB"), column("market/1", "name", null));
		assertEquals(List.of("EUR/USD"), column("market/3", "name", null));
		assertEquals(List.of("137.50", "98.20"), column("market/0", "open", null));
		// thumbnails and the ad's pictures come inside the feed and are written to files
		byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
		for (String id : column("news", "thumbnail_id", null)) {
			byte[] b = Files.readAllBytes(TableImages.getImageFile(Integer.parseInt(id)).toPath());
			assertArrayEquals(png, Arrays.copyOf(b, 4));
		}
		assertEquals(List.of("http://v1.newsapp.example/promo.html"), column("ads", "link", "name = 'promo'"));
		// get(0) takes the only ad row, since the feed carries one campaign.
		String portrait = column("ads", "portrait", null).get(0), landscape = column("ads", "landscape", null).get(0);
		assertNotEquals(portrait, landscape);
		assertTrue(TableImages.getImageFile(Integer.parseInt(portrait)).length() > 0);
		assertTrue(TableImages.getImageFile(Integer.parseInt(landscape)).length() > 0);
		// the feed's portrait picture is 320 wide, its landscape one 480
		assertEquals(320, width(portrait));
		assertEquals(480, width(landscape));
		// The loader also keeps the live stream address in the default shared preferences under
		// "streaming_url".
		assertEquals("http://live.stream.example/live/v1/playlist.m3u8",
				PreferenceManager.getDefaultSharedPreferences(app).getString("streaming_url", null));
	}

	@Test
	public void aSecondLoadReplacesTheRowsAndReusesTheImageRows() throws Exception {
		assertNull(load(app));
		// The thumbnail ids from the first load are kept to compare after the second one.
		List<String> thumbnails = column("news", "thumbnail_id", null);
		assertNull(load(app));
		assertEquals(6, column("news", "title", null).size());
		assertEquals(List.of("1380.10", "1405.20"), column("market/2", "open", null));
		// Still one ad row after two loads, so a load replaces rows rather than appending them.
		assertEquals(1, column("ads", "name", null).size());
		// an image keeps its row, found by its address
		assertEquals(thumbnails, column("news", "thumbnail_id", null));
	}

	@Test
	public void aFeedThatIsNotJsonKeepsTheStoredRows() throws Exception {
		assertNull(load(app));
		// That address serves an HTML page, so parsing fails; the loader returns the JSONException
		// instead of throwing it.
		assertTrue(load(feedAt("http://v1.newsapp.example/promo.html")) instanceof JSONException);
		assertEquals(6, column("news", "title", null).size());
		assertEquals(List.of("1380.10", "1405.20"), column("market/2", "open", null));
	}

	@Test
	public void aFeedWithALaterItemLackingItsTitleKeepsTheStoredRows() throws Exception {
		assertNull(load(app));
		// Reads the same feed file the first load used, from the directory named by the
		// "standin.data" system property.
		JSONObject feed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data"),
				"v1.newsapp.example/api/2.0/news.json")), StandardCharsets.UTF_8));
		// Removing the title from the fourth item (index 3) makes parsing fail only after three
		// items have parsed, so the unchanged counts below show nothing from a partial parse
		// replaced the stored rows.
		feed.getJSONArray("news").getJSONObject(3).remove("title");
		byte[] body = feed.toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port on the loopback address; a backlog of 0 means
		// the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The length is sent up front, and closing the exchange ends the response.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			assertTrue(load(feedAt("http://127.0.0.1:" + server.getAddress().getPort() + "/")) instanceof JSONException);
		} finally {
			// Stopped in finally so the server goes away even when the assertion above fails.
			server.stop(0);
		}
		assertEquals(6, column("news", "title", null).size());
		assertEquals(List.of("1380.10", "1405.20"), column("market/2", "open", null));
		assertEquals(1, column("ads", "name", null).size());
	}

	@Test
	public void theProviderAnswersByIdAndTypeAndDropsTheFilesOfDeletedArticles() throws Exception {
		assertNull(load(app));
		// The database id of the article whose url ends in "/1004.html".
		String id = column("news", "_id", "url like '%/1004.html'").get(0);
		assertEquals(List.of("Сборная вышла в полуфинал"), column("news/" + id, "title", null));
		// "news/<id>" still honours the extra selection; that article has no video, so nothing
		// matches.
		assertEquals(List.of(), column("news/" + id, "title", "video != ''"));
		// A diff starting with "-" is a fall; only one currency pair of type 1 has one.
		assertEquals(List.of("USD/RUB"), column("market/1", "name", "diff like '-%'"));

		int thumbnail = Integer.parseInt(column("news/" + id, "thumbnail_id", null).get(0));
		int other = Integer.parseInt(column("news", "thumbnail_id", "url like '%/1005.html'").get(0));
		// Deleting by id removes one row and that article's thumbnail file, while another
		// article's image file stays.
		assertEquals(1, resolver.delete(Uri.parse(PROVIDER + "news/" + id), null, null));
		assertFalse(TableImages.getImageFile(thumbnail).exists());
		assertTrue(TableImages.getImageFile(other).exists());
		assertEquals(5, column("news", "title", null).size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void theProviderRejectsAnUnknownPath() {
		// A path the provider does not know makes the query throw IllegalArgumentException, which
		// the annotation expects.
		resolver.query(Uri.parse(PROVIDER + "videos"), null, null, null, null);
	}
}
