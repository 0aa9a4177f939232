/*
 * Binds a list of news Items to two row layouts and opens the details screen for a tapped row.
 * getItemViewType picks the layout, and getView inflates it only when no recycled view is passed
 * in. The child views are cached in a ViewHolder stored as the view's tag, then the title, date,
 * image and video icon are filled for the current item.
 */
package com.ixlelia.vesti.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.VestiPreferences;
import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.NewsItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter{

	LayoutInflater inflater;
	ArrayList<Item> data;
	MainActivity mainActivity;
	DataManager dataManager;
	
	VestiPreferences prefs = VestiPreferences.getInstance();
	
	String TAG = "NewsAdapter";
	
	public NewsAdapter(MainActivity activity, ArrayList<Item> newsList) {
		data = newsList;
		mainActivity = activity;
		inflater = (LayoutInflater) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		dataManager = DataManager.getInstance();
		
	}
	
	/**
	 * Returns 1 for the first row and for any market item, which use first_news_cell, and 0 for
	 * all other rows; getViewTypeCount returns 2, so the list reuses each layout only for rows of
	 * the same type.
	 */
	@Override
	public int getItemViewType(int position) {
		Log.d(TAG,"getItemViewType");
		boolean firstcell = false;
		Item resultp = data.get(position);
		 
		if( position == 0 
				|| resultp.itemType == Item.ItemType.MARKET_ITEM ){
			firstcell = true;
			Log.d("NewsAdapter", "firstcell  " + position);
		}
		else{
			firstcell = false;
		}
		return firstcell ? 1: 0;
	}

	/**
	 * Holds the child views found once at inflation, so rebinding a recycled row needs no
	 * findViewById calls.
	 */
	static class ViewHolder {
		public int type;
		protected TextView title, date;
		protected ImageView image, videoIcon;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	
	
	@Override
	public View getView( int position, View convertView, ViewGroup viewGroup ) {
		int type =  getItemViewType(position);
		ViewHolder viewHolder;
        if ( convertView == null )
        {
        	viewHolder = new ViewHolder();
        	if (type == 0) 
    			convertView = inflater.inflate( R.layout.news_cell, viewGroup, false );
    		else 
    			convertView = inflater.inflate( R.layout.first_news_cell, viewGroup, false );
    			
        	viewHolder.date = (TextView) convertView.findViewById(R.id.newsDate);
        	viewHolder.title = (TextView) convertView.findViewById(R.id.newsTitle);
        	viewHolder.image = (ImageView) convertView.findViewById(R.id.newsImage);
        	viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
        	viewHolder.type = type;
        	// Text styles are set only at inflation and recycled views keep them, which holds up
        	// because a view is reused only for rows of its own type.
        	if (type == 0) 
    			prefs.setTextStyleFromPrefs(viewHolder.title, 2, true);
    		else 
    			prefs.setTextStyleFromPrefsWithoutColor(viewHolder.title, 6, true);
    		
        	prefs.setTextStyleFromPrefsWithoutColor(viewHolder.date, -4, true);
    		
        	convertView.setTag(viewHolder);
        }else
        {
        	viewHolder = (ViewHolder) convertView.getTag();
        }

		Item resultp = data.get(position);
		viewHolder.title.setText( resultp.itemTitle );
		
		viewHolder.date.setText(resultp.dateFromString(mainActivity));
		
		Picasso.with(VestiApplication.getAppContext()).load(resultp.itemUrl).fit().centerCrop().placeholder(R.drawable.image_placeholder_new).into(viewHolder.image);
				
		// The listener is replaced on every bind, so a recycled view opens the item it now shows
		// rather than the one it was first built for; the copy is final so the anonymous class can
		// capture it.
		final int finalPosition = position;
		
		// The icon is visible only for a NewsItem whose newsVideo is set; INVISIBLE rather than
		// GONE keeps its space, so the row layout does not shift.
		if (resultp instanceof NewsItem)
			if (((NewsItem)resultp).newsVideo == null)
				viewHolder.videoIcon.setVisibility(View.INVISIBLE);
			else
				viewHolder.videoIcon.setVisibility(View.VISIBLE);
		else
			viewHolder.videoIcon.setVisibility(View.INVISIBLE);
		
		convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mainActivity.showDetails(finalPosition);
        }
        
        });
        
		return convertView;
	}

	
}
