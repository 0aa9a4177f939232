/*
 * Pages through one title fragment per entry in DataManager's mScreenTitles, with a market titles
 * fragment in place of the news list on page 3 for tablets.
 */
package com.ixlelia.vesti.adapters;

import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.fragments.MarketTitlesFragment;
import com.ixlelia.vesti.fragments.NewsTitlesFragment;

public class TitlePageAdapter extends FragmentStatePagerAdapter{

	public TitlePageAdapter( FragmentManager mgr ) {
		super( mgr );
	}
	
	@Override
	public int getCount() {
		return DataManager.getInstance().mScreenTitles.length;
	}

	@Override
	  public int getItemPosition(Object object) {
	      // POSITION_NONE makes the ViewPager drop and recreate every page whenever
	      // notifyDataSetChanged is called.
	      return POSITION_NONE;
	  }

	@Override
	public Fragment getItem(int position) {
		
		position = position % DataManager.getInstance().mScreenTitles.length;
		
		Fragment f = null;
		if (position != 3 || !DataManager.getInstance().isTablet)
			 f = NewsTitlesFragment.newInstance( position );
		else
			f = MarketTitlesFragment.newInstance( );
		
	    return f;
	}

	/**
	 * Left empty so that saved fragment states are not restored, and pages are rebuilt through
	 * getItem instead.
	 */
	@Override
	public void restoreState( Parcelable state, ClassLoader loader ) {
	}
}
