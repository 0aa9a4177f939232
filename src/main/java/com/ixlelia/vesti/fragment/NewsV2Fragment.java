/*
 * Shows news as a horizontal pager with one pull-to-refresh article list per category, plus a side
 * menu listing the categories. onActivityCreated loads one article list per category, registers a
 * receiver for the UPDATED broadcast and then calls fillAllScreens, which builds one
 * ArticlesAdapter and one inflated page per category. The static currentScreen is shared by the
 * pager's switch listener, the menu adapter (which highlights that row), list item clicks and
 * saved state. The slide holder is enabled only while screen 0 is shown. When the UPDATED
 * broadcast arrives, the receiver reloads the articles, rebuilds every page and returns to screen
 * 0.
 */
package com.ixlelia.vesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.activity.NewArticleActivity;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.CategoriesList;
import com.ixlelia.vesti.objects.Index;
import com.ixlelia.vesti.utils.EllipsizingTextView;
import com.ixlelia.vesti.utils.HorizontalPager;
import com.ixlelia.vesti.utils.SlideHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class NewsV2Fragment extends SherlockFragment {

	private CategoriesList genCategoriesList;
	private ArticlesAdapter mAdapter;
	private ArrayList<AbstractArticle> mArticles;
	private CategoriesList mCategoriesList;
	/**
	 * One article list per category, kept at the same index as mCategoriesList, mmAdapters and the
	 * pager pages.
	 */
	private ArrayList<ArrayList<AbstractArticle>> mmArticles;

	/**
	 * Indexed by screen; fillScreen reads the adapter at its screen index, so fillAllScreens must
	 * add that adapter first.
	 */
	private ArrayList<ArticlesAdapter> mmAdapters = new ArrayList<ArticlesAdapter>();
	private RefreshObserver mReceiver = new RefreshObserver();
	
	private HorizontalPager vf = null;
	/**
	 * Inflated page views, kept at the same index as the pager child each one is added at.
	 */
	public ArrayList<View> stubs = new ArrayList<View>();
	
	public static int fe = 0;
	
	private ListView menuList;
	private MenuAdapter menuAdapter;
	
	/**
	 * Static, so its value is shared by every instance and outlives this fragment; MenuAdapter
	 * reads it to pick the active row layout.
	 */
	public static int currentScreen = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.v2_activity, null);
		vf = (HorizontalPager) view.findViewById(R.id.list_flip);
		// Stored in MainActivity's static field so the top-bar button and the screen-switch
		// listener can toggle or enable the same slide holder.
		MainActivity.mSlideHolder = (SlideHolder) view.findViewById(R.id.slideHolder);
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		 // The loader is set up here, before any ArticlesAdapter calls ImageLoader.getInstance():
		 // three threads, a memory cache of about 5.5 MB, and MD5-named disc cache files.
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
         .threadPoolSize(3)
         .threadPriority(3)
         .memoryCacheSize(5500000)
         .denyCacheImageMultipleSizesInMemory()
         .discCacheFileNameGenerator(new Md5FileNameGenerator())
         .build();
   		ImageLoader.getInstance().init(config);
   		
   		View topview = inflater.inflate(R.layout.v2_topbar, null);
   		
   		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT);
   		
   		ImageButton menuButton = (ImageButton) topview.findViewById(R.id.menu_switch);
   		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.mSlideHolder.toggle();
				
			}
		});
   		
   		ImageButton airButton = (ImageButton) topview.findViewById(R.id.menu_play);
   		airButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.playAir();
				
			}
		});
   		
   		ImageButton settingsButton = (ImageButton) topview.findViewById(R.id.menu_settings);
   		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.openSettings();
				
			}
		});
   		
   		// The custom top bar is laid out to fill the whole action bar.
   		actionBar.setCustomView(topview,layout);
   		actionBar.setDisplayShowCustomEnabled(true);
   		
   		// The menu list gets its adapter in fillAllScreens, once the categories are loaded.
   		menuList = (ListView) view.findViewById(R.id.menu);
   		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onActivityCreated.
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated fragment reopens the same page.
		outState.putInt("currentScreen", currentScreen);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			currentScreen = savedInstanceState.getInt("currentScreen");
		}
		// Must run before fillAllScreens, because it sets mCategoriesList and mmArticles, which
		// page building reads.
		loadArticles();
		mAdapter = new ArticlesAdapter(mArticles, getActivity());
		getActivity().registerReceiver(mReceiver, new IntentFilter("com.ixlelia.vesti.UPDATED"));
		reformSections();	
		fillAllScreens();
		// Screen 0 is where the pager already starts, so only a nonzero saved screen needs a jump,
		// done without animation.
		if (currentScreen > 0) { 
			vf.setCurrentScreen(currentScreen, false);
			MainActivity.mSlideHolder.setEnabled(false);
			if (currentScreen == 0) MainActivity.mSlideHolder.setEnabled(true);
		}
	}
	
	/**
	 * Rebuilds the pages from scratch by removing all pager views and stubs. mmAdapters is not
	 * cleared, so add(i, ...) inserts each new adapter at index i, ahead of any adapters left from
	 * earlier.
	 */
	public void fillAllScreens() {
		vf.removeAllViews();
		stubs.clear();
		for (int i = 0; i < mCategoriesList.size(); i++) {
			ArticlesAdapter tmpAdapter = new ArticlesAdapter(null, getActivity());
			mmAdapters.add(i, tmpAdapter);
			this.fillScreen(i);
			mmAdapters.get(i).notifyDataSetChanged();
		}
		vf.setOnScreenSwitchListener(mOnScreenSwitchListener);
		
		menuAdapter = new MenuAdapter(mCategoriesList, getActivity());
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		
				// Animates to the tapped category's page, then closes the side menu.
				vf.setCurrentScreen(position, true);
				MainActivity.mSlideHolder.toggle();
			}
		});
	}
	
	public void reformSections() {
		
	}

	/**
	 * Adds no page when mmArticles is empty or has no list for this screen, for example after
	 * loadArticles stopped early on an error.
	 */
	public void fillScreen(final int screen) {
		if (mmArticles.size() > 0) {
			if (screen < mmArticles.size())	{ 
				LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
				View itemLayout = mLayoutInflater.inflate(R.layout.v2_list, null);
	            itemLayout.postInvalidate();
	            
	            PullToRefreshListView lv = (PullToRefreshListView) itemLayout.findViewById(R.id.list);
	            lv.setOnScrollListener(mOnScrollListener);
	            lv.setShowIndicator(false);
	            lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	            lv.setPullToRefreshOverScrollEnabled(false);
	            lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Hides the list and empties the shared adapter and article lists before
						// asking MainActivity to reload, so the old data is dropped.
						refreshView.setVisibility(View.GONE);
						mmAdapters.clear();
						mmArticles.clear();
						System.gc();
						MainActivity.reloadArticles();
						refreshView.scrollTo(0, 0);
					}
	            	
				});
	            
	            // Relies on fillAllScreens having added this screen's adapter just before the
	            // call.
	            mmAdapters.get(screen).setArticles(mmArticles.get(screen));
				
				lv.setAdapter(mmAdapters.get(screen));
				
				mmAdapters.get(screen).notifyDataSetChanged();
												
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Uses currentScreen, the page being shown, rather than the captured
							// screen. Row positions are one ahead of the article list, so row 1
							// opens article 0.
							getActivity().startActivity(new Intent(getActivity(), NewArticleActivity.class)
							.putExtra("article",
									mmArticles.get(currentScreen).get(position-1)));
						}
						
				});
				
				TextView tv = (TextView) itemLayout.findViewById(R.id.sectionName);
				tv.setText(mCategoriesList.get(screen).getTitle());
				
				// The stub and the pager child both take the index screen, so pages stay in
				// category order.
				stubs.add(screen, itemLayout);
				vf.addView(stubs.get(screen), screen);
			}
		}
	}

	/**
	 * Uses two row layouts, told apart by their view tags. Tag 89 is the "first" layout, used for
	 * Index items and for position 0. Tag 80 is the regular layout. A recycled view with the wrong
	 * tag for its position is replaced by a newly inflated one.
	 */
	private static class ArticlesAdapter extends BaseAdapter {

		private final Context mContext;
		private ArrayList<AbstractArticle> mArticles;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		public ArticlesAdapter(ArrayList<AbstractArticle> articles, Context context) {
			mArticles = articles;
			mContext = context;
			
			options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();
			imageLoader = ImageLoader.getInstance();
		}
		
		public void setArticles(ArrayList<AbstractArticle> articles) {
			mArticles = articles;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mArticles.size();
		}

		public Object getItem(int position) {
			return mArticles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TypedValue value = new TypedValue();
			mContext.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);

			View itemLayout;

			if (convertView == null) {
				final LayoutInflater infalInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Index items always get the first-row layout, whatever their position.
				if (mArticles.get(position) instanceof Index) {
					itemLayout = infalInflater.inflate(R.layout.v2_listitem_first, null);
					itemLayout.setTag(89);
				} else {
					if (position == 0) {
						itemLayout = infalInflater.inflate(R.layout.v2_listitem_first, null);
						itemLayout.setTag(89);
					} else {
						itemLayout = infalInflater.inflate(R.layout.v2_listitem, null);
						itemLayout.setTag(80);
					}
				}
			} else {
				// Recycled views of the wrong layout kind (first item vs. regular) are re-inflated
				if (convertView.getTag().equals(89) && position != 0) {
						final LayoutInflater infalInflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						itemLayout = infalInflater.inflate(R.layout.v2_listitem, null);
						itemLayout.setTag(80);
				} else if (convertView.getTag().equals(80) && position == 0) {
					final LayoutInflater infalInflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					itemLayout = infalInflater.inflate(R.layout.v2_listitem_first, null);
					itemLayout.setTag(89);
				} else {
					itemLayout = convertView;
				}
			}
			
			// Index rows show only a title and an image loaded from its URL, with no date or video
			// indicator.
			if (mArticles.get(position) instanceof Index) {
				EllipsizingTextView title = (EllipsizingTextView) itemLayout.findViewById(R.id.fp_title);
				title.setText(mArticles.get(position).getTitle());
				
				ImageView thumbnail = (ImageView) itemLayout.findViewById(R.id.thumbnail);
				imageLoader.displayImage(mArticles.get(position).getImageUrl(), thumbnail, options);
			} else {
				EllipsizingTextView title = (EllipsizingTextView) itemLayout.findViewById(R.id.fp_title);
				title.setText(mArticles.get(position).getTitle());
				
				ImageView thumbnail = (ImageView) itemLayout.findViewById(R.id.thumbnail);
				
				// Row 0 loads its remote image only when the thumbnail has no drawable yet, so
				// rebinding the same view does not fetch it again.
				if (position == 0) {
					if (thumbnail.getDrawable() == null) {
						imageLoader.displayImage(mArticles.get(position).getImageUrl(), thumbnail, options);
					}
				} else {
					// Other rows decode the stored thumbnail file, subsampled, in RGB_565, which
					// takes 2 bytes per pixel against 4 for ARGB_8888. This keeps memory low while
					// scrolling.
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inDither = false;     //Disable Dithering mode
					o.inJustDecodeBounds = false;   //If set to true, the decoder will return null (no bitmap), but the out... fields will still be set, allowing the caller to query the bitmap without having to allocate the memory for its pixels.
					o.inPurgeable = true;    //Tell to gc that whether it needs free memory, the Bitmap can be cleared
					o.inSampleSize = 3;
					o.inPreferredConfig = Bitmap.Config.RGB_565;
					o.inInputShareable=true;
					Bitmap bitmap = BitmapFactory.decodeFile(TableImages.getImageFile(mArticles.get(position).getThumbnailID()).toString(), o);
					// If the stored file is missing or cannot be decoded, decodeFile returns null
					// and the image is fetched from its URL instead.
					if (bitmap != null) thumbnail.setImageBitmap(bitmap);
					else imageLoader.displayImage(mArticles.get(position).getImageUrl(), thumbnail, options);
				}
				
				TextView date = (TextView) itemLayout.findViewById(R.id.fp_date);
				// Gives a relative time to the minute, such as "5 minutes ago", and switches to a
				// date-and-time form for articles more than a day old.
				date.setText(DateUtils.getRelativeDateTimeString(mContext,
						mArticles.get(position).getDate().getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.DAY_IN_MILLIS, 0));			

				// A non-empty video link makes the indicator visible.
				if (!mArticles.get(position).getVideoLink().equals("")) {
					ImageView videoIndicator = (ImageView) itemLayout.findViewById(R.id.video_indicator);
					videoIndicator.setVisibility(View.VISIBLE);
				} else {
					// a recycled row may still show the indicator of the article it held before
					itemLayout.findViewById(R.id.video_indicator).setVisibility(View.GONE);
				}
			}
			return itemLayout;
		}
		
		public void disposeBitmap(Bitmap bitmap) {
            bitmap.recycle();
        }

	}

	/**
	 * Inflates a new row on every call, choosing the active layout for the row at currentScreen.
	 * After a page switch, notifyDataSetChanged moves the highlight. Item ids are the category
	 * IDs, not positions.
	 */
	private static class MenuAdapter extends BaseAdapter {

		private final Context mContext;
		private CategoriesList mCategories;

		public MenuAdapter(CategoriesList categories, Context context) {
			mCategories = categories;
			mContext = context;
		}

		public int getCount() {
			return mCategories.size();
		}

		public Object getItem(int position) {
			return mCategories.get(position);
		}

		public long getItemId(int position) {
			return mCategories.get(position).getID();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemLayout;
			if (currentScreen == position)
				itemLayout = infalInflater.inflate(R.layout.v2_menu_item_active, null);
			else itemLayout = infalInflater.inflate(R.layout.v2_menu_item, null);
            itemLayout.postInvalidate();
            
            TextView title = (TextView) itemLayout.findViewById(R.id.menu_label);
            title.setText(mCategories.get(position).getTitle());
			
			return itemLayout;
		}
	}
	
	/**
	 * Hides the view with id section on the enclosing page once the first visible item is past 1,
	 * and shows it again at exactly 1. When item 1 is at the top, its thumbnail is shifted down by
	 * as much as the row has scrolled off the top.
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (visibleItemCount >= 0) {
				// The section view is looked up three parents above the list; a null anywhere on
				// that path is ignored here.
				if (firstVisibleItem > 1) {
					try {
						((View) view.getParent().getParent().getParent()).findViewById(R.id.section).setVisibility(View.GONE);
					} catch (NullPointerException e) {}
				} else if (firstVisibleItem == 1) {
					((View) view.getParent().getParent().getParent()).findViewById(R.id.section).setVisibility(View.VISIBLE);
				}
				if (firstVisibleItem == 1) {
					View topChild = view.getChildAt(0);
					if (topChild != null) {
						ImageView image = (ImageView) topChild
								.findViewById(R.id.thumbnail);
						ImageView front = (ImageView) topChild
								.findViewById(R.id.thumbnail_foreground);
						// Rows whose foreground overlay is gone, or that have no thumbnail, are
						// left unshifted.
						if (front.getVisibility() == View.GONE || image == null)
							return;
						// For example, when topChild.getTop() is -40, the image's top is set to
						// 40, keeping it in place while its row scrolls.
						if (topChild.getTop() < 0) {
							try {
								// View.setTop exists only from API 11, so on older platforms the
								// NoSuchMethodError is caught and no shift is applied.
								image.setTop(-topChild.getTop());
								image.requestLayout();
							} catch (NoSuchMethodError e) {
								// unsupported;
							}
						}
						view.requestLayout();
					}
				}
				view.requestLayout();
			}
		}
	};

	/**
	 * Reads the category list from the application and fetches each category's articles into
	 * mmArticles at the matching index. On a parse or IO error the trace is printed and mmArticles
	 * keeps only the categories loaded before the failure.
	 */
	private void loadArticles() {
		try {
			mCategoriesList = ((VestiApplication) getActivity().getApplication()).getNewCategoriesList();
			mmArticles = new ArrayList<ArrayList<AbstractArticle>>();
			for (int i = 0; i < mCategoriesList.size(); i++) {
				mmArticles.add(i, AbstractArticle.getArticlesByCategory(getActivity(), mCategoriesList.get(i)));
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getActivity().startActivity(new Intent(getActivity(), NewArticleActivity.class)
		.putExtra("article",
				mArticles.get(position-1)));
	}
	
	/**
	 * On the UPDATED action, reloads and rebuilds every page, jumps back to screen 0 without
	 * animation and refreshes the menu highlight.
	 */
	private class RefreshObserver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ixlelia.vesti.UPDATED".equals(intent.getAction())) {
				loadArticles();
				fillAllScreens();
				currentScreen = 0;
				vf.setCurrentScreen(currentScreen, false);
				menuAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Keeps currentScreen in step with the pager, enables the slide holder only on screen 0, and
	 * redraws the menu so the active row follows the page.
	 */
	private HorizontalPager.OnScreenSwitchListener mOnScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {

		@Override
		public void onScreenSwitched(int screen) {
			currentScreen = screen;
			MainActivity.mSlideHolder.setEnabled(false);
			if (screen == 0) MainActivity.mSlideHolder.setEnabled(true);	
			menuAdapter.notifyDataSetChanged();

		}
	};
}
