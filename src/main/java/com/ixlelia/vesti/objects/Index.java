/*
 * A group of market index rows, shown in the feed as an entry in the market category. fromContext
 * builds up to four groups, one per provider market URI, and drops any group that has no rows.
 * Every group shares a single date read from preferences. getIndexes turns the cursor rows into
 * IndexItem objects. The Parcel form follows the type tag written by super: date, title, image,
 * category, then the typed list of items. Index groups have no thumbnail, video or share link.
 */
package com.ixlelia.vesti.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.fragment.IndexesListFragment;
import com.ixlelia.vesti.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class Index extends AbstractArticle 
{	
	private Date mDate;
	private String mTitle;
	private int mImageID;
	private int mCategoryID;
	private ArrayList<IndexItem> mIndexes;
		
	private Index() 
	{
		
	}
	
	/**
	 * Two groups with the same title are equal, whatever items they hold.
	 */
	@Override
	public boolean equals(Object o) {
		
		boolean result = false;
		
		if(o instanceof Index)
			result = (((Index) o).mTitle.equals(mTitle));
		
		return result;
	}
	
	/**
	 * Reads in writeToParcel order; readTypedList fills the fresh list using IndexItem.CREATOR.
	 */
	public Index(Parcel in){
		
		mDate = new Date(in.readLong());
		mTitle = in.readString();
		mImageID = in.readInt();
		mCategoryID = in.readInt();
		mIndexes = new ArrayList<Index.IndexItem>();
		in.readTypedList(mIndexes, IndexItem.CREATOR);
	}
	
	/**
	 * One index row kept as the strings read from the cursor; the fields start as empty strings
	 * until they are assigned.
	 */
	public static class IndexItem implements Parcelable
	{
		public String mName = "";
		public String mStart = "";
		public String mEnd = "";
		public String mDiff = "";
		public String mWhen = "";
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The field order must match createFromParcel below.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
			dest.writeString(mName);
			dest.writeString(mStart);
			dest.writeString(mEnd);
			dest.writeString(mDiff);
			dest.writeString(mWhen);
		}
		
		public static final Parcelable.Creator<IndexItem> CREATOR = new Parcelable.Creator<IndexItem>() {
	        public IndexItem createFromParcel(Parcel in) {
	            
	        	IndexItem result = new IndexItem();
	        	
	        	result.mName = in.readString();
	        	result.mStart = in.readString();
	        	result.mEnd = in.readString();
	        	result.mDiff = in.readString();
	        	result.mWhen = in.readString();
	        	
	            return result;
	        }

	        public IndexItem[] newArray(int size) {
	            return new IndexItem[size];
	        }
	    };
	}
		
	/**
	 * Queried in the order index, mm, rts, forex; the groups share a category and a date, so the
	 * stable sort in getArticles keeps that order among them.
	 */
	public static Uri mIndexUri = Uri.parse("content://com.ixlelia.vesti.Provider/market/2");
	public static Uri mMmUri = Uri.parse("content://com.ixlelia.vesti.Provider/market/1");
	public static Uri mForexUri = Uri.parse("content://com.ixlelia.vesti.Provider/market/3");
	public static Uri mRtsUri = Uri.parse("content://com.ixlelia.vesti.Provider/market/0");
	
	public static ArrayList<Index> fromContext(final Context context){
		
		ArrayList<Index> result = new ArrayList<Index>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing preference gives 0, the epoch, so these groups sort last within the market
		// category.
		Date date = new Date(prefs.getLong(Constants.PREFERENCES_INDEXES_DATE, 0));
		
		Index item = new Index();
		
		item.mDate = date;
		item.mImageID = R.drawable.index;
		item.mCategoryID = CategoriesList.CATEGORY_MARKET;
		item.mTitle = context.getString(R.string.title_index);
		item.mIndexes = getIndexes(context, mIndexUri);
		
		// Empty groups are skipped, so the result holds between zero and four groups.
		if(item.mIndexes.size() > 0)
			result.add(item);
		
		item = new Index();
		
		item.mDate = date;
		item.mCategoryID = CategoriesList.CATEGORY_MARKET;
		item.mImageID = R.drawable.mm;
		item.mTitle = context.getString(R.string.title_mm);
		item.mIndexes = getIndexes(context, mMmUri);
		
		if(item.mIndexes.size() > 0)
			result.add(item);
		
		item = new Index();
		
		item.mDate = date;
		item.mCategoryID = CategoriesList.CATEGORY_MARKET;
		item.mTitle = context.getString(R.string.title_rts);
		item.mImageID = R.drawable.rts;
		item.mIndexes = getIndexes(context, mRtsUri);
		
		if(item.mIndexes.size() > 0)
			result.add(item);
		
		item = new Index();

		item.mDate = date;
		item.mCategoryID = CategoriesList.CATEGORY_MARKET;
		item.mTitle = context.getString(R.string.title_forex);
		item.mImageID = R.drawable.forex;
		item.mIndexes = getIndexes(context, mForexUri);
		
		if(item.mIndexes.size() > 0)
			result.add(item);
		
		return result;
	}
	
	private static ArrayList<IndexItem> getIndexes(final Context context, Uri uri){
		
		ArrayList<IndexItem> result = new ArrayList<Index.IndexItem>();
		
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		
		// The columns name, open, close, _when and diff map to the item's fields.
		while(cursor.moveToNext()){
		
			IndexItem item = new IndexItem();

			item.mName = cursor.getString(cursor.getColumnIndex("name"));
			item.mStart = cursor.getString(cursor.getColumnIndex("open"));
			item.mEnd = cursor.getString(cursor.getColumnIndex("close"));
			item.mWhen = cursor.getString(cursor.getColumnIndex("_when"));
			item.mDiff = cursor.getString(cursor.getColumnIndex("diff"));

			result.add(item);
		}
		
		cursor.close();
		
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
	public int getThumbnailID() {
		
		// No thumbnail; with null links, isVideoAvailable and isShareAvailable are both false.
		return 0;
	}
	
	@Override
	public String getVideoLink() {
		
		return null;
	}

	@Override
	public String getShareLink() {
		
		return null;
	}

	@Override
	public Category getCategory(Context ctx) throws XmlPullParserException,
			IOException {
		
		return ((VestiApplication) ctx.getApplicationContext()).getCategoriesList().getCategoryById(mCategoryID);
	}

	@Override
	public Fragment getFragment() {
		
		// The fragment receives this group's rows and title.
		return IndexesListFragment.newInstance(mIndexes, getTitle());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		super.writeToParcel(dest, flags);
		
		dest.writeLong(mDate.getTime());
		dest.writeString(mTitle);
		dest.writeInt(mImageID);
		dest.writeInt(mCategoryID);
		// Paired with readTypedList in the Parcel constructor.
		dest.writeTypedList(mIndexes);
	}
}
