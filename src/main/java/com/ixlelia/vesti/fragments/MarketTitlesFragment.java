/*
 * Shows the first three items of DataManager's "fininfo" part as market cards and, below them, a
 * list with the details of the selected one. Tapping a card calls showMarketDetails, which stores
 * the index in currentPosition, dims every other card and sets a new MarketAdapter for that item
 * on marketListView. onStart reapplies currentPosition, so the cards and list must already be
 * built by onCreateView. With fewer than three items no card is filled and selecting does nothing.
 */
package com.ixlelia.vesti.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.NewsCard;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.activities.MainActivity;
import com.ixlelia.vesti.adapters.MarketAdapter;
import com.ixlelia.vesti.interfaces.MarketViewDelegate;
import com.ixlelia.vesti.interfaces.NewsCardDelegate;
import com.ixlelia.vesti.items.Item;
import com.ixlelia.vesti.items.MarketItem;

import java.util.ArrayList;

public class MarketTitlesFragment extends TitlesFragment implements NewsCardDelegate, MarketViewDelegate {
	DataManager dataManager = DataManager.getInstance();
	LayoutInflater inflater;
	ArrayList<Item> marketData = dataManager.dataForPart("fininfo");
	/**
	 * Index into marketData of the selected card: 0 from newInstance, later the last tapped slot,
	 * and reapplied in onStart.
	 */
	int currentPosition;
	public ListView marketListView;
	/**
	 * Frames for the three cards; the array's length is also the minimum marketData size that both
	 * onCreateView and showMarketDetails require before touching any view.
	 */
	private static final int[] VIEWS_IDS = { R.id.marketView1, R.id.marketView2, R.id.marketView3 };
	MainActivity mainActivity;
	
	public MainActivity getMainActivity(){
		return mainActivity;
	}
	
	
	/**
	 * Fields are filled here, not from arguments; a recreated instance takes marketData and
	 * dataManager from the fields' initial values.
	 */
	public static MarketTitlesFragment newInstance() {
		MarketTitlesFragment marketFragment = new MarketTitlesFragment();
		marketFragment.inflater = DataManager.getInstance().mainActivity.getLayoutInflater();
		Log.d("MarketTitlesFragment","new MarketTitlesFragment");
		marketFragment.dataManager = DataManager.getInstance();
		marketFragment.marketData = marketFragment.dataManager.dataForPart("fininfo");
		marketFragment.currentPosition = 0;
		Log.d("titlesFragment.data", marketFragment.marketData.toString());
		return marketFragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TitlesFragment","onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater
                , ViewGroup container
                , Bundle savedInstanceState) {
		Log.d("TitlesFragment","onCreateView");
		View v = inflater.inflate(R.layout.market_titles_fragment, container, false);
		
			// With fewer than three items the frames stay empty and marketListView stays null;
			// showMarketDetails checks the same condition, so it then leaves the views alone.
			if (VIEWS_IDS.length <= marketData.size()) {   
				for(int i = 0; i < VIEWS_IDS.length; i++) {
					FrameLayout frameLayout = (FrameLayout) v.findViewById(VIEWS_IDS[i]);
					MarketItem marketItem = (MarketItem)marketData.get(i);
					frameLayout.addView(NewsCard.marketCard(marketItem, this, container));
					// Copied to a final local so each listener keeps its own slot index, 0, 1 or
					// 2, rather than the loop variable.
					final int cardIndex = i;
					frameLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showMarketDetails(cardIndex);
						}
					});
				}
			
				marketListView = (ListView)v.findViewById(R.id.marketListView);
			}	
		
		return v;
	}
	
	public void onStart(){
		super.onStart();
		// Runs after onCreateView, so the cards and the list exist when the highlight and details
		// for currentPosition are restored.
		showMarketDetails(currentPosition);
	}

	public void showMarketDetails(int position){
		
		currentPosition = position;
		if(VIEWS_IDS.length <= marketData.size()) {
			for(int i = 0; i < VIEWS_IDS.length; i++) {
				FrameLayout frameLayout = (FrameLayout)getView().findViewById(VIEWS_IDS[i]);
				View dimView = frameLayout.findViewById(R.id.marketDim);
				// For position 1, card 2 hides its marketDim overlay while cards 1 and 3 show
				// theirs.
				if(i == currentPosition){
					dimView.setVisibility(View.GONE);
				} else {
					dimView.setVisibility(View.VISIBLE);
				}
			}
			// Each selection builds a fresh adapter from the selected MarketItem; the
			// market_listview layout animation is attached to the list after the adapter is set.
			MarketAdapter marketAdapter = new MarketAdapter(VestiApplication.getAppContext(),(MarketItem)marketData.get(position));
			marketListView.setAdapter(marketAdapter);
			LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(dataManager.mainActivity,
					  R.anim.market_listview);
			marketListView.setLayoutAnimation(controller);
		}
	}

	public void onConfigurationChanged (Configuration newConfig){
		Log.d("onConfigurationChanged","onConfigurationChanged");		
		super.onConfigurationChanged (newConfig);
	}
	
}
