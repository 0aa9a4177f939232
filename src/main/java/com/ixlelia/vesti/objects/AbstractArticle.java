/*
 * Base type for feed entries, which are either news articles read from a content provider or
 * groups of market index rows, and which can be parcelled behind a leading type tag. writeToParcel
 * writes that tag. Each subclass calls it first and then appends its own fields. CREATOR reads the
 * tag back and hands the rest of the Parcel to the matching subclass constructor, which reads the
 * fields in the same order. getArticles merges the provider articles with the Index groups and
 * sorts them by category order, then newest first.
 */
package com.ixlelia.vesti.objects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractArticle implements Parcelable 
{
	private final static int TYPE_UNDEFINED = 0;
	private final static int TYPE_ARTICLE = 1;
	private final static int TYPE_INDEXES = 2;
	
	public static final Parcelable.Creator<AbstractArticle> CREATOR = new Parcelable.Creator<AbstractArticle>() {
        public AbstractArticle createFromParcel(Parcel in) {

        	int typeID = in.readInt();

        	AbstractArticle result = null;

        	// An unknown or TYPE_UNDEFINED tag falls through and returns null, so the tag must
        	// match the one the subclass wrote.
        	switch(typeID){
        	case TYPE_ARTICLE:
        		result = new Article(in);
        		break;

        	case TYPE_INDEXES:
        		result = new Index(in);
        		break;

        	}
        	
            return result;
        }

        public AbstractArticle[] newArray(int size) {
            return new AbstractArticle[size];
        }
    };
    public abstract Date getDate();

    public abstract Category getCategory(Context ctx) throws XmlPullParserException, IOException;
    public abstract String getTitle();
    public abstract int getImageID();
    
    public abstract int getThumbnailID();
    public abstract String getVideoLink();
    public abstract String getShareLink();
    
    public abstract Fragment getFragment();
    
    /**
     * By default this returns the same fragment as getFragment; Article overrides it with a
     * different fragment type.
     */
    public Fragment getNewFragment()
    {
    	return getFragment();
    }
    
    /**
     * True only for a non-null, non-empty link; Index always returns null here, so its groups
     * never report a video.
     */
    public boolean isVideoAvailable()
    {
    	return ((null != getVideoLink()) && !TextUtils.isEmpty(getVideoLink()));
    }
    
    public boolean isShareAvailable()
    {
    	return ((null != getShareLink()) && !TextUtils.isEmpty(getShareLink()));
    }
    
    private static Uri mArticlesUri = Uri.parse("content://com.ixlelia.vesti.Provider/news");
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The tag must come first in the Parcel, because CREATOR reads it before any subclass
		// field.
		if(this instanceof Article)
			dest.writeInt(TYPE_ARTICLE);

		else if(this instanceof Index)
			dest.writeInt(TYPE_INDEXES);
		else
			dest.writeInt(TYPE_UNDEFINED);
	}
	
	public static ArrayList<AbstractArticle> getArticles(final Context context)
	{
		ArrayList<AbstractArticle> result = new ArrayList<AbstractArticle>();
		
		// Each row becomes an Article through Article.fromCursor, and the cursor is closed before
		// the Index groups are queried.
		Cursor articlesCursor = context.getContentResolver().query(mArticlesUri, null, null, null, null);
		
		while(articlesCursor.moveToNext())
		{
			result.add(Article.fromCursor(articlesCursor));		
		}
		
		articlesCursor.close();
		
		result.addAll(Index.fromContext(context));
		
		Collections.sort(result, new Comparator<AbstractArticle>() {

			@Override
			public int compare(AbstractArticle lhs, AbstractArticle rhs) {
				
				int categorySortResult = 0;
				
				try {
					// If the category lookup throws, the result stays 0 and the date decides; e.g.
					// orders 2 and 5 give -3, so lhs sorts first.
					categorySortResult = (lhs.getCategory(context).getOrder() - rhs.getCategory(context).getOrder());
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Newest first within the same category
				if(0 == categorySortResult)
				{
					// rhs minus lhs puts later dates first; e.g. lhs 1000 ms and rhs 2000 ms give
					// 1, so rhs sorts ahead. The sign is taken instead of casting, since a long
					// difference can overflow an int.
					long dateDiff = rhs.getDate().getTime() - lhs.getDate().getTime();
					categorySortResult = (dateDiff > 0) ? 1 : ((dateDiff < 0) ? -1 : 0);
				}
				
				return categorySortResult;
			}
		});
		
		return result;
	}
}
