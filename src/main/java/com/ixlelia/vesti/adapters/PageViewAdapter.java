/*
 * Supplies one page fragment for each item in dataForPart to a ViewPager, opening news items as
 * DetailsFragment and market items as MarketFragment. As a FragmentStatePagerAdapter, it lets
 * pages leave memory once they are off screen and keeps only their saved state.
 */
package com.ixlelia.vesti.adapters;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.fragments.DetailsFragment;
import com.ixlelia.vesti.fragments.MarketFragment;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.MarketItem;
import com.ixlelia.vesti.items.NewsItem;

import java.util.ArrayList;

public class PageViewAdapter extends FragmentStatePagerAdapter{
	
	ArrayList<Item> dataForPart;
	Context context;
	DataManager dataManager = DataManager.getInstance();
		
	public PageViewAdapter(FragmentManager mgr, ArrayList<Item> _dataForPart, Context _context) {
		super(mgr);
		dataForPart = _dataForPart;
		context = _context;
	}

	@Override
	public int getCount() {
		return dataForPart.size();
	}

	@Override
	public Fragment getItem(int position) {
		
		Item itemForShow = dataForPart.get(position);
		
		// The test compares exact classes, so a subclass of NewsItem takes the else branch, and
		// anything there that is not a MarketItem throws ClassCastException.
		if (itemForShow.getClass() == NewsItem.class)
			return DetailsFragment.NewInstance((NewsItem)itemForShow, context, position);
		else
			return MarketFragment.NewInstance((MarketItem)itemForShow);
		
	}

@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d("DetailsFragmentLife", "destroyItemFromAdapter " + position);
        // The base class saves the fragment's state before removing it.
        super.destroyItem(container, position, object);    
    }	
}
