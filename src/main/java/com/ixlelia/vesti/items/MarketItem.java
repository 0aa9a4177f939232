/*
 * Builds a market-data item from a JSON object, or its text, that holds an array under a key such
 * as "index", "mm" or "forex". setMarket records the key and date, takes the array stored under
 * that key, reorders forex rows so those mentioning RUB come first, and sets a shared tag plus an
 * image URL and title chosen by key. toJSON writes the array back under the same key, and toString
 * returns that JSON text. JSON errors are logged and leave the affected fields unset.
 */
package com.ixlelia.vesti.items;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketItem extends Item{
	
	public String marketKey;
	public JSONArray indexArray;
	
	/**
	 * If the text fails to parse, setMarket never runs and every field, including itemType, stays
	 * null.
	 */
	public MarketItem(String string, String key, String date){
		try {
			JSONObject jsonObject = new JSONObject(string);
			setMarket(jsonObject, key, date);
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public MarketItem(JSONObject item, String key, String date){
		setMarket(item, key, date);
	}
	
	/**
	 * Each element must itself be an array whose first entry is a string; an element that cannot
	 * be read as an array is skipped and is missing from the result.
	 */
	public JSONArray sortRUBJSONArray (JSONArray array) {
		// Sorting value by RUB
		List<JSONArray> jsonTempList = new ArrayList<JSONArray>();
		for (int i = 0; i < array.length(); i++) {
			try {
				jsonTempList.add(array.getJSONArray(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Collections.sort(jsonTempList, new Comparator<JSONArray>() {			
			@Override
			public int compare(JSONArray left, JSONArray right) {
				// Only the first entry of each row is checked for "RUB"; if reading it throws, the
				// pair is treated as equal.
				int retVal = 0;
				try {
					Boolean leftHasRUB = left.getString(0).contains("RUB");
					Boolean rightHasRUB = right.getString(0).contains("RUB");
					if (leftHasRUB && rightHasRUB) 			// both arrays has RUB case
					{
						retVal = 0;
					} else if (leftHasRUB && !rightHasRUB) 	// only left array has RUB
					{
						retVal = -1; 
					} else 									// left array has no RUB
					{
						retVal = 1;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return retVal;
			}
		});
		
		// Wraps the sorted rows in a new JSONArray.
		return new JSONArray(jsonTempList);
	}
	
	public void setMarket(JSONObject item, String key, String date){
		try {
			marketKey = key;
			itemDate = date;
			itemType = ItemType.MARKET_ITEM;
			Log.d("marketDate", itemDate);
			// With the key absent or null, indexArray, tag, URL and title stay null, and toJSON
			// then returns an empty object.
			if(!item.isNull(key)){
				if (key.equalsIgnoreCase("forex")) {
					indexArray = sortRUBJSONArray(item.getJSONArray(key));
				} else {
					indexArray = item.getJSONArray(key);

				}
				// Any key other than the three below still gets this tag but no URL or title.
				itemIdTag = "fininfo";
				if (key.equalsIgnoreCase("index")) {
					itemUrl = "http://media.news.example/iphone/v2/index.jpg";
					itemTitle = "Мировые индексы";
				}
				if (key.equalsIgnoreCase("mm")) {
					itemUrl = "http://media.news.example/iphone/v2/mm.jpg";
					itemTitle = "Курсы акций ММВБ";
				}
				if (key.equalsIgnoreCase("forex")) {
					itemUrl = "http://media.news.example/iphone/v2/forex.jpg";
					itemTitle = "Курсы валют";
				}
			}
			
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public JSONObject toJSON(){
		JSONObject jsonObject = new JSONObject();
		try {
			if(indexArray != null){
				jsonObject.put(marketKey, indexArray);
			}
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public String toString(){
		return toJSON().toString();
	}
}
