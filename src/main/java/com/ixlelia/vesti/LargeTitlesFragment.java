/*
 * Shows titles in a layout inflated from large_titles_fragment and keeps the news, market and ad
 * lists handed to it by reloadNews. reloadNews stores the three lists and then filters the news
 * items against the current rubric string.
 */
package com.ixlelia.vesti;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.items.AdsItem;
import com.ixlelia.vesti.items.MarketItem;
import com.ixlelia.vesti.items.NewsItem;

import java.util.ArrayList;

public class LargeTitlesFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	private LinearLayout mHeaderContainer;
	private View headerView;

	private TextView headerTitle;

	private TextView headerSubtitle;

	private ImageView headerImage;

	int currentRubricIdTag = 5;
	String currentRubricIdString = "главная";
	int position = 0;
	SwipeRefreshLayout mSwipeRefreshLayout;
	GridView gridView;
	public MainActivity mainActivity;
	ArrayList<NewsItem> _data;
	ArrayList<MarketItem> _marketData;
	ArrayList<AdsItem> _adsData;
	ArrayList<NewsItem> dataForDisplay;
    NewsItem _firstItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TitlesFragment", "onCreate");
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

			return inflater.inflate(R.layout.large_titles_fragment, container,
					false);
	}

	

	@Override
	public void onRefresh() {
		// Only switches the refresh indicator on; no load is started from this callback.
		mSwipeRefreshLayout.setRefreshing(true);

	}

	public void filterFeed(String tag) {
		ArrayList<NewsItem> dataForCurrentRubric = new ArrayList<NewsItem>();
		// _data must be set by reloadNews first, and each itemIdTag must be non-null, because it
		// is both the log message and the receiver of equals.
		for (NewsItem newsItem : _data) {
			Log.d("newsItem", newsItem.itemIdTag);
			if (newsItem.itemIdTag.equals(tag)) {
				dataForCurrentRubric.add(newsItem);
			}
		}

	}

	public void reloadNews(ArrayList<NewsItem> data,
			ArrayList<MarketItem> marketData, ArrayList<AdsItem> adsData) {
		Log.d("TitlesFragment", "reloadNews");
		_data = data;
		_marketData = marketData;
		_adsData = adsData;
		// Filtering uses currentRubricIdString, not the numeric currentRubricIdTag.
		filterFeed(currentRubricIdString);
	}


	public void setOnlineUrl(String onlineUrl) {
	}

	
}
