/*
 * Mutable holder for one category's ID, title, color, drawable, tag name and sort order, filled by
 * CategoriesList while it parses and read by the lookups and the article sort.
 */
package com.ixlelia.vesti.objects;

import android.graphics.drawable.Drawable;

public class Category
{
	private int mId;
	private String mTitle;
	private int mColor;
	private Drawable mDrawable;
	private String mTagName;
	/**
	 * The ascending sort key used by CategoriesList and by AbstractArticle.getArticles.
	 */
	private int mOrder;
	
	public void setTagName(String tagName) {
		this.mTagName = tagName;
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	public int getColor()
	{
		return mColor;
	}

	public String getTagName() {
		
		return mTagName;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}
	
	public int getOrder(){
		
		return mOrder;
	}

	public void setID(int mId) {
		this.mId = mId;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public void setDrawable(Drawable mDrawable) {
		this.mDrawable = mDrawable;
	}

	public int getID() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}
}
