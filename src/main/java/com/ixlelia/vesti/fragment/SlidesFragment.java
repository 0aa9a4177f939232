/*
 * Shows the loaded articles as horizontally swiped slides in a ViewPager built in onCreateView,
 * where SlidesAdapter inflates one slide per article with its title, date, category colour, and
 * share and video buttons. When paging settles, loadImage downloads the current article's image if
 * its cached file is missing, records the position and reports the article as activated, while
 * taps on a slide are reported as selections by the adapter. A receiver registered in onCreateView
 * and unregistered in onDestroyView rebuilds the adapter when NewsLoader broadcasts
 * ACTION_UPDATED. The shown position lives in mPosition, is saved across state restores and is
 * copied to MainActivity.selectedPosition once scrolling stops.
 */
package com.ixlelia.vesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.api.ImageLoader;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.api.OnRemoteExecutionListener;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.listeners.OnArticleActivatedListener;
import com.ixlelia.vesti.listeners.OnArticleSelectedListener;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.Category;
import com.ixlelia.vesti.objects.Index;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class SlidesFragment extends Fragment implements ViewPager.OnPageChangeListener {

	public static int pos = MainActivity.selectedPosition;
	private OnArticleSelectedListener mListener;
	
	private ViewPager mViewPager;
	private SlidesAdapter mAdapter;
	private ArrayList<AbstractArticle> mArticles;
	private OnArticleActivatedListener mOnArticleActivatedListener;
	/**
	 * Index of the slide being shown. It starts from MainActivity.selectedPosition, is replaced by
	 * the saved "selection" value on restore, and is updated by onPageSelected and loadImage.
	 */
	private int mPosition = MainActivity.selectedPosition;
	private RefreshObserver mReceiver = new RefreshObserver();
	
	/**
	 * Works before or after the view exists: the listener is kept for onCreateView to hand to each
	 * new adapter, and it is also passed to an adapter that already exists.
	 */
	public void setListener(OnArticleSelectedListener listener)
	{
		mListener = listener;
		if (mAdapter != null)
		{
			mAdapter.setListener(mListener);
		}
	}
	
	public void setOnArticleActivatedListener(OnArticleActivatedListener listener)
	{
		mOnArticleActivatedListener = listener;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registration in onCreateView, which registers the receiver again each time
		// the view is created.
		getActivity().unregisterReceiver(mReceiver);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mViewPager = new ViewPager(getActivity());
    	getActivity().registerReceiver(mReceiver, new IntentFilter(NewsLoader.ACTION_UPDATED));
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Articles must be loaded before the adapter is built, because the adapter keeps this list
        // and getCount reads its size.
        loadArticles();
        mAdapter = new SlidesAdapter(getActivity(), mArticles);
        if (mListener != null)
        {
        	mAdapter.setListener(mListener);
        }
        mViewPager.setAdapter(mAdapter);
        // A saved position replaces the one taken from MainActivity.
        if (savedInstanceState != null)
        	mPosition = savedInstanceState.getInt("selection");
        mViewPager.setCurrentItem(mPosition);

        // With no articles, loadImage would index an empty list, so it is skipped. Otherwise the
        // first page is handled at once, because no scroll-idle event fires for it.
        if (mArticles.size() > 0)
        {
            loadImage(mViewPager.getCurrentItem());
        }
		return mViewPager;
    }
    
	private void loadArticles() {
		mArticles = AbstractArticle.getArticles(getActivity());
	}
	
	private class RefreshObserver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// On an update, the list is reloaded and a new adapter replaces the old one, and
			// paging then returns to the first slide.
			if (NewsLoader.ACTION_UPDATED.equals(intent.getAction()))
			{
				mViewPager.setCurrentItem(0);
				MainActivity.refActivity();
				mPosition = MainActivity.selectedPosition;
				loadArticles();
				mAdapter = new SlidesAdapter(getActivity(), mArticles);
				mAdapter.setListener(mListener);
				mViewPager.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				try {
					// Jumps to the last attached child and back to 0. Any exception here is
					// printed and the refresh carries on.
					mViewPager.setCurrentItem(mViewPager.getChildCount()-1);
					mViewPager.setCurrentItem(0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (mArticles.size() > 0)
				{
					// The 100 ms delay lets the addView posts queued by instantiateItem run first,
					// so that findViewWithTag in loadImage can reach the new page views.
					mViewPager.postDelayed(new Runnable()
					{
						@Override
						public void run() {
							loadImage(0);
							
						}
					}, 100);
					
				}
				MainActivity.restartActivity();
			}
			
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreateView.
        savedInstanceState.putInt("selection", mPosition);
    }
	
	/**
	 * Handles the page at position: its image is fetched when needed, then it becomes the current
	 * position and its article is reported as activated.
	 */
	private void loadImage(int position)
	{
		// An image ID of 0 means the article has no image, and nothing is downloaded; an Index's
		// image ID is a drawable. A download starts only when the cached file is absent.
		if (mAdapter.getArticles() != null && mAdapter.getArticles().get(position).getImageID() != 0
				&& !(mAdapter.getArticles().get(position) instanceof Index))
		{
			if (!TableImages.getImageFile(mAdapter.getArticles().get(position).getImageID()).exists())
			{
				// instantiateItem tagged the image view with the Integer image ID and the loader
				// layout with "loader" plus the ID, so ID 42 gives the tag "loader42".
				// findViewWithTag matches by equals, so both views are found only while that page
				// is attached.
				final int imageID = mAdapter.getArticles().get(position).getImageID();
				ImageLoader imageLoader = new ImageLoader(getActivity());
                LinearLayout loader = null;
                if (mViewPager.findViewWithTag("loader" + String.valueOf(imageID)) != null) loader = (LinearLayout) mViewPager.findViewWithTag("loader" + String.valueOf(imageID));
				// If the page is not attached, the image view is null and the listener only
				// toggles the loader.
				imageLoader.setListener(new ImageExecutionListener((ImageView)mViewPager.findViewWithTag(imageID), loader));
				imageLoader.execute(imageID);
			}
		}
		if (mAdapter.getArticles() != null)
		{
		    // Runs even when no download was needed, so every settled scroll reports the article.
		    mPosition = position;
		    if (mOnArticleActivatedListener != null)
		    	mOnArticleActivatedListener.onArticleActivated(mArticles.get(position));
		}
	}

    /**
     * Ties one download to the spinner and image view of the page that asked for it. Either may be
     * null, and each callback checks for that.
     */
    private class ImageExecutionListener implements
            OnRemoteExecutionListener<File> {

        private final ImageView mImageView;
        private final LinearLayout mLoader;

        public ImageExecutionListener(ImageView image, LinearLayout loader) {
            mImageView = image;
            mLoader = loader;
        }

        @Override
        public void onPreExecute() {
            if (mLoader != null) mLoader.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCancelled(File result) {
        	if (mLoader != null) mLoader.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(File result) {
        	if (mLoader != null) mLoader.setVisibility(View.GONE);
            // With a null result the slide keeps whatever image it already had.
            if (mImageView != null && result != null)
            {
            	mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mImageView.setImageURI(Uri.parse(result.toString()));
            }
        }

    }

	@Override
	public void onPageScrollStateChanged(int state) {
		// Work is done only once the pager settles, not for each page passed during a fling.
		// mPosition has already been set by onPageSelected.
		if (state == ViewPager.SCROLL_STATE_IDLE)
		{
			loadImage(mPosition);
			MainActivity.selectedPosition = mPosition;
		}
	}
	
	/**
	 * Builds slide views on demand for the pager. Each view is its own key object, which is why
	 * isViewFromObject compares by identity.
	 */
	static class SlidesAdapter extends PagerAdapter implements View.OnClickListener {
        ArrayList<AbstractArticle> mArticles = null;
        final Context mContext;
        private OnArticleSelectedListener mListener;

        public ArrayList<AbstractArticle> getArticles() {
            return mArticles;
        }
        
        public void setListener(OnArticleSelectedListener listener)
        {
        	mListener = listener;
        }

        public SlidesAdapter(Context context, ArrayList<AbstractArticle> articles) {
            mContext = context;
            mArticles = articles;
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public void startUpdate(View container) {
        }

		@Override
        public Object instantiateItem(final View container, final int position) {
            final View result = LayoutInflater.from(mContext).inflate(R.layout.slide, null);
            // The article tag lets onClick report which article was tapped, and destroyItem clears
            // it to mark the view as gone.
            result.setTag(mArticles.get(position));
            result.setOnClickListener(this);
            ((TextView)result.findViewById(R.id.title_text)).setText(mArticles.get(position).getTitle());
            final int imageID = mArticles.get(position).getImageID();
            ((ImageView)result.findViewById(R.id.article_icon)).setTag(imageID);
            // getYear counts years since 1900, so 70 means 1970. A date in 1970 or earlier, such
            // as the epoch, leaves the date text unset.
            if (mArticles.get(position).getDate().getYear() > 70)
            {
            	((TextView)result.findViewById(R.id.date)).setText(new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(mArticles.get(position).getDate()));
            }
            ((ImageButton)result.findViewById(R.id.button_share)).setVisibility(mArticles.get(position).isShareAvailable() ? View.VISIBLE : View.GONE);
            ((ImageButton)result.findViewById(R.id.button_video)).setVisibility(mArticles.get(position).isVideoAvailable() ? View.VISIBLE : View.GONE);
            if (mArticles.get(position).isShareAvailable())
            {
            	((ImageButton)result.findViewById(R.id.button_share)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Shares the title, a space, the share link and a fixed suffix through a
						// chooser.
						mContext.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/*").putExtra(android.content.Intent.EXTRA_TEXT, mArticles.get(position).getTitle() + " " + mArticles.get(position).getShareLink() + " via @example_feed"), mContext.getString(R.string.ab_share)));
					}
            		
            	});
            }
            if (mArticles.get(position).isVideoAvailable())
            {
                ((ImageButton)result.findViewById(R.id.button_video)).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                    	// A ClassCastException here is swallowed, so the tap then does nothing.
                    	try {
	                        Uri uri = Uri.parse(mArticles.get(position).getVideoLink());
	                        Intent intent = new Intent();
	                        intent.setDataAndType(uri, "video/mp4");
	                    intent.setAction(android.content.Intent.ACTION_VIEW);
	                    mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.video_chooser)));
                    	}
                    	catch (ClassCastException ce)
                    	{
                    		
                    	}
                    }
                    
                });
            }
            // For an Index the image ID is a drawable resource. Other articles show the cached
            // file if it exists and tag their loader so that loadImage can find it.
            if (mArticles.get(position) instanceof Index)
            {
            	((ImageView)result.findViewById(R.id.article_icon)).setImageResource(imageID);
            }
            else
            {
                File path = TableImages.getImageFile(imageID);
                if (path.exists()) ((ImageView)result.findViewById(R.id.article_icon)).setImageURI(Uri.parse(path.toString()));
                ((LinearLayout)result.findViewById(R.id.loader)).setTag("loader" + String.valueOf(imageID));
            }
            try {
				((LinearLayout)result.findViewById(R.id.title_tag_color)).setBackgroundColor(mArticles.get(position).getCategory(mContext).getColor());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            ((ViewPager)container).post(new Runnable() {
                @Override
                public void run() {
                	// A page destroyed before this runs (its tag cleared) is not added.
                	if (result.getTag() != null) ((ViewPager)container).addView(result);
                }
            });
            
            // The view is returned before it is attached. The post above adds it to the pager on a
            // later pass of the main loop.
            return result;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
            ((View)object).setTag(null);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // The pager keeps no adapter state. The position is restored through the fragment's
            // "selection" value instead.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

		@Override
		public void onClick(View v) {
			// Only the slide root carries an article tag, and the share and video buttons have
			// their own listeners.
			if (mListener != null && (v.getTag() instanceof AbstractArticle))
			{
				mListener.onArticleSelected((AbstractArticle)v.getTag());
			}
		}
    }

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
	}
	
	public void scrollToCategory(Category category)
	{
		// Finds the first article whose category ID matches, and the loop stops once it is found.
		// For example, IDs [2, 3, 3] and category 3 give position 1. A lookup that throws is
		// printed and skipped, and with no match the pager stays where it is.
		int position = -1;
		for (int i = 0; position == -1 && i < mArticles.size(); i++)
		{
			try {
				if (mArticles.get(i).getCategory(getActivity()).getID() == category.getID())
				{
					position = i;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (position != -1) mViewPager.setCurrentItem(position);
	}
	
	/**
	 * The argument is used directly as a page index, not as a category ID.
	 */
	public void scrollToCategory(int i)
	{
		mViewPager.setCurrentItem(i);
	}
}
