/*
 * Shows the items of one part in a ListView on phones, or in a HeaderGridView on tablets. On
 * tablets, setData puts a HeaderForTablet header on the grid, which receives the whole list. The
 * grid adapter gets the items from the index the header returns onward, padded with AdditionalItem
 * placeholders to fill the last row. changeNumColumns picks 1 to 4 columns from orientation and
 * whether a details pane is shown, and turns paging on the parent TitlePageFragment on or off.
 * Pull-to-refresh calls DataManager.loadFeed, and onDestroyView releases drawables and adapters.
 */
package com.ixlelia.vesti.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.HeaderForTablet;
import com.ixlelia.vesti.HeaderGridView;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.Utils.Utils;
import com.ixlelia.vesti.adapters.NewsAdapter;
import com.ixlelia.vesti.adapters.NewsGridAdapter;
import com.ixlelia.vesti.customViews.EnablingSwipeRefreshLayout;
import com.ixlelia.vesti.items.AdditionalItem;
import com.ixlelia.vesti.items.Item;

import java.util.ArrayList;
import java.util.List;

public class NewsTitlesFragment extends TitlesFragment implements SwipeRefreshLayout.OnRefreshListener {
	DataManager dataManager = DataManager.getInstance();
	public ListView listView;
	HeaderGridView gridView;
	/**
	 * Part whose items newInstance loads; the list is fetched once there, not again in
	 * onCreateView.
	 */
	int partId;
	ArrayList<Item> data;
	private View headerView;  
	/**
	 * List currently on screen; setData replaces it and invalidate rebuilds the views from it.
	 */
	ArrayList<Item> dataForDisplay;
	EnablingSwipeRefreshLayout mSwipeRefreshLayout;
	
	public static NewsTitlesFragment newInstance(int _partId) {
		NewsTitlesFragment titlesFragment = new NewsTitlesFragment();
		titlesFragment.dataManager = DataManager.getInstance();
		titlesFragment.partId = _partId;
		 titlesFragment.data = titlesFragment.dataManager.dataForPart(_partId);
		
		return titlesFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TitlesFragment","onCreate");
		
		
		super.onCreate(savedInstanceState);
	}	
	
	@Override
    public void onRefresh() {
		
		dataManager.loadFeed();
		// The refresh indicator is turned off as soon as loadFeed returns.
		mSwipeRefreshLayout.setRefreshing(false);
	}

    @Override
	public View onCreateView(LayoutInflater inflater
                , ViewGroup container
                , Bundle savedInstanceState) {
		Log.d("TitlesFragment","onCreateView");
    	View v;
		// Only the field for the current device class is assigned, and the other stays null, so
		// every later branch that touches gridView or listView tests isTablet in the same way.
		if(dataManager.isTablet){
			v = inflater.inflate(R.layout.titles_fragment_tablet, container, false);
			gridView = (HeaderGridView)v.findViewById(R.id.titlesGridView);
		} else {
			v = inflater.inflate(R.layout.titles_fragment, container, false);
			listView = (ListView)v.findViewById(R.id.titlesListView);
		}
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
        	Log.d("TitlesFragment","isTabletDevice   " + dataManager.isTablet);
        	if(dataManager.isTablet){
        		gridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        	}else{
        		listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        	}
        }
        
        // When dataForPart returned null, no adapter is set here.
        if (data != null) {
        	setData(data);
        }

        // Column count and paging state are applied even when setData was skipped.
        if(dataManager.isTablet){
        	changeNumColumns();
        }

        mSwipeRefreshLayout = (EnablingSwipeRefreshLayout) 
        		v.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // DataManager keeps a reference to this fragment's refresh layout.
        dataManager.mSwipeRefreshLayout = mSwipeRefreshLayout;

		return v;
	}
	
	public void setData(ArrayList<Item> data){
		
		Log.d("TitlesFragment","setData");
		 
		dataForDisplay = data;
		
		if(dataManager.isTablet){
			
			// The int from setHeaderToGridView, taken from HeaderForTablet.setUpData, is used as a
			// start index: items before it are left out of the grid adapter, and the rest are
			// copied into a new ArrayList.
			List<Item> itemsForAdapter = dataForDisplay.subList(setHeaderToGridView(true), dataForDisplay.size());
			
			ArrayList<Item> arrayListForAdapter = new ArrayList<Item>();
			arrayListForAdapter.addAll(itemsForAdapter);
			
			// changeNumColumns both sets the grid's column count and returns it, so the padding
			// always matches the columns in use.
			ArrayList<Item> arrayListWithAdditionalItems = additionalItemForAdapter(arrayListForAdapter, changeNumColumns());
			  
			NewsGridAdapter newsAdapter = new NewsGridAdapter(dataManager.mainActivity, arrayListWithAdditionalItems);
			gridView.setAdapter(newsAdapter);

		} else {
			
			NewsAdapter newsAdapter = new NewsAdapter(dataManager.mainActivity, dataForDisplay);

			if(dataForDisplay != null){
				listView.setAdapter(newsAdapter);
			}
		}
	}
	
	/**
	 * Copies the list and appends AdditionalItem placeholders up to the next multiple of
	 * numColumns. For 7 items and 3 columns, 7 % 3 = 1 and needToAdd = 2, so placeholders 0 and 1
	 * are appended, giving 9. An empty list stays empty.
	 */
	private ArrayList<Item> additionalItemForAdapter(ArrayList<Item> itemsForAdapter, int numColumns){
		ArrayList<Item> additionalItemForAdapter = null;
		
		
		if(itemsForAdapter.size() == 0){
			additionalItemForAdapter = new 	ArrayList<Item>();
		} else {
			additionalItemForAdapter = new 	ArrayList<Item>();
			additionalItemForAdapter.addAll(itemsForAdapter);
			
			int startSize = additionalItemForAdapter.size();			
		
			if(startSize % numColumns != 0){ // делится нацело?
				int needToAdd = numColumns - startSize % numColumns;
				Log.d("needToAdd", "nta  " + needToAdd); 
				Log.d("columns", "col  " + numColumns);
				Log.d("size", "size  " + startSize); 
				Log.d("startSize % numColumns", "ost  " + startSize % numColumns);
				if(needToAdd > 0){
					for (int i = 0; i < needToAdd; i++) {
						additionalItemForAdapter.add(new AdditionalItem(i));
						Log.d("additionalItem", new AdditionalItem(i).toString());
					}
				}	
			}
		}
		return additionalItemForAdapter;
	}
	
	private int setHeaderToGridView (boolean needHeader){
		int numColumns = 0;
		
		Log.d("setHeaderToGridView","start");
        // The adapter and any earlier header are removed first, so repeated setData calls leave at
        // most one header on the grid.
        gridView.setAdapter(null);
        Log.d("setHeaderToGridView","setAdapter(null)");
		if(headerView != null){
			Log.d("setHeaderToGridView","headerView != null");
			gridView.removeHeaderView(headerView);
			Log.d("setHeaderToGridView","removeHeaderView");
		}

		if(needHeader){
			Log.d("setHeaderToGridView","needHeader");
			HeaderForTablet headerForTablet = new HeaderForTablet(dataManager.mainActivity, null);
			headerForTablet.mainActivity = dataManager.mainActivity;
			numColumns = headerForTablet.setUpData(dataForDisplay);
			headerView = headerForTablet;
			gridView.addHeaderView(headerView);
		}
		// Returns 0 when no header is requested, so setData would then pass the whole list to the
		// adapter.
		return numColumns;
	}
	
	/**
	 * Tablet with details pane: 1 column in portrait, 2 in landscape, with paging off. Tablet
	 * without it: 3 or 4 columns, with paging on. Otherwise the result is 1 with paging off.
	 */
	public int changeNumColumns(){
		Log.d("changeNumColumns","changeNumColumns");
		int result = 1;
		boolean pagingEnabled = false;
		if(dataManager.isTablet){
			if(dataManager.mainActivity.withDetailsTablet){
				if (Utils.isPortrait(dataManager.mainActivity)) {
					Log.d("changeNumColumns","1");
					result = 1;          
				}
				else {
					Log.d("changeNumColumns","2");
					result = 2;
				}
			}else {
				if (Utils.isPortrait(dataManager.mainActivity)) {
					Log.d("changeNumColumns","3");
					result = 3;           
				}
				else {
					Log.d("changeNumColumns","4");
					result = 4;
				}
				pagingEnabled = true;
			}
		}
		gridView.setNumColumns(result);
		// The pager holding this page is the parent fragment's, also for a page the system recreates.
		((TitlePageFragment) getParentFragment()).setPagingEnabled(pagingEnabled);
		// setVerticalScrollbarPosition exists from API 11. The scrollbar moves to the left
		// whenever paging is off and uses the default side otherwise.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
			setVerticalScrollbarPositionForGridView(!pagingEnabled);
		}
		return result;
	}
	
	/**
	 * Rebuilds the header, columns and padding for the current list, for example after the details
	 * pane or the orientation changes.
	 */
	public void invalidate(){
		if (dataForDisplay != null)
			setData(dataForDisplay);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setVerticalScrollbarPositionForGridView(boolean isShort) {
	    if(isShort) {
			gridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
	    } else {
	        gridView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_DEFAULT);
	    }
	} 
	
	public void scrollToPosition(int position) {
		// Has no effect on phones, which use the list instead of the grid.
		if (dataManager.isTablet) {
			gridView.smoothScrollToPosition(position);
		}
	}
	@Override
    public void onDestroyView() {
        // Drawables are unbound and the adapter is detached before super.onDestroyView, while
        // getView still returns this fragment's view.
        Utils.unbindDrawables(getView());

        if (dataManager.isTablet) {
			gridView.setAdapter(null);
        } else {
    		listView.setAdapter(null);
		}
        super.onDestroyView();
    }
}
