/*
 * Holds the app's feed state in one shared instance. loadFeed starts a DownloadJSON task, and its
 * reloadNews callback stores the parsed items in data and asks MainActivity to reload the title
 * fragment. Pull-to-refresh reaches onRefresh, which calls loadFeed again. dataForPart filters
 * data by item tag for one section, and positionOfNewsItemById uses that filter to find a story's
 * index within its section and to set currentPartId. getOnAirData separately fetches a live-stream
 * playlist and stores its stream address in onAirURL, so mainActivity must be set before any feed
 * download completes.
 */
package com.ixlelia.vesti;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;

import com.ixlelia.moscow24.base.HttpGetServiceAsync;
import com.ixlelia.moscow24.base.HttpServiceListener;
import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.customViews.EnablingSwipeRefreshLayout;
import com.ixlelia.vesti.fragments.TitlePageFragment;
import com.ixlelia.vesti.interfaces.DownloadJSONDelegate;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.NewsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager implements DownloadJSONDelegate, SwipeRefreshLayout.OnRefreshListener {

    public static String VESTI_ADS_URL = "http://mobile.news-portal.example/android/4.0/ads";
	public JSONObject jsonAds;
	public String currentTag = "новости дня";
    public int currentPartId = 0;
	public boolean isTablet;
	public boolean isPortrait;
	public boolean isAppInitRun = true;
	public String[] mScreenTitles = { "Новости", "Экономика", "Спорт", "Рынки",
			"Вести.NET", "Кино" };
	/**
	 * Entries 0 to 5 line up with mScreenTitles by index; the last entry has no title and its
	 * items are folded into section 0 by dataForPart.
	 */
	public String[] mPartsArray = { "новости дня", "экономика", "спорт",
			"fininfo", "vesti_net", "vesti_kino", "главная" };
	public boolean isRefreshing = false;
	public int cellHeight;
	public int imageHeight;
	public int imageWidth;
	public ArrayList<Item> data;
	public ArrayList<Item> dataForDetails; // data for current part
	public MainActivity mainActivity;
	public TitlePageFragment titlePageFragment;
	public int positionToScroll = -1;
	public EnablingSwipeRefreshLayout mSwipeRefreshLayout;
	public String onAirURL = "";

	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static DataManager ourInstance = new DataManager();

	public static DataManager getInstance() {
		return ourInstance;
	}

	private DataManager() {
	}

	public void loadFeed() {
		Log.d("loadFeed", "loadFeed");
		// Stays true until reloadNews clears it, which happens on every completed task, including
		// one that parsed nothing.
		isRefreshing = true;
		// false marks a manual load, so DownloadJSON uses the network whenever it is available and
		// otherwise falls back to the stored file.
		new DownloadJSON(this, false)
				.execute();
	}

	// ************ DownloadJSONDelegate start section ********************//

	@Override
	public void reloadNews(ArrayList<Item> newData) {
		Log.d("DataManager", "reloadNews");
		Log.d("DataManager", "data" + newData.toString());
		// Replaces the whole list, possibly with an empty one; dataForDetails is not recomputed
		// here and keeps the previous filter result until filterFeed runs.
		data = newData;
		isRefreshing = false;
		mainActivity.reloadTitleFragment();
	}

	// ************ DownloadJSONDelegate end section ********************//

	public void filterFeed(String tag) {
		dataForDetails = dataForPart(tag);
	}

	// ************ SwipeRefreshLayout.OnRefreshListener start section
	// ********************//
	@Override
	public void onRefresh() {
		Log.d("dataManager", "onRefresh");
		loadFeed();
	}

	// ************ SwipeRefreshLayout.OnRefreshListener end section
	// ********************//

	public ArrayList<Item> dataForPart(String tag) {
		// A fresh list is returned on each call, so callers can change it without affecting data.
		ArrayList<Item> dataForCurrentRubric = new ArrayList<Item>();
		if (data == null || data.size() == 0) {
			Log.d("dataForPart", " data == null || data.size() == 0 ");
			return dataForCurrentRubric;
		} else {
			Log.d("dataForPart", " data " + data);
			Log.d("dataForPart", "data.size" + String.valueOf(data.size()));

			Log.d("filterFeedTag", tag);
			for (Item newsItem : data) {
				// Case-sensitive match, and tag must be non-null because it is the receiver of
				// equals.
				if (tag.equals(newsItem.itemIdTag)) {
					dataForCurrentRubric.add(newsItem);
				}
				// add main page
				if (tag.equals(mPartsArray[0])) {
					String additionalTag = mPartsArray[mPartsArray.length - 1];
					if (additionalTag.equals(newsItem.itemIdTag)) {
						dataForCurrentRubric.add(newsItem);
					}
				}

			}

			Log.d("dataForPart", "dataForCurrentRubric " + dataForCurrentRubric);
			return dataForCurrentRubric;
		}
	}

	/**
	 * pos must be 0 to 5, because it also indexes the six-entry mScreenTitles.
	 */
	public ArrayList<Item> dataForPart(int pos) {
		Log.d("dataForPart(int pos)", "dataForPart(int pos)");
		Log.d("mPartsArray", "mPartsArray " + mPartsArray[pos]);
		Log.d("mScreenTitles", "mScreenTitles +" + mScreenTitles[pos]);
		return dataForPart(mPartsArray[pos]);
	}

	public void setRubricIdString(String tag) {
		Log.d("TitlesFragment", "SetRubricIdString");
		currentTag = tag;
		filterFeed(currentTag);
	}

	/**
	 * Case-insensitive lookup that returns the index in mPartsArray, or -1 when no entry matches.
	 */
	private int itemIdTagToPartId(String itemIdTag) {
		Log.d("itemIdTagToPartId", "itemIdTag:  " + itemIdTag);
		int len = mPartsArray.length;
		for (int i = 0; i < len; i++) {
			if (mPartsArray[i].equalsIgnoreCase(itemIdTag)) {
				Log.d("itemIdTagToPartId", "result:  " + i);
				return i;
			}
		}
		return -1;
	}

public int positionOfNewsItemById(String id){
    // Stays -1 when no news item has the id; it is bumped to 0 once a match is found.
    int result = -1;
    NewsItem neededItem = null;
    // data must already be loaded here; the loop reads it without a null check.
    for (Item item: data){
        if (item.itemType == Item.ItemType.NEWS_ITEM){
            NewsItem newsItem = (NewsItem)item;
            if (newsItem.newsId.equalsIgnoreCase(id)){
                neededItem = newsItem;
                result++;
                break;
            }

        }
    }
    if (neededItem != null){
        // Side effect: the matched story's section becomes the current part.
        currentPartId = itemIdTagToPartId(neededItem.itemIdTag);
        ArrayList<Item> dataForNeededPart = dataForPart(currentPartId);
        // The index counts every item in the section list, including non-news items, so it matches
        // positions in lists built by dataForPart.
        for (int i=0; i<dataForNeededPart.size(); i++){
            Item item = dataForNeededPart.get(i);
            if (item.itemType == Item.ItemType.NEWS_ITEM){
                NewsItem newsItem = (NewsItem)item;
                if (newsItem.newsId.equalsIgnoreCase(id)){
                    return i;
                }
            }
        }
    }
    return  result;
}


	public void getOnAirData() {
		HttpGetServiceAsync asyncTask = new HttpGetServiceAsync(new HttpServiceListener() {

			@Override
			public void httpServicePreExecute() {

			}

			@Override
			public void httpServiceOnResponseSuccess(String data) {
				// The response is read along data.playlist.medialist[0].sources.m3u8.auto; a
				// missing step or an empty response leaves onAirURL unchanged, initially empty.
				if (data != null) {
					try {
						JSONObject jsonData = new JSONObject(data);
						JSONObject playlistObject = jsonData.getJSONObject(
								"data").getJSONObject("playlist");

						JSONArray medialistArray = playlistObject
								.getJSONArray("medialist");
						JSONObject firstMedialist = medialistArray
								.getJSONObject(0);

						onAirURL = firstMedialist.getJSONObject("sources")
								.getJSONObject("m3u8").getString("auto");

					} catch (JSONException e) {
						Log.e("Error", e.getMessage());
						e.printStackTrace();
					}
				}

			}

			@Override
			public void httpServiceOnResponseFailure() {

			}
		});
		String request = "https://player.broadcaster.example/iframe/datalive/id/21/sid/rutv";
		asyncTask.execute(request);
	}

}
