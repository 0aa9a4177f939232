/*
 * List entry that is not an article; toString names numbers 0, 1 and 2 "refresh", "rate" and
 * "share", and returns an empty string for any other number.
 */
package com.ixlelia.vesti.items;

public class AdditionalItem extends Item{
	
public int itemNum;
	
	public AdditionalItem(int num){
		itemType = ItemType.ADDITIONAL_ITEM;
		itemNum = num;
	}
	
	public String toString(){
		String string= new String();
		if(itemNum == 0) string = "refresh";
		else if(itemNum == 1) string = "rate";
		else if(itemNum == 2) string = "share";
		return string;
	}
}
