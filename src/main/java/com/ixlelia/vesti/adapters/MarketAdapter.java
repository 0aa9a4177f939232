/*
 * Shows market quotes as list rows, one per entry of the MarketItem's indexArray, where each entry
 * is itself a JSON array of columns. getView inflates a fresh market_cell, copies columns 0, 2, 3
 * and 4 into its four text fields and colors the third field by the sign of column 3.
 */
package com.ixlelia.vesti.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.items.MarketItem;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketAdapter extends BaseAdapter{

	Context context;   
    LayoutInflater inflater;
	MarketItem marketItem;
	
	public MarketAdapter(Context _context, MarketItem _marketItem) {
		marketItem = _marketItem;
		context = _context;
		  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count follows indexArray, so every position passed to getView is a valid index
		// into it.
		return marketItem.indexArray.length();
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
		View itemView = inflater.inflate(R.layout.market_cell, parent, false);
		
		try{
		JSONArray currentArray = marketItem.indexArray.getJSONArray(position);
		
		Log.d("currentArray",currentArray.toString());
		Log.d("value1",currentArray.getString(2));
		
		TextView value1 = (TextView) itemView.findViewById(R.id.marketValue1);
		value1.setText(currentArray.getString(0));
		
		TextView value2 = (TextView) itemView.findViewById(R.id.marketValue2);
		value2.setText(currentArray.getString(2));
		
		TextView value3 = (TextView) itemView.findViewById(R.id.marketValue3);
		value3.setText(currentArray.getString(3));
		
		// Column 3 is parsed as a number: "1.25" turns green, while "0" and "-0.4" both fall to
		// the red branch.
		if(Float.parseFloat(currentArray.getString(3)) > 0)
			value3.setTextColor(context.getResources().getColor(R.color.green));
		else
			value3.setTextColor(context.getResources().getColor(R.color.market_red));
		
		TextView value4 = (TextView) itemView.findViewById(R.id.marketValue4);
		value4.setText(currentArray.getString(4));
		
		}catch (JSONException e) {
            // A missing column or an entry that is not an array lands here, and the cell is still
            // returned with whatever fields were filled before the failure.
            Log.e("Error", e.getMessage()); 
            e.printStackTrace();
		}
		
		return itemView;
	}
	
	
}
