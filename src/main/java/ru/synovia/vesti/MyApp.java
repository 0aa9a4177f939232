/*
 * Sets up process-wide services when the application starts and holds the shared network client
 * and database. onCreate initializes crash reporting, analytics, fonts, key-value storage and the
 * Room database, subscribes to push topics, and registers an observer on the process lifecycle.
 * Each time the app comes to the foreground, the observer fetches remote config, stores the server
 * URLs it contains, and rebuilds the Retrofit client through initRetrofit, which then notifies a
 * registered RemoteConfig listener. Static getApi and getDB give other code the current client and
 * database, and every client built here carries the interceptor that adds a conditional-request
 * header from the cache table.
 */
package ru.synovia.vesti;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.ixlelia.vesti.VestiApplication;
import androidx.room.Room;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;
import io.paperdb.Paper;

import java.io.IOException;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.synovia.vesti.api.CategoryApi;
import ru.synovia.vesti.core.MyDatabase;
import ru.synovia.vesti.core.Utils;
import ru.synovia.vesti.model.CacheEntity;
import ru.synovia.vesti.model.NewsModel;
import ru.synovia.vesti.model.SettingsModel;

import trikita.log.Log;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyApp extends VestiApplication {

	/**
	 * Replaced by initRetrofit after each remote-config completion, and built lazily by getApi
	 * while still null.
	 */
	private static CategoryApi categoryApi;
	// Adds If-Modified-Since from the cached entry so the server can answer 304
	private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			try {
				// Only the cache lookup key is switched to https; the outgoing request keeps its
				// own scheme, so an http and an https form of one URL share a cache row.
				String URL = request.url().toString().replace("http:", "https:");
				CacheEntity cacheEntity = getDB().getCacheDao().getCache(URL);
				if (cacheEntity != null) {
					String lastModified = cacheEntity.lastModified;
					Request modifiedRequest = request.newBuilder()
							.addHeader("If-Modified-Since", lastModified)
							.build();
					return chain.proceed(modifiedRequest);
				}
			} catch (Exception e) {
				// A lookup failure, such as getDB still returning null before onCreate has built
				// the database, is only logged, and the request then goes out unchanged below.
				Log.e(request.url().toString(), e);
			}


			return chain.proceed(request);
		}
	};
	/**
	 * Built once in onCreate; getDB returns null before that.
	 */
	private static MyDatabase myDatabase;
	private MoveToForeground onMoveToForeground;
	private RemoteConfig remoteConfig;
	/**
	 * Set true after the first remote-config completion, whether the fetch succeeded or failed,
	 * and never reset here.
	 */
	public boolean isLoadFirebaseRemoteConfig;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;
	LifecycleObserver lifecycleObserver = new LifecycleObserver() {
		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		public void onMoveToForeground() {
			Log.d("___________onMoveToForeground");

			// The listener runs before the fetch starts, so it still sees the URLs stored by the
			// previous fetch.
			if (onMoveToForeground != null) onMoveToForeground.onMoveToForeground();

			mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.setDeveloperModeEnabled(false)
					.build();
			mFirebaseRemoteConfig.setConfigSettings(configSettings);
			mFirebaseRemoteConfig.setDefaults(R.xml.settings);

			// Value is in seconds: a fetch within ten seconds of the last one is answered from the
			// local config cache rather than the server.
			long cacheExpiration = 10;
			mFirebaseRemoteConfig.fetch(cacheExpiration)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							if (task.isSuccessful()) {
								Log.d("Fetch Succeeded");
								// After config data is successfully fetched, it must be activated before newly fetched
								// values are returned.
								mFirebaseRemoteConfig.activateFetched();
							} else {
								Log.d("Fetch Failed");
							}
							// Reached on failure too, in which case the value read is the last
							// activated one or the default from R.xml.settings.
							String json = mFirebaseRemoteConfig.getString("settings");
							Log.d("settings", json);
							SettingsModel settings = new Gson().fromJson(json, SettingsModel.class);
							Paper.book().write("url_server", settings.data_url);
							Paper.book().write("data_url_test", settings.data_url_test);
							Log.d("Fetch", settings.data_url, settings.data_url_test);

							isLoadFirebaseRemoteConfig = true;
							// Rebuilding is what makes a new base URL take effect; a CategoryApi
							// reference taken earlier from getApi keeps the old one.
							initRetrofit();
						}
					});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(getApplicationContext());
		Fabric.with(this, new Crashlytics());
		// Must come before any Paper read, including those in getApi, initRetrofit and the
		// lifecycle observer.
		Paper.init(getApplicationContext());

		YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000").build();
		YandexMetrica.activate(getApplicationContext(), config);
		YandexMetrica.enableActivityAutoTracking(this);


		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("Roboto-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		// Seeds the favorite value only when none is stored or it is empty, so an existing value
		// survives restarts.
		if (Utils.getSharedPreferences(this).getString(Utils.FAVORITE, "").equals("")) {
			Utils.getSharedPreferencesEditor(this).putString(Utils.FAVORITE, "d5ad3781a").apply();
		}

		// Must exist before the first network call, because the interceptor reads the cache table
		// through getDB.
		myDatabase = Room.databaseBuilder(this, MyDatabase.class, "vesti").build();


		// ON_START of the process lifecycle fires when the first activity starts and again after
		// each return from background, so the config fetch repeats on every foreground visit.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

		subscribe();


	}

	private void initRetrofit() {
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR);
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(NewsModel.class, new NewsModel.CategoryDeserilizer())
				.create();

		// Uses the built-in URL when no fetch has ever stored one.
		String url_server = Paper.book().read("url_server", "https://storage.newsapp.example/");

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(url_server)
				.client(httpClient.build())
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();

		categoryApi = retrofit.create(CategoryApi.class);
		// The listener is called from the remote-config completion callback, after categoryApi
		// already points at the new base URL.
		if (remoteConfig != null) remoteConfig.onRemoteConfig();
	}

	private void subscribe() {
		subscribeToTopic("all_platforms");
		subscribeToTopic("all_android");

		// Removes the device from the test topic on every launch.
		unsubscribeToTopic("test");

		TimeZone timeZone = TimeZone.getDefault();
		boolean gmtPlus03_00 = timeZone.getDisplayName(false, TimeZone.SHORT).contains("GMT+03:00");
		String topic;

		// Yekaterinburg
		boolean gmtPlus05_00 = timeZone.getDisplayName(false, TimeZone.SHORT).contains("GMT+05:00");
		// Later checks override earlier ones: for a display name containing GMT+07:00 this line
		// gives moscow_timezone, the next gives krasnoyarsk_timezone, and the +09 and +12 checks
		// leave it; an offset not listed stays moscow_timezone.
		topic = gmtPlus05_00 ? "yekaterinburg_timezone" : "moscow_timezone";

		// Krasnoyarsk
		boolean gmtPlus07_00 = timeZone.getDisplayName(false, TimeZone.SHORT).contains("GMT+07:00");
		topic = gmtPlus07_00 ? "krasnoyarsk_timezone" : topic;

		// Chita
		boolean gmtPlus09_00 = timeZone.getDisplayName(false, TimeZone.SHORT).contains("GMT+09:00");
		topic = gmtPlus09_00 ? "chita_timezone" : topic;

		// Petropavlovsk-Kamchatsky
		boolean gmtPlus12_00 = timeZone.getDisplayName(false, TimeZone.SHORT).contains("GMT+12:00");
		topic = gmtPlus12_00 ? "petropavlovsk-kamchatsky_timezone" : topic;

		subscribeToTopic(topic);
	}

	private void subscribeToTopic(final String topicName) {
		FirebaseMessaging.getInstance().subscribeToTopic(topicName)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							Log.d("подписались на ", topicName);
						} else {
							Log.d("не подписались на ", topicName);
						}
					}
				});
	}

	private void unsubscribeToTopic(final String topicName) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							Log.d("отписались от ", topicName);
						} else {
							Log.d("не отписались от ", topicName);
						}
					}
				});
	}

	/**
	 * Builds the same client as initRetrofit but does not notify the listener; before the first
	 * remote-config completion it uses the URL stored by an earlier run or the default.
	 */
	public static CategoryApi getApi() {
		if (categoryApi == null) {
			OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
			httpClient.addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR);
			Gson gson = new GsonBuilder()
					.registerTypeAdapter(NewsModel.class, new NewsModel.CategoryDeserilizer())
					.create();
			String url_server = Paper.book().read("url_server", "https://storage.newsapp.example/");

			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(url_server)
					.client(httpClient.build())
					.addConverterFactory(GsonConverterFactory.create(gson))
					.build();

			categoryApi = retrofit.create(CategoryApi.class);
		}
		return categoryApi;
	}

	public static MyDatabase getDB() {
		return myDatabase;
	}

	public void setOnMoveToForeground(MoveToForeground onMoveToForeground) {
		this.onMoveToForeground = onMoveToForeground;
	}

	public void setOnRemoteConfig(RemoteConfig remoteConfig) {
		this.remoteConfig = remoteConfig;
	}

	/**
	 * After this, initRetrofit finishes without calling any listener.
	 */
	public void removeOnRemoteConfig() {
		remoteConfig = null;
	}


	public static Boolean isNight() {
		// Returns false when the flag has never been written.
		return Paper.book().read("HIGHT", false);
	}


	/**
	 * Invoked on each foreground entry, before the config fetch starts.
	 */
	public interface MoveToForeground {
		public void onMoveToForeground();
	}

	/**
	 * Called at the end of each initRetrofit, once the new client is in place.
	 */
	public interface RemoteConfig {
		public void onRemoteConfig();
	}
}
