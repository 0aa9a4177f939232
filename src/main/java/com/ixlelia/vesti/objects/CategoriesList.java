/*
 * A list of categories loaded from the R.xml.categories resource and sorted by each entry's order
 * value, with the list acting as its own Comparator. The constructor walks the parser events. On a
 * categories start tag it clears the list and turns each category start tag into a Category, until
 * the matching categories end tag. Lookups by ID or by tag name scan the list and return the first
 * match or null.
 */
package com.ixlelia.vesti.objects;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ixlelia.vesti.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParserException;

public class CategoriesList extends ArrayList<Category> implements Comparator<Category>
{
	private static final long serialVersionUID = 5093534967121942037L;
	
    private static final String TAG_CATEGORIES = "categories";
    private static final String TAG_ITEM = "category";
    
    private static final String ATTR_ID = "category_id";
    private static final String ATTR_TITLE = "name";
    private static final String ATTR_DRAWABLE = "drawable";
    private static final String ATTR_ORDER = "order";
    private static final String ATTR_COLOR = "color";
    private static final String ATTR_TAG = "tag";
    
    /**
     * IDs compared against the category_id attribute; CATEGORY_MARKET is the category assigned to
     * every Index group.
     */
    public static final int CATEGORY_MAIN = 1;
    public static final int CATEGORY_ECONOMICS = 3;
    public static final int CATEGORY_SPORT = 4;
    public static final int CATEGORY_COMMON = 5;
    public static final int CATEGORY_NET = 6;
    public static final int CATEGORY_CINEMA = 7;
    public static final int CATEGORY_RU = 8;
    public static final int CATEGORY_AUTO = 9;
    public static final int CATEGORY_MARKET = 20;
    
    public CategoriesList(Context ctx) throws XmlPullParserException, IOException
    {
        Category mCurrentCategory = null;
        XmlResourceParser parser = ctx.getResources().getXml(R.xml.categories);
        
        // The outer loop advances one event per pass; the inner loop consumes everything up to the
        // categories end tag.
        while( parser.getEventType() != XmlResourceParser.END_DOCUMENT) { 
            
        	if( parser.getEventType() == XmlResourceParser.START_TAG) {
            
        		if(TAG_CATEGORIES.equals(parser.getName()))
        		{
        			// Clearing means a second categories block replaces the earlier entries
        			// instead of appending to them.
        			clear();
        			
        			// Only an end tag named categories stops this loop; the end tags of category
        			// elements do not.
        			while(parser.getEventType() != XmlResourceParser.END_TAG || !TAG_CATEGORIES.equals(parser.getName()))
        			{
        				
        				if( parser.getEventType() == XmlResourceParser.START_TAG)
        				{
        					if(TAG_ITEM.equals(parser.getName()))
        					{
        						mCurrentCategory = new Category();
        						
        						// A missing category_id defaults to 5 (CATEGORY_COMMON); name,
        						// drawable and color are resource references, while tag is a raw
        						// string that is null when absent.
        						mCurrentCategory.setID(parser.getAttributeIntValue(null, ATTR_ID, 5));
        						mCurrentCategory.setTitle(ctx.getString(parser.getAttributeResourceValue(null, ATTR_TITLE, 0)));
        						mCurrentCategory.setDrawable(ctx.getResources().getDrawable(parser.getAttributeResourceValue(null, ATTR_DRAWABLE, 0)));
        						mCurrentCategory.setTagName(parser.getAttributeValue(null, ATTR_TAG));
        						// A missing order defaults to 0, which sorts that entry among the
        						// first.
        						mCurrentCategory.setOrder(parser.getAttributeIntValue(null, ATTR_ORDER, 0));
        						mCurrentCategory.setColor(ctx.getResources().getColor(parser.getAttributeResourceValue(null, ATTR_COLOR, 0)));
        						
        						add(mCurrentCategory);
        					}
        				}
        				
        				parser.next();
        			}
        		}
        	}
        	
            // After the inner loop this steps past the categories end tag.
            parser.next();
        }
        parser.close();
        
        // The sort is ascending by order, using compare below.
        Collections.sort(this, this);
    }

    /**
     * Returns the first entry whose ID matches, or null.
     */
    public Category getCategoryById(int id)
    {
    	Category result = null;
    	
    	for(int i = 0; i < size(); i++)
    	{
    		if((get(i)).getID() == id)
    		{
    			result = get(i);
    			break;
    		}
    	}
    	
    	return result;
    }
    
    public Category getCategoryByTagName(String tagName)
    {
    	Category result = null;
    	
    	for(int i = 0; i < size(); i++)
    	{    		
    		// tagName must not be null; entries with a null tag never match.
    		if(tagName.equals(get(i).getTagName()))
    		{
    			result = get(i);
    			break;
    		}
    	}
    	
    	return result;
    }
    
	@Override
	public int compare(Category lhs, Category rhs) {
		
		// Subtracting the orders gives an ascending sort; e.g. orders 3 and 1 give 2, so rhs comes
		// first.
		return (lhs.getOrder() - rhs.getOrder());
	}
}
