/*
 * Lists index values under a coloured title row. newInstance puts the items and title in the
 * arguments, and onActivityCreated reads them back and hands them to IndexesAdapter, which builds
 * every row in code. Row 0 is the title with a strip in the market category colour. Each later row
 * shows one IndexItem's name, end value, percentage change and time.
 */
package com.ixlelia.vesti.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.objects.CategoriesList;
import com.ixlelia.vesti.objects.Index.IndexItem;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class IndexesListFragment extends ListFragment {

	private ArrayList<IndexItem> mItems;
	/**
	 * Stays empty when the fragment has no arguments.
	 */
	private String mTitle = "";

	public static IndexesListFragment newInstance(ArrayList<IndexItem> items, String title) {
		IndexesListFragment fragment = new IndexesListFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("items", items);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments the item list is empty, so only the title row is shown.
		if (getArguments() != null) {
			mItems = getArguments().getParcelableArrayList("items");
			mTitle = getArguments().getString("title");
		} else {
			mItems = new ArrayList<IndexItem>();
		}
		setListAdapter(new IndexesAdapter(mItems, mTitle, getActivity()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The logged id equals the row position, where 0 is the title row.
		Log.i("FragmentList", "Item clicked: " + id);
	}

	/**
	 * Positions are shifted by one to make room for the title row; with 3 items getCount is 4, and
	 * position 2 maps to the item at index 1.
	 */
	private static class IndexesAdapter extends BaseAdapter {

		private final ArrayList<IndexItem> mIndexes;
		private final String mTitle;
		private final Context mContext;

		public IndexesAdapter(ArrayList<IndexItem> indexes, String title, Context context) {
			mIndexes = indexes;
			mTitle = title;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mIndexes.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? mTitle : mIndexes.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is built on every call; convertView is not used.
			LinearLayout view = new LinearLayout(mContext);
			view.setGravity(Gravity.CENTER_VERTICAL);

			TypedValue typedValue = new TypedValue();
			// Each row is at least the theme's preferred list item height, converted to pixels
			// with the display metrics.
			mContext.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			view.setMinimumHeight((int) typedValue.getDimension(metrics));

			if (position == 0) {

				view.setOrientation(LinearLayout.VERTICAL);

				TextView item = new TextView(mContext);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				item.setText(mTitle);
				item.setGravity(Gravity.CENTER_VERTICAL);
				item.setEllipsize(TextUtils.TruncateAt.END);
				item.setPadding(16, 0, 16, 0);
				// Weight 1 lets the title take all the height above the 10-pixel coloured line
				// that is added below it.
				LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1f);

				LinearLayout line = new LinearLayout(mContext);

				// The title text and the line both take the market category colour; if the
				// category data cannot be read, the exception is printed and default colours stay.
				try {
					item.setTextColor((((VestiApplication) mContext.getApplicationContext()).getCategoriesList().getCategoryById(CategoriesList.CATEGORY_MARKET)
							.getColor()));
					line.setBackgroundColor((((VestiApplication) mContext.getApplicationContext()).getCategoriesList()
							.getCategoryById(CategoriesList.CATEGORY_MARKET).getColor()));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				view.addView(item, item_params);
				view.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10, 0f));
			} else {

				// The padding is in raw pixels, not dp.
				view.setPadding(16, 0, 16, 0);
				view.setOrientation(LinearLayout.HORIZONTAL);

				TextView item = new TextView(mContext);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				item.setText(mIndexes.get(position - 1).mName);
				item.setTypeface(Typeface.DEFAULT_BOLD);
				item.setEllipsize(TextUtils.TruncateAt.END);
				// The name keeps its natural width with weight 0, while the three value columns
				// after it each have weight 1 and split the remaining width equally.
				LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0);
				view.addView(item, item_params);

				item = new TextView(mContext);
				item.setText(mIndexes.get(position - 1).mEnd);
				item.setGravity(Gravity.RIGHT);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				item_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				view.addView(item, item_params);

				item = new TextView(mContext);
				item.setText(mIndexes.get(position - 1).mDiff + "%");
				item.setGravity(Gravity.RIGHT);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				item_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				// The sign is judged from the text: "-0.5" shows as red "-0.5%", while "0.5" and
				// "0" show green.
				if (mIndexes.get(position - 1).mDiff.startsWith("-")) {
					item.setTextColor(Color.RED);
				} else {
					item.setTextColor(Color.GREEN);
				}
				view.addView(item, item_params);

				item = new TextView(mContext);
				item.setText(mIndexes.get(position - 1).mWhen);
				item.setGravity(Gravity.RIGHT);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				item_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				view.addView(item, item_params);
			}
			return view;
		}
	}
}
