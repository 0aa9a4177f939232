/*
 * Builds a fixed set of three market cards, each showing a date, a title and an image for one item
 * plus that item's quote rows. Every card holds two copies of the same rows, a compact block and a
 * full block, and a click on the card swaps which one is shown and resizes the surrounding block.
 * Rows are read from the item's indexArray as in MarketAdapter: columns 0, 2, 3 and 4, with column
 * 3 colored by its sign.
 */
package com.ixlelia.vesti.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.VestiPreferences;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.MarketItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketExpandableAdapter extends BaseAdapter{

	Context context;   
    LayoutInflater inflater;
    ArrayList<Item> marketList;
    VestiPreferences prefs = VestiPreferences.getInstance();
    
    public MarketExpandableAdapter(Context _context, ArrayList<Item> _marketList) {
    	context = _context;
		  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  marketList = _marketList;
	}

	@Override
	public int getCount() {
		// The count is fixed, so marketList must hold at least three items or marketList.get in
		// getView throws IndexOutOfBoundsException.
		return 3;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("MarketExpandableAdapter", "getView");
		View itemView = inflater.inflate(R.layout.market_big_cell, parent, false);
		Item marketItem = marketList.get(position);
		
		TextView date = (TextView) itemView.findViewById(R.id.newsDate);
		prefs.setTextStyleFromPrefs(date, 0, true);
		date.setText(marketItem.dateFromString(context));
		
		TextView title = (TextView) itemView.findViewById(R.id.newsTitle);
		prefs.setTextStyleFromPrefs(title, 2, true);
		title.setText(marketItem.itemTitle);
		
		ImageView image = (ImageView) itemView.findViewById(R.id.newsImage);
		// Picasso shows the placeholder until the image at itemUrl arrives, then scales it to the
		// view with fit and centerCrop.
		Picasso.with(VestiApplication.getAppContext()).load(marketItem.itemUrl).fit().centerCrop().placeholder(R.drawable.image_placeholder_new).into(image);
		
		LinearLayout marketLayout = (LinearLayout) itemView.findViewById(R.id.marketBlockView);
		LinearLayout marketLayoutSmall = (LinearLayout) itemView.findViewById(R.id.marketBlockViewSmall);
		// The cast requires the item at this position to be a MarketItem; any other Item subclass
		// throws ClassCastException.
		JSONArray indexArray = ((MarketItem) marketItem).indexArray;
		
		// The first pass fills the compact block; each row needs its own inflated market_cell,
		// since a view can have only one parent.
		for (int i = 0; i < indexArray.length(); i++) {
			try{
				View marketView = inflater.inflate(R.layout.market_cell, parent, false);
				JSONArray currentArray = indexArray.getJSONArray(i);
				
				TextView value1 = (TextView) marketView.findViewById(R.id.marketValue1);
				value1.setText(currentArray.getString(0));
				
				TextView value2 = (TextView) marketView.findViewById(R.id.marketValue2);
				value2.setText(currentArray.getString(2));
				
				TextView value3 = (TextView) marketView.findViewById(R.id.marketValue3);
				value3.setText(currentArray.getString(3));
				
				if(Float.parseFloat(currentArray.getString(3)) > 0)
					value3.setTextColor(context.getResources().getColor(R.color.green));
				else
					value3.setTextColor(context.getResources().getColor(R.color.market_red));
				
				TextView value4 = (TextView) marketView.findViewById(R.id.marketValue4);
				value4.setText(currentArray.getString(4));
				
				// Compact rows get a 20-pixel minimum height, half of the 40 used in the full
				// block.
				marketView.setMinimumHeight(20);
				
				marketLayoutSmall.addView(marketView);
				}catch (JSONException e) {
		            // A bad entry drops only that one row, and the loop goes on with the next
		            // index.
		            Log.e("Error", e.getMessage()); 
		            e.printStackTrace();
				}
		}
		
		// The second pass builds the same rows again for the full block shown when the card is
		// expanded.
		for (int i = 0; i < indexArray.length(); i++) {
			try{
				View marketView = inflater.inflate(R.layout.market_cell, parent, false);
				JSONArray currentArray = indexArray.getJSONArray(i);
				
				TextView value1 = (TextView) marketView.findViewById(R.id.marketValue1);
				value1.setText(currentArray.getString(0));
				
				TextView value2 = (TextView) marketView.findViewById(R.id.marketValue2);
				value2.setText(currentArray.getString(2));
				
				TextView value3 = (TextView) marketView.findViewById(R.id.marketValue3);
				value3.setText(currentArray.getString(3));
				
				if(Float.parseFloat(currentArray.getString(3)) > 0)
					value3.setTextColor(context.getResources().getColor(R.color.green));
				else
					value3.setTextColor(context.getResources().getColor(R.color.market_red));
				
				TextView value4 = (TextView) marketView.findViewById(R.id.marketValue4);
				value4.setText(currentArray.getString(4));
				
				marketLayout.addView(marketView);
				marketView.setMinimumHeight(40);
				}catch (JSONException e) {
		            Log.e("Error", e.getMessage()); 
		            e.printStackTrace();
				}
		}
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View card) {
				Log.d("MarketExpandableAdapter", "onClick");
				// Views are looked up from the clicked card, which is the itemView this listener
				// was set on, so each card toggles only its own blocks.
				LinearLayout marketLayout = (LinearLayout) card.findViewById(R.id.marketBlockView);
				LinearLayout marketLayoutSmall = (LinearLayout) card.findViewById(R.id.marketBlockViewSmall);
				LinearLayout blokMarket = (LinearLayout) card.findViewById(R.id.marketBlock);
				
				// A GONE full block means the card is collapsed, so this branch expands it, hides
				// the compact rows and lets marketBlock wrap its content.
				if(marketLayout.getVisibility() == View.GONE){
					marketLayout.setVisibility(View.VISIBLE);
					marketLayoutSmall.setVisibility(View.GONE);
					
					// These are LinearLayout params, so marketBlock must sit in a LinearLayout;
					// the weight of 4.0 and the margins of 6, 2, 4, 2 pixels match in both
					// branches, and only the height differs.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				            LinearLayout.LayoutParams.MATCH_PARENT, 
				            LinearLayout.LayoutParams.WRAP_CONTENT, 
				            4.0f
				    );
				    params.setMargins(6, 2, 4, 2);
				    
				    blokMarket.setLayoutParams(params);
					
				}else{
				// Collapsing reverses the swap and sets marketBlock back to MATCH_PARENT height,
				// so it fills the space its weight gives it.
				marketLayout.setVisibility(View.GONE);
				marketLayoutSmall.setVisibility(View.VISIBLE);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.MATCH_PARENT, 
			            LinearLayout.LayoutParams.MATCH_PARENT, 
			            4.0f
			    );
			    params.setMargins(6, 2, 4, 2);
			    
			    blokMarket.setLayoutParams(params);
			    blokMarket.invalidate();
				}
			}
		});
		
		return itemView;
	}

}
