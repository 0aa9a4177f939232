/*
 * Builds a tablet home screen of article tiles and rebuilds it when a refresh broadcast arrives.
 * onCreateView puts a custom bar into the action bar. It then splits the screen width into square
 * columns and fills a TableLayout with tiles from ArticlesGridRowAdapter: the first article fills
 * a two-by-two block, the next ones fill a nested table beside it for two rows, and the rest run
 * in full-width rows. RefreshObserver is registered in onActivityCreated; it reloads the list and
 * detaches and reattaches the fragment so the table is built again. ArticlesGridAdapter and
 * ArticlesGridViewAdapter group the same list differently: four articles per item in a nested
 * GridView, or a flat grid with three empty cells.
 */
package com.ixlelia.vesti.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.activity.NewArticleActivity;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.utils.HorizontalPager;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class TabletV2Fragment extends SherlockFragment {

	/**
	 * Read from AbstractArticle.getArticles. Both onCreateView and loadArticles reassign it, and
	 * the adapter made in onCreateView keeps the list it was given at that moment.
	 */
	private ArrayList<AbstractArticle> mArticles;
	private ArticlesGridRowAdapter mAdapter;
	private HorizontalPager vf = null;
	/**
	 * Created with the fragment, so one instance is registered in onActivityCreated and
	 * unregistered either in onDestroy or by its own onReceive.
	 */
	private RefreshObserver mReceiver = new RefreshObserver();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView in the fragment lifecycle, so the table on screen came from the
		// read made there; this call only refreshes the field.
		loadArticles();
		getActivity().registerReceiver(mReceiver,
				new IntentFilter("com.ixlelia.vesti.UPDATED"));		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onActivityCreated; the fragment is still attached during
		// onDestroy, so getActivity() returns the host here.
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

		// Inflated without a parent; its size comes from the FILL_PARENT params passed to
		// setCustomView below.
		View topview = inflater.inflate(R.layout.v2_topbar, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);

		ImageButton menuButton = (ImageButton) topview
				.findViewById(R.id.menu_switch);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// These buttons act through static members of MainActivity, so they need no
				// reference to the hosting activity instance.
				MainActivity.mSlideHolder.toggle();
			}
		});

		ImageButton airButton = (ImageButton) topview
				.findViewById(R.id.menu_play);
		airButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.playAir();
			}
		});

		ImageButton settingsButton = (ImageButton) topview
				.findViewById(R.id.menu_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.openSettings();
			}
		});

		actionBar.setCustomView(topview, layout);
		// The action bar shows the custom view only after custom display is enabled.
		actionBar.setDisplayShowCustomEnabled(true);
		
		
		Display display = ((WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		// The size is in pixels, so the column width worked out below is in pixels too.
		display.getSize(size);
		int width = size.x;
		int y = size.y;

		int rec_width = 250;
		// width / rec_width is integer division, so ceil has nothing left to round: a 1280 pixel
		// screen gives 1280 / 250 = 5 columns, and a 1200 pixel screen gives 4.
		final int cells_count = (int) Math.ceil(width / rec_width);
		// This is integer division before the float conversion: 1280 / 5 = 256 pixels per column
		// and 1200 / 4 = 300. The columns fill the width, leaving at most cells_count - 1 pixels
		// unused.
		final float exact_width = width / cells_count;

		View view = inflater.inflate(R.layout.grid, container, false);

		final PullToRefreshScrollView scrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.scrollView);

		// Read again here, so each rebuild after a refresh broadcast uses the current list.
		mArticles = AbstractArticle.getArticles(getActivity());

		mAdapter = new ArticlesGridRowAdapter(mArticles, getActivity());

		try {

			final TableLayout tl = (TableLayout)view.findViewById(R.id.tableView);
			tl.removeAllViews();

			TableRow tr1 = new TableRow(getActivity());
			tr1.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			
			// the first article takes a 2x2 cell on the left
			View first_child = mAdapter.getView(0, null, tl);
			// New TableRow params are made because first_child was inflated with the TableLayout
			// as parent, so its own params are TableLayout ones.
			TableRow.LayoutParams l_params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			
			first_child.setBackgroundColor(Color.BLACK);
			
			// With 256 pixel columns the first tile is 512 by 512, which matches the height of the
			// two nested rows beside it.
			l_params.width = (int) (exact_width * 2);
			l_params.height = (int) (exact_width * 2);
			l_params.span = 2;
			first_child.setLayoutParams(l_params);
			tr1.addView(first_child);
			
			// the rest of the first two rows goes into a nested table on the right
			final TableLayout second_table = new TableLayout(getActivity());
			TableRow.LayoutParams r_params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			
			r_params.gravity = Gravity.RIGHT;
			// The nested table takes the remaining columns: with 5 columns of 256 pixels, that is
			// 3 columns and 768 pixels.
			r_params.width = (int) ((cells_count-2) * exact_width);
			r_params.span = (cells_count-2);
			tr1.addView(second_table, r_params);
			
			tl.addView(tr1, new TableLayout.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			
			// The first article covers three cells more than one, so the rows hold count + 3
			// cells, the last row partly filled. With 23 articles and 5 columns, rows 0 to 5.
			int next = 1;
			for (int rowi = 0; rowi < Math.ceil((mAdapter.getCount() + 3)
					/ (float) cells_count); rowi++) {
				// Rows 0 and 1 go into second_table instead of tl, so they sit beside the first
				// tile. Each row gets cells_count - 2 articles: with 5 columns, articles 1 to 3
				// and then 4 to 6.
				if (rowi == 0 || rowi == 1) {
					TableRow tr = new TableRow(getActivity());
					tr.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT));
					for (int i = rowi * cells_count; i < rowi * cells_count
							+ cells_count; i++) {
						// the first two cells of these rows are covered by the first article
						if (i == rowi * cells_count ||
								i == rowi * cells_count + 1) {
							continue;
						}
						// the cells after it show the following articles in turn
						if (next >= mAdapter.getCount())
							break;
						// next is shared by all rows and only moves forward, so articles are
						// placed in list order. Passing tr as parent makes the inflater give the
						// tile TableRow params, which the cast below needs.
						View child = mAdapter.getView(next++, null, tr);
						TableRow.LayoutParams params = (TableRow.LayoutParams) child
								.getLayoutParams();
						if (rowi == 0 && i == 0) {
							params.width = (int) (exact_width);
							params.height = (int) (exact_width);
							params.gravity = Gravity.CENTER;
							tl.addView(child);
						} else {
							params.width = (int) (exact_width);
							params.height = (int) (exact_width);
							tr.addView(child);
						}
					}
					// The row goes into the nested table, and continue skips the full-width code
					// below.
					second_table.addView(tr);
					continue;
				}
				// From row 2 on, rows span the full width and each holds cells_count articles. Row
				// 2 with 5 columns takes articles 7 to 11.
				TableRow tr = new TableRow(getActivity());
				tr.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				for (int i = rowi * cells_count; i < rowi * cells_count
						+ cells_count; i++) {
					Log.w("mAdapter", "set " + i);
					// Stops filling once every article has been placed, so the last row can be
					// short.
					if (next >= mAdapter.getCount())
						break;
					View child = mAdapter.getView(next++, null, tr);
					TableRow.LayoutParams params = (TableRow.LayoutParams) child
							.getLayoutParams();
					if (rowi == 0 && i == 0) {
						params.width = (int) (exact_width);
						params.height = (int) (exact_width);
						params.gravity = Gravity.CENTER;
						tl.addView(child);
					} else {
						params.width = (int) (exact_width);
						params.height = (int) (exact_width);
						tr.addView(child);
					}
				}
				// From row 2 on, rows are added straight to tl and so span the whole width, below
				// the first tile and the nested table.
				tl.addView(tr, new TableLayout.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
			}

			return view;

		} catch (Exception e) {

			// Any exception lands here, such as IndexOutOfBoundsException from getView(0) on an
			// empty list. The view is then returned holding whatever rows were added before the
			// failure.
			Log.e("vesti", "exception");
		}
		return view;
	}

	/**
	 * Only mArticles is refreshed; the table is rebuilt by onCreateView, which reads the list
	 * again itself.
	 */
	private void loadArticles() {
		mArticles = AbstractArticle.getArticles(getActivity());
	}

	/**
	 * Each item is a group of four articles, shown in a nested GridView backed by its own
	 * ArticlesGridRowAdapter.
	 */
	private static class ArticlesGridAdapter extends BaseAdapter {
		private ArrayList<AbstractArticle> mArticles;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private final Context mContext;

		public ArticlesGridAdapter(ArrayList<AbstractArticle> articles,
				Context context) {
			mArticles = articles;
			mContext = context;
			options = new DisplayImageOptions.Builder().cacheInMemory()
					.cacheOnDisc()
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}

		public void setArticles(ArrayList<AbstractArticle> articles) {
			mArticles = articles;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			Log.w("vesti", "gen rows count " + (mArticles.size() / 4));
			// Integer division drops a partial group: 10 articles give 2 items covering articles 0
			// to 7, and fewer than 4 articles give none.
			return mArticles.size() / 4;
		}

		@Override
		public Object getItem(int position) {
			return mArticles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.w("vesti", "get view for position " + position);
			View itemLayout;
			if (convertView == null) {
				new View(mContext);
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemLayout = inflater.inflate(R.layout.grid_element, parent,
						false);
			} else {
				itemLayout = convertView;
			}

			GridView gv = (GridView) itemLayout.findViewById(R.id.gridView1);

			ArrayList<AbstractArticle> tmpArticles = new ArrayList<AbstractArticle>();

			// Item 2 collects articles 8 to 11; indexes past the end of the list are skipped.
			for (int i = position * 4; i < position * 4 + 4; i++) {
				if(i < mArticles.size())
					tmpArticles.add(mArticles.get(i));
			}
			
			// A new row adapter is made on every call, so a recycled convertView has its nested
			// grid's contents replaced.
			ArticlesGridRowAdapter radapter = new ArticlesGridRowAdapter(tmpArticles, mContext);
			gv.setAdapter(radapter);

			return itemLayout;

		}

		public View aagetView(int position, View convertView, ViewGroup parent) {
			View itemLayout;
			if (convertView == null) {
				new View(mContext);
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemLayout = inflater.inflate(R.layout.grid_element, parent,
						false);
			} else {
				itemLayout = convertView;
			}

			GridView gv = (GridView) itemLayout.findViewById(R.id.gridView1);

			for (int i = 0; i < 4; i++) {
				View NewView = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.grid_item_usual, gv, false);

				TextView title = (TextView) NewView.findViewById(R.id.title);
				title.setText(mArticles.get(position * i).getTitle());

				ImageView thumbnail = (ImageView) NewView
						.findViewById(R.id.thumbnail);
				imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(
						mArticles.get(position * i).getImageUrl(), thumbnail,
						options);

				TextView date = (TextView) NewView.findViewById(R.id.date);
				date.setText(DateUtils.getRelativeDateTimeString(mContext,
						mArticles.get(position).getDate().getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));

				gv.postInvalidate();
			}

			return itemLayout;

		}
	}

	/**
	 * Makes one tile per article in list order, using a larger first-item layout for position 0.
	 * The fragment calls getView on it directly with a null convertView instead of handing it to
	 * an AdapterView.
	 */
	static class ArticlesGridRowAdapter extends BaseAdapter {
		ArrayList<AbstractArticle> mArticles;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		final Context mContext;

		public ArticlesGridRowAdapter(ArrayList<AbstractArticle> articles,
				Context context) {
			mArticles = articles;
			mContext = context;
			// getView overwrites this field with options that have no fade-in or reset, so these
			// settings hold only until the first tile is made.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.resetViewBeforeLoading().displayer(new FadeInBitmapDisplayer(300))
					.build();
		}

		public void setArticles(ArrayList<AbstractArticle> articles) {
			mArticles = articles;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			Log.w("ArticlesGridRowAdapter","count "+mArticles.size());
			return mArticles.size();
		}

		@Override
		public Object getItem(int position) {
			return mArticles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Rebuilt and stored on every call, so each load from this adapter uses disc caching,
			// no memory cache, and stretching to the view's exact size.
			options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
			
			View itemLayout;
			if (convertView == null) {
				new View(mContext);
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The layout follows position only when nothing is recycled; a recycled
				// convertView keeps whatever layout it already had.
				if (position == 0) {
					itemLayout = inflater.inflate(R.layout.grid_item_first,
							parent, false);
				} else {
					itemLayout = inflater.inflate(R.layout.grid_item_usual,
							parent, false);
				}
			} else {
				itemLayout = convertView;
			}

			// This log line is the first to read the list, so a position out of range throws here.
			Log.w("vesti", "mArticles: " + position + " is " + mArticles.get(position).toString());

			TextView title = (TextView) itemLayout.findViewById(R.id.title);
			title.setText(mArticles.get(position).getTitle());

			ImageView thumbnail = (ImageView) itemLayout
					.findViewById(R.id.thumbnail);
			imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(mArticles.get(position).getImageUrl(),
					thumbnail, options);

			TextView date = (TextView) itemLayout.findViewById(R.id.date);
			date.setText(DateUtils.getRelativeDateTimeString(mContext, mArticles
					.get(position).getDate().getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.DAY_IN_MILLIS, 0));

			Button button = (Button) itemLayout.findViewById(R.id.button1);
			// The listener captures the final position and reads the list only when clicked, so it
			// opens whichever article is at that index at click time. Setting it on a recycled
			// view replaces the old listener.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.w("vesti",
							"open open article "
									+ mArticles.get(position));
					Intent intent = new Intent(mContext,
							NewArticleActivity.class)
							.putExtra("article", mArticles.get(position));
					mContext.startActivity(intent);

				}

			});
			
			return itemLayout;
		}

	}

	/**
	 * A flat grid that places three empty cells, at positions 1, 4 and 5, among the article tiles;
	 * for that reason getCount adds 3 to the article count.
	 */
	private static class ArticlesGridViewAdapter extends BaseAdapter {
		private ArrayList<AbstractArticle> mArticles;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private final Context mContext;

		public ArticlesGridViewAdapter(ArrayList<AbstractArticle> articles,
				Context context) {
			mArticles = articles;
			mContext = context;
			options = new DisplayImageOptions.Builder().cacheInMemory()
					.cacheOnDisc()
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}

		public void setArticles(ArrayList<AbstractArticle> articles) {
			mArticles = articles;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mArticles.size() + 3;
		}

		@Override
		public Object getItem(int position) {
			return mArticles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			new View(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemLayout;

			// Every call inflates a new view and ignores convertView, so each cell gets the layout
			// its position needs.
			if (position == 0) {
				itemLayout = inflater.inflate(R.layout.grid_item_first, parent,
						false);
			} else if (position == 1 || position == 4 || position == 5) {
				itemLayout = inflater.inflate(R.layout.grid_item_empty, parent,
						false);
			} else {
				itemLayout = inflater.inflate(R.layout.grid_item_usual, parent,
						false);
			}

			itemLayout.postInvalidate();

			// map the grid position back to an article index, skipping the empty cells
			if (position > 1 && position < 3) {
				position--;
			} else if (position == 4) {
				position -= 2;
			} else if (position >= 5) {
				position -= 3;
			}

			TextView title = (TextView) itemLayout.findViewById(R.id.title);
			title.setText(mArticles.get(position).getTitle());

			ImageView thumbnail = (ImageView) itemLayout
					.findViewById(R.id.thumbnail);
			imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(mArticles.get(position).getImageUrl(),
					thumbnail, options);

			TextView date = (TextView) itemLayout.findViewById(R.id.date);
			date.setText(DateUtils.getRelativeDateTimeString(mContext, mArticles
					.get(position).getDate().getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.DAY_IN_MILLIS, 0));

			return itemLayout;
		}
	}
	
	/**
	 * An inner class rather than a static one, so it can reach the fragment's getActivity,
	 * getFragmentManager and loadArticles.
	 */
	private class RefreshObserver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ixlelia.vesti.UPDATED".equals(intent.getAction())) {
				Log.e("onReceive", "ACTION_UPDATED");
				loadArticles();
				// The table is built in onCreateView: build the view again from the new articles.
				// onActivityCreated then registers this receiver again.
				getActivity().unregisterReceiver(this);
				// commitAllowingStateLoss lets the rebuild go ahead even if the broadcast arrives
				// after the activity has saved its state, where commit would throw.
				getFragmentManager().beginTransaction().detach(TabletV2Fragment.this)
						.attach(TabletV2Fragment.this).commitAllowingStateLoss();
			}
		}
	}

}
