/*
 * Fetches a live-stream playlist in the background and passes its stream address to a
 * DownloadOnAirDelegate. doInBackground follows data.playlist.medialist[0].sources.m3u8.auto in
 * the returned JSON, and onPostExecute reports the result on the main thread.
 */
package com.ixlelia.vesti;

import android.os.AsyncTask;
import android.util.Log;

import com.ixlelia.vesti.interfaces.DownloadOnAirDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadOnAir extends AsyncTask<Void, Void, Void> {

	DownloadOnAirDelegate downloadOnAirDelegate;
	boolean isSuccess = false;
	String onAirUrl;

	public DownloadOnAir(DownloadOnAirDelegate delegate) {
		Log.d("DownloadJSON", "DownloadJSON");
		downloadOnAirDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject jsonobject = JSONfunctions
				.getJSONfromURL("http://player.tv-channel.example/iframe/datalive/id/21");
		Log.d("jsonobject", "jsonobject: " + jsonobject);
		if (jsonobject != null) {
			try {
				JSONObject playlistObject = jsonobject.getJSONObject("data")
						.getJSONObject("playlist");
				Log.d("playlistObject", "playlistObject: " + playlistObject);

				JSONArray medialistArray = playlistObject
						.getJSONArray("medialist");
				Log.d("medialistArray", "medialistArray: " + medialistArray);

				JSONObject firstMedialist = medialistArray.getJSONObject(0);
				Log.d("firstMedialist", "firstMedialist: " + firstMedialist);

				// If the download returns null or any step of the path is missing, onAirUrl stays
				// null.
				onAirUrl = firstMedialist.getJSONObject("sources")
						.getJSONObject("m3u8").getString("auto");
				Log.d("onAirUrl", onAirUrl);
			} catch (JSONException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}

		}

		return null;
	}

	@Override
	protected void onPostExecute(Void args) {
		// Called whether or not parsing succeeded, so the delegate must handle a null address.
		downloadOnAirDelegate.onAirUrlDownloaded(onAirUrl);
	}
}
