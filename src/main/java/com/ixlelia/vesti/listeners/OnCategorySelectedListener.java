/*
 * Callback interface handed the Category that a caller reports as selected.
 */
package com.ixlelia.vesti.listeners;

import com.ixlelia.vesti.objects.Category;

public interface OnCategorySelectedListener 
{
	public void onCategorySelected(Category category);
}
