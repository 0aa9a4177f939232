/*
 * Fetches the news feed in the background and turns it into items for its delegate. doInBackground
 * reads from the network when a manual load finds a network or an automatic load finds
 * auto-refresh enabled, and otherwise from the stored file. Each entry of the news array becomes a
 * NewsItem, except an entry holding a market object, which yields three MarketItems. After a full
 * parse, the update time and any online_url are saved in shared preferences. onPostExecute then
 * hands the list, possibly empty, to reloadNews on the main thread.
 */
package com.ixlelia.vesti;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlelia.vesti.interfaces.DownloadJSONDelegate;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.MarketItem;
import com.ixlelia.vesti.items.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadJSON extends AsyncTask<Void, Void, Void> {

	DownloadJSONDelegate downloadJSONDelegate;
	ArrayList<Item> itemsList;
	VestiPreferences prefs = VestiPreferences.getInstance();
	boolean isAuto;
	String online_url;
	JSONObject jsonobject;
	JSONArray jsonarray;
	JSONObject jsonAds;

	public DownloadJSON(DownloadJSONDelegate delegate, boolean boolAuto) {
		Log.d("DownloadJSON", "DownloadJSON");
		downloadJSONDelegate = delegate;
		isAuto = boolAuto;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("doInBackground", "DownloadJSON");
		itemsList = new ArrayList<Item>();
		// Both network branches fetch the same URL; they differ only in which preference allows
		// the request.
		if (isAuto == false && prefs.isNetworkAvaliable() == true) {
			Log.d("DownloadJSON", "getJSONfromURL");
			jsonobject = JSONfunctions
					.getJSONfromURL("http://mobile.news-portal.example/android/4.0/json");
		} else if (isAuto == true && prefs.getAutoRefresh() == true) {
			Log.d("DownloadJSON", "getJSONfromURL");
			jsonobject = JSONfunctions
					.getJSONfromURL("http://mobile.news-portal.example/android/4.0/json");
		} else {
			Log.d("DownloadJSON", "getJSONfromFile");
			jsonobject = JSONfunctions.getJSONfromFile();
		}

		

		if (jsonobject != null) {
			try {
				// If news is absent or null, the list stays empty and the preferences are left
				// untouched.
				if (!jsonobject.isNull("news")) {
					jsonarray = jsonobject.getJSONArray("news");
					if (jsonarray != null) {
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject newsObject = jsonarray.getJSONObject(i);
							if (!newsObject.isNull("market")) {

								SimpleDateFormat form = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ssZ");
								// Inserts a colon into single-digit zero-minute offsets, e.g.
								// +0300 becomes +03:00; offsets such as +0530 or -0500 are left as
								// they are.
								String pattern = "\\+0([0-9]){1}00";
								String replace = "+0$1:00";
								String newDate = form.format(new Date())
										.replaceAll(pattern, replace);

								// The same market object is read three times, once per kind, and
								// each item is stamped with the same current-time string.
								MarketItem FOREX = new MarketItem(newsObject
										.getJSONObject("market"), "FOREX",
										newDate);
								itemsList.add(FOREX);
								MarketItem INDEX = new MarketItem(newsObject
										.getJSONObject("market"), "INDEX",
										newDate);
								itemsList.add(INDEX);
								MarketItem MM = new MarketItem(newsObject
										.getJSONObject("market"), "MM", newDate);
								itemsList.add(MM);

							} else {
								NewsItem newsItem_new = new NewsItem(newsObject);
								itemsList.add(newsItem_new);
							}
						}

						// save in shared pref time and online_url
						SharedPreferences.Editor editor = prefs.sharedPreferences
								.edit();
						// Only reached when every entry parsed; a JSONException part-way skips
						// this save but keeps the items already added.
						editor.putLong(VestiPreferences.VESTI_LAST_UPDATE,
								new Date().getTime());
						if (jsonobject.has("online_url")) {
							online_url = jsonobject.getString("online_url");
							editor.putString(VestiPreferences.VESTI_ONLINE_URL, online_url);

						}
						editor.commit();
					}
				}
			} catch (JSONException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void args) {
		Log.d("DownloadFileFromURL", "onPostExecute");
		downloadJSONDelegate.reloadNews(itemsList);
	}
}
