/*
 * Builds the tablet header from tab_header, which has one large card slot and two rows for small
 * cards. setUpData fills these slots in order from the start of the item list. The header serves
 * as the NewsCardDelegate that NewsCard uses to inflate cards and to reach MainActivity on tap.
 * When its size changes, it writes its new height into the title page fragment, so mainActivity
 * must be assigned before setUpData or the first layout pass.
 */
package com.ixlelia.vesti;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.interfaces.NewsCardDelegate;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.NewsItem;

import java.util.ArrayList;

public class HeaderForTablet extends LinearLayout implements NewsCardDelegate {
	LinearLayout secondLinearLayout;
	LinearLayout firstLinearLayout;
	FrameLayout frameLayout;
	boolean isPortrait;
	ArrayList<NewsItem> data;
	public MainActivity mainActivity;
	LayoutInflater inflater;

	@Override
	public MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return inflater;
	}

	public HeaderForTablet(Context context) {
		this(context, null);
	}

	public HeaderForTablet(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HeaderForTablet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		Log.d("HeaderForTablet", "init HeaderForTablet");
		// The context must be an Activity, since the cast is unconditional; setUpViews must come
		// after this inflation so the containers exist.
		inflater = ((Activity) getContext()).getLayoutInflater();
		inflater.inflate(R.layout.tab_header, this, true);
		setUpViews();
	}

	/**
	 * 
	 * @param _data
	 * @return count of newscards
	 */
	public int setUpData(ArrayList<Item> _data) {
		Log.d("setUpData", "start");
		Log.d("setUpData", "data  " + _data);
		// Cards are placed in order: item 0 in the big slot, items 1 and 2 in the first row, items
		// 3 and 4 in the second. Filling stops at the first position that is missing or not a
		// NewsItem. Example: news, market, news gives one card and returns 1.
		int newsCardCount = 0;
		// While a details pane is shown on the tablet, nothing is added and 0 is returned.
		if (mainActivity.withDetailsTablet == false) {
			Log.d("HeaderForTablet", "setUpData");
			if (_data.size() >= 1 && _data.get(0) instanceof NewsItem) {
				newsCardCount += 1;
				View item = NewsCard.newsCard(((NewsItem) _data.get(0)), this, null,
						true);
				frameLayout.addView(item);

				if (_data.size() >= 2 && _data.get(1) instanceof NewsItem) {
					newsCardCount += 1;
					item = NewsCard.newsCard(((NewsItem) _data.get(1)), this, null,
							false);
					firstLinearLayout.addView(item);
					if (_data.size() >= 3 && _data.get(2) instanceof NewsItem) {
						newsCardCount += 1;
						item = NewsCard.newsCard(((NewsItem) _data.get(2)), this, null,
								false);
						firstLinearLayout.addView(item);

						// When findViewById found no second row, the count stops at 3.
						if (secondLinearLayout != null) {
							if (_data.size() >= 4 && _data.get(3) instanceof NewsItem) {
								newsCardCount += 1;
								item = NewsCard.newsCard(((NewsItem) _data.get(3)), this,
										null, false);
								secondLinearLayout.addView(item);
								if (_data.size() >= 5
										&& _data.get(4) instanceof NewsItem) {
									newsCardCount += 1;
									item = NewsCard.newsCard(((NewsItem) _data.get(4)), this,
											null, false);
									secondLinearLayout.addView(item);

								}
							}
						}
					}

				}

			}
		}
		return newsCardCount;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		Log.d("onSizeChanged", "new " + yNew + "old " + yOld);
		// Example: a new height of 300 stores 302.
		mainActivity.titlePageFragment.measureHeaderHeight = yNew + 2;
	}

	private void setUpViews() {
		Log.d("HeaderForTablet", "setUpViews");
		frameLayout = (FrameLayout) findViewById(R.id.bigCellContainer);
		firstLinearLayout = (LinearLayout) findViewById(R.id.smallCellFirstContainer);
		secondLinearLayout = (LinearLayout) findViewById(R.id.smallCellSecondContainer);
	}
}
