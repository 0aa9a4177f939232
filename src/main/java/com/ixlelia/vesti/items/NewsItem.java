/*
 * Copies a news JSON object into Item fields and back again. setNews reads date, tag, image and
 * title as required keys; if one is missing, the JSONException is logged and the fields after it
 * stay unset. video, link, id and fulltext are optional, with link defaulting to "req" and id to
 * "0". toJSON writes the same keys, adding fulltext, video and market only when set, and toString
 * returns that text.
 */
package com.ixlelia.vesti.items;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem extends Item{
	
	public String newsId;
	public String newsVideo;
	public String newsLink;
	public String newsFulltext;
	public JSONObject newsMarket;
	
	public NewsItem(JSONObject item){
		setNews(item);
	}
	
	public NewsItem(String string){
		// Set before parsing, so text that fails to parse still yields an item typed NEWS_ITEM.
		itemType = ItemType.NEWS_ITEM;
		try {
			JSONObject jsonObject = new JSONObject(string);
			setNews(jsonObject);
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void setNews(JSONObject item){
		try {
			itemType = ItemType.NEWS_ITEM;
			itemDate = item.getString("date");
			itemIdTag = item.getString("tag");
				if(itemIdTag.equalsIgnoreCase("главная")){
					//переименование заголовка с "главная" в "новости дня" 
					itemIdTag = "новости дня";
				}
			itemUrl = item.getString("image");
			itemTitle = item.getString("title");
			if (!item.isNull("video")) {
				newsVideo = item.getString("video");
			}
			if (!item.isNull("link")) {
				newsLink = item.getString("link");
			} else { 
				// toJSON writes these defaults back, so a round trip turns a missing link into
				// "req" and a missing id into "0".
				newsLink = "req";
			}
			if (!item.isNull("id")) {
				newsId = item.getString("id");
				
			} else { 
				newsId = "0";
				
			}
			if (!item.isNull("fulltext")) {
				newsFulltext = item.getString("fulltext");
			}
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public JSONObject toJSON(){
		JSONObject jsonObject = new JSONObject();
		
		try {
				jsonObject.put("date", itemDate);
				jsonObject.put("tag", itemIdTag);
				jsonObject.put("image", itemUrl);
				jsonObject.put("title", itemTitle);
				jsonObject.put("link", newsLink);
				jsonObject.put("id", newsId);
				if(newsFulltext != null){
					jsonObject.put("fulltext", newsFulltext);
				}
				if(newsVideo != null){
					jsonObject.put("video", newsVideo);
				}
				if(newsMarket != null){
					jsonObject.put("market", newsMarket);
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
