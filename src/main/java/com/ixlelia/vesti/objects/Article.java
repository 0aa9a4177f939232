/*
 * A news article built either from one row of the news provider cursor or from a Parcel. Its
 * fields mirror that row's columns, and mArticleID defines its identity. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them after the type tag, which
 * AbstractArticle.CREATOR has already consumed. Its category is resolved on demand through the
 * application's CategoriesList.
 */
package com.ixlelia.vesti.objects;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import androidx.fragment.app.Fragment;

import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.fragment.NewsTextFragment;
import com.ixlelia.vesti.fragment.NewsTextV2Fragment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class Article extends AbstractArticle 
{
	private Date mDate;
	private String mTitle;
	private int mThumbnailID;
	private int mImageID;
	private String mVideoLink;
	private String mShareLink;
	private int mCategoryID;
	private int mArticleID;
		
	/**
	 * Used only by fromCursor, which assigns the fields directly.
	 */
	private Article() 
	{
		
	}
	
	/**
	 * Two articles are equal when their IDs match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		
		boolean result = false;
		
		if(o instanceof Article)
			result = (((Article) o).mArticleID == this.mArticleID);
		
		return result;
	}
	
	/**
	 * Field order must match writeToParcel; the type tag has already been read by CREATOR.
	 */
	public Article(Parcel in){
		
		mDate = new Date(in.readLong());
		mTitle = in.readString();
		mThumbnailID = in.readInt();
		mImageID = in.readInt();
		mVideoLink = in.readString();
		mShareLink = in.readString();
		mCategoryID = in.readInt();
		mArticleID = in.readInt();

	}
	
	public static Article fromCursor(Cursor cursor){
		
		Article result = new Article();
		
		try {
			// The _date column must match the pattern; an unparsable value falls back to the
			// current time, so the article sorts as newest in its category.
			result.mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("_date")));
		} catch (ParseException e) {
			result.mDate = new Date();
		}
		
		result.mArticleID = cursor.getInt(cursor.getColumnIndex("_id"));
		result.mCategoryID = cursor.getInt(cursor.getColumnIndex("category_id"));
		result.mTitle = cursor.getString(cursor.getColumnIndex("title"));
		result.mThumbnailID = cursor.getInt(cursor.getColumnIndex("thumbnail_id"));
		result.mImageID = cursor.getInt(cursor.getColumnIndex("image_id"));
		result.mVideoLink = cursor.getString(cursor.getColumnIndex("video"));
		result.mShareLink = cursor.getString(cursor.getColumnIndex("url"));
		
		return result;
	}
	
	@Override
	public Date getDate() {
		
		return mDate;
	}

	@Override
	public String getTitle() {
		
		return mTitle;
	}

	@Override
	public int getImageID() {
		
		return mImageID;
	}

	@Override
	public String getVideoLink() {
		
		return mVideoLink;
	}

	@Override
	public String getShareLink() {
		
		return mShareLink;
	}

	@Override
	public Category getCategory(Context ctx) throws XmlPullParserException, IOException {
		
		// Returns null when no category in the list has this ID.
		return ((VestiApplication) ctx.getApplicationContext()).getCategoriesList().getCategoryById(mCategoryID);
	}

	@Override
	public Fragment getFragment() {

		return NewsTextFragment.newInstance(mArticleID);
	}

	@Override
	public Fragment getNewFragment() {

		// Same article ID as getFragment, but opens it in NewsTextV2Fragment.
		return NewsTextV2Fragment.newInstance(mArticleID);
	}

	@Override
	public int getThumbnailID() {
		
		return mThumbnailID;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The type tag from super must precede the fields read by the Parcel constructor.
		super.writeToParcel(dest, flags);
		
		dest.writeLong(mDate.getTime());
		dest.writeString(mTitle);
		dest.writeInt(mThumbnailID);
		dest.writeInt(mImageID);
		dest.writeString(mVideoLink);
		dest.writeString(mShareLink);
		dest.writeInt(mCategoryID);
		dest.writeInt(mArticleID);
	}
}
