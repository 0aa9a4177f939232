/*
 * Shows one news item per page in a swipeable pager. The pager is built from the item list of
 * DataManager's current section and opens at a position taken from the launch intent. A custom
 * action bar, titled with that section's screen title, offers back and share, and share builds a
 * plain-text send intent from the visible page's fragment. The screen is held in portrait and
 * closes itself if the configuration turns landscape.
 */
package com.ixlelia.vesti.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.ixlelia.vesti.DataManager;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.adapters.PageViewAdapter;
import com.ixlelia.vesti.customViews.ActionBarView;
import com.ixlelia.vesti.fragments.DetailsFragment;
import com.ixlelia.vesti.items.Item;

import java.util.ArrayList;

public class DetailsActivity extends AppCompatActivity {

	ActionBarView actionBarView;
	ViewPager mViewPager;
	DetailsFragment details;
	DataManager dataManager;

	@Override
	protected void onCreate(Bundle intent) {
		Log.d("DetailsActivity", "onCreate");
		super.onCreate(intent);
		// This layout is replaced a few lines below when the pager becomes the content view.
		setContentView(R.layout.details_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dataManager = DataManager.getInstance();


		// The parameter is the saved-state bundle. The pager and action bar are built on every
		// create, so a recreated screen gets them back.
		mViewPager = new ViewPager(this);
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);
        ArrayList<Item> data;
        int index = 0;
		// A "position" extra is used as the page index directly, while an "id" extra is resolved
		// to an index through DataManager. Both load the same list for currentPartId, so the index
		// must refer to that section's list.
		if (getIntent().hasExtra("position")) {
			 index = getIntent().getIntExtra("position", 0);
            data = dataManager.dataForPart(dataManager.currentPartId);
            mViewPager.setAdapter(new PageViewAdapter(getSupportFragmentManager(), data, this));
            mViewPager.setCurrentItem(index);
		} else if (getIntent().hasExtra("id")) {
			String id = getIntent().getStringExtra("id");
			index = dataManager
					.positionOfNewsItemById(id);
            data = dataManager.dataForPart(dataManager.currentPartId);
            mViewPager.setAdapter(new PageViewAdapter(getSupportFragmentManager(), data, this));
            mViewPager.setCurrentItem(index);
		} else {
			// finish() does not stop onCreate, so the action bar below is still built for an
			// intent with neither extra, and the pager then has no adapter.
			finish();
		}

        // The first listener closes the screen and the second shares the current page. The title
        // array is indexed by currentPartId, so that id must be within its bounds.
        actionBarView = new ActionBarView(this,
                DataManager.getInstance().mScreenTitles[dataManager.currentPartId],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButtonPressed();
            }
        });
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarView);
        getSupportActionBar().setLogo(R.drawable.ic_action_menu);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("DetailsActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Reads the resources' current configuration rather than newConfig; when it reports
		// landscape the screen closes instead of redrawing.
		if (DetailsActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("DetailsActivity", "finish");
			finish();
		}
	}

	private void shareButtonPressed() {

        Log.d("DetailsActivity", "shareButtonPressed");
        // Asks the adapter for the fragment at the current index and casts it, so the adapter must
        // hand back DetailsFragment instances.
        PageViewAdapter adapter = (PageViewAdapter)mViewPager.getAdapter();
        DetailsFragment fragment = (DetailsFragment) adapter.getItem(mViewPager.getCurrentItem());
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        String msg = fragment.getStringForShare();
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        startActivity(Intent.createChooser(intent, "Поделиться новостью"));
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs after onCreateOptionsMenu has inflated menu_main, and drops the video and options
		// entries that this screen does not offer.
		menu.removeItem(R.id.play_video);
		menu.removeItem(R.id.action_options);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("DetailsActivity", "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private Intent getDefaultIntent() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		String msg = details.getStringForShare();
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		return intent;
	}

	@Override
	public void onPause() {
		Log.d("DetailsActivity", "onPause");
		super.onPause();
		System.gc();
	}

    @Override
    protected void onDestroy() {
        if (mViewPager != null) {
            // Detaching the adapter and removing the child views before super.onDestroy makes the
            // pager drop its pages while the activity is torn down.
            mViewPager.setAdapter(null);
            mViewPager.removeAllViews();
        }
        super.onDestroy();
    }
}
