/*
 * Supplies grid cells built from a list of Items, handing news items to NewsCard and building
 * action tiles itself. As NewsCardDelegate it gives NewsCard the activity and inflater it needs.
 * Every getView call builds a new view: news items become cards, additional items become colored
 * tiles with an icon, a caption and a click action, and any other type becomes an empty View.
 */
package com.ixlelia.vesti.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.NewsCard;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiPreferences;
import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.interfaces.NewsCardDelegate;
import com.ixlelia.vesti.items.AdditionalItem;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.NewsItem;

import java.util.ArrayList;

public class NewsGridAdapter extends BaseAdapter implements NewsCardDelegate{

	MainActivity mainActivity;
	LayoutInflater inflater;
	ArrayList<Item> data;
	
	public NewsGridAdapter(MainActivity activity, ArrayList<Item> newsList) {
		data = newsList;
		mainActivity = activity;
		inflater = (LayoutInflater) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}
	
	
	@Override
	public MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return inflater;
	}


	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		
		Item item = data.get(position);
		if( item.itemType == Item.ItemType.ADDITIONAL_ITEM ){
			AdditionalItem additionalItem = (AdditionalItem) item;
			
			final int itemNum = additionalItem.itemNum;
			// Inflating with a null parent drops the root layout params from the XML, so the next
			// line sets them, making the tile full width and DataManager's cellHeight tall to
			// match the other cells.
			result = inflater.inflate( R.layout.additional_item, null );
			result.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, DataManager.getInstance().cellHeight ) );
			LinearLayout linearLayout = (LinearLayout) result.findViewById(R.id.additionalLayout);
			String[] allColors = mainActivity.getResources().getStringArray(R.array.colors);
			
			// itemNum indexes both the colors and the additional_text arrays, so it must be below
			// the length of each; Color.parseColor accepts a string such as "#336699" and throws
			// IllegalArgumentException for anything it cannot parse.
			linearLayout.setBackgroundColor(Color.parseColor(allColors[additionalItem.itemNum]));
			
			ImageView image = (ImageView) result.findViewById(R.id.additionalImage);
			TextView titleTextView = (TextView) result.findViewById(R.id.titleTextView);
			
			String[] additionalTextArray = mainActivity.getResources().getStringArray(R.array.additional_text); 
			titleTextView.setText(additionalTextArray[additionalItem.itemNum]);
			
			VestiPreferences.getInstance().setTextStyleFromPrefsWithoutColor(titleTextView, 1, true);
	        
			// The same itemNum picks the icon and the action: 0 asks the activity to rate, 1
			// refreshes through DataManager and 2 shares.
			switch (itemNum) {
			case 0:
				image.setImageResource(R.drawable.aditional_rate);
				result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainActivity.doRate();
					}
				});
				break;
			case 1:
				image.setImageResource(R.drawable.aditional_refresh);
				result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataManager.getInstance().onRefresh();
					}
				});
				break;
			case 2:
				image.setImageResource(R.drawable.aditional_share);
				result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainActivity.doShare();
					}
				});
				break;
			
			// Any other number keeps the color and caption but gets no icon set here and no click
			// listener.
			default:
				Log.d("NewsGridAdapterOnClick", "incorrectNum");
				break;
			}
			
		}
		else if( item.itemType == Item.ItemType.NEWS_ITEM )
			result = NewsCard.newsCard( (NewsItem)data.get( position ), this, parent, false );
		else
			result = new View( mainActivity );
		
		return result; 
	}

}
