/*
 * Shows a swipeable pager of article pages supplied by TitlePageAdapter and keeps it in step with
 * the shared DataManager and the host MainActivity. onCreateView inflates the layout, attaches the
 * adapter, installs a page listener and then jumps to the page stored in
 * dataManager.currentPartId. Each page selection is reduced to a title index, written back to
 * currentPartId and passed to the activity to update its title. A configuration change refreshes
 * the adapter, and onDestroy unbinds drawables under the root view. selectItem, reloadViewPager
 * and setPagingEnabled use viewPager, which exists only after onCreateView has run.
 */
package com.ixlelia.vesti.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.Utils.Utils;
import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.adapters.TitlePageAdapter;
import com.ixlelia.vesti.customViews.EnablingViewPager;

/**
 * This is a fragment used for displaying ViewPager with articles
 *
  */
public class TitlePageFragment extends Fragment {

	private TitlePageAdapter adapter;

	/**
	 * Set both by newInstance and by onCreate; the page listener reads both fields.
	 */
	MainActivity mainActivity;

	DataManager dataManager;

	public int measureHeaderHeight;
	
	View mRoot;

	EnablingViewPager viewPager;

	/**
	 * The page listener and selectItem below depend on mainActivity and dataManager; onCreate sets
	 * them again for an instance the system recreates.
	 */
	public static TitlePageFragment newInstance(MainActivity activity) {

		TitlePageFragment titlePageFragment = new TitlePageFragment();
		Log.d("TitlePageFragment", "new TitlesFragment");
		titlePageFragment.mainActivity = activity;
		titlePageFragment.dataManager = DataManager.getInstance();
		return titlePageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TitlePageFragment", "onCreate");
		super.onCreate(savedInstanceState);
		// The cast needs the host activity to be a MainActivity.
		mainActivity = (MainActivity) getActivity();
		dataManager = DataManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("TitlePageFragment", "onCreateView");

		View v = inflater.inflate(R.layout.title_page_fragment, container, false);
		   
		mRoot = v.findViewById(R.id.root);
	    
		viewPager = (EnablingViewPager) v.findViewById(R.id.titlePager);
		
		setAdapter();
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				// Maps any pager position onto an index into the title array: with 5 titles,
				// position 7 gives 2 and position 5 gives 0.
				int shortPosition = position % dataManager.mScreenTitles.length;
				
				// onCreateView hands this value to selectItem, so a recreated view reopens the
				// page last selected.
				dataManager.currentPartId = shortPosition;
				//get Number of Page
				Log.d("onPageSelected", "shortPosition " + shortPosition);
				
				mainActivity.setTitleWithPosition(shortPosition);

			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		//Set to wich fragment's page viewpager will load
		selectItem(dataManager.currentPartId);
		return v;
	}

	private void setAdapter() {
		// The child fragment manager makes this fragment, not the activity, the owner of the page
		// fragments the adapter creates.
		adapter = new TitlePageAdapter(getChildFragmentManager());
		Log.d("TitlePageFragment", viewPager.toString());
		viewPager.setAdapter(adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("TitlePageFragment", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		reloadViewPager();
		
	}

	public void reloadViewPager() {
		// Relies on setAdapter having attached the adapter in onCreateView; the adapter then
		// re-evaluates its pages for the new configuration.
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.invalidate();
	}

	public void selectItem(int pos) {
		viewPager.setCurrentItem(pos);
	}
	
	public void setPagingEnabled(boolean isEnabled){
		Log.d("setPagingEnabled","isEnabled  " + isEnabled);
		viewPager.setPagingEnabled(isEnabled);
	}

	@Override
	public void onDestroy() {
		Log.d("TitlePageFragment", "onDestroy");
		super.onDestroy();
		Utils.unbindDrawables(mRoot);
	}
}
