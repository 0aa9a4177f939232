// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (old API): defaults come from an XML resource; there is no server, so fetch fails.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;
	private final FirebaseApp app;
	private final Map<String, String> defaults = new HashMap<>();

	private FirebaseRemoteConfig(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseRemoteConfig getInstance() {
		if (instance == null || instance.app != FirebaseApp.getInstance()) {
			instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
		}
		return instance;
	}

	/** Developer mode only changes fetch throttling, and nothing is fetched here. */
	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
	}

	/** Reads {@code <defaultsMap><entry><key/><value/></entry></defaultsMap>}. */
	public void setDefaults(int xmlResId) {
		XmlResourceParser parser = app.getApplicationContext().getResources().getXml(xmlResId);
		try {
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
					key = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
					value = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
					defaults.put(key, value);
					key = null;
					value = null;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new RuntimeException(e);
		} finally {
			parser.close();
		}
	}

	public Task<Void> fetch(long cacheExpirationSeconds) {
		return Tasks.forException(new Exception("No Remote Config server to fetch from"));
	}

	/** Nothing is ever fetched, so there is nothing to activate and getString gives the defaults. */
	public boolean activateFetched() {
		return false;
	}

	public String getString(String key) {
		String value = defaults.get(key);
		return value != null ? value : "";
	}
}
