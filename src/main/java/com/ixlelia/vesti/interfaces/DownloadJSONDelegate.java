/*
 * Callback contract handing a list of items to its implementer.
 */
package com.ixlelia.vesti.interfaces;

import com.ixlelia.vesti.items.Item;

import java.util.ArrayList;

public interface DownloadJSONDelegate {
	public void reloadNews(ArrayList<Item> items);
}
