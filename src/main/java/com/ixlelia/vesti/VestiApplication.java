package com.ixlelia.vesti;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ixlelia.vesti.objects.CategoriesList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Application class the old screens reach through static calls. The app's own application
 * extends it, so the instance is the running application.
 */
public class VestiApplication extends MultiDexApplication {

	private static VestiApplication instance;
	private CategoriesList categoriesList;

	public VestiApplication() {
		instance = this;
	}

	public static VestiApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Analytics event. The old analytics service is not part of this build, so it is only logged.
	 */
	public void trackEvent(String category, String action, String label) {
		Log.d("VestiApplication", "event: " + category + " / " + action + " / " + label);
	}

	/**
	 * The categories of R.xml.categories, parsed on first use.
	 */
	public CategoriesList getCategoriesList() throws XmlPullParserException, IOException {
		if (categoriesList == null)
			categoriesList = new CategoriesList(this);
		return categoriesList;
	}
}
