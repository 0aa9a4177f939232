package com.ixlelia.vesti.items;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Item {
	
	public String itemIdTag;
	
	public String itemUrl;
	
	public String itemTitle;
	
	public String itemDate;
	
	public ItemType itemType;
	
	
	public String dateFromString(Context context){
		SimpleDateFormat form = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");
		// Turns an offset like "+03:00" or "-05:30" into "+0300" or "-0530", and a closing "Z"
		// (UTC) into "+0000", so that the Z pattern can parse it.
		String dateS = itemDate.replaceAll("([+-][0-9]{2}):([0-9]{2})$", "$1$2").replaceAll("Z$", "+0000");
		Date date = null;
		try {
			date = form.parse(dateS);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing failed, date is null and format throws. Month names follow the default
		// locale.
		SimpleDateFormat fmt = new SimpleDateFormat("dd MMMM, HH:mm");
		return fmt.format(date);
	}
	
	public enum ItemType
	{
	    MARKET_ITEM,  
	    NEWS_ITEM,
	    ADDITIONAL_ITEM
	}
}
