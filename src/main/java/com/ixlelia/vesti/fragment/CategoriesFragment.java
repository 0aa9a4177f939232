/*
 * Builds a horizontally scrolling row of category labels and tracks which one is selected.
 * onCreateView makes one TextView per category and records it in mHandlers by id, and taps and
 * selectCategory use that map to move the highlight. The selected id is kept in mSelection and
 * copied into the static MainActivity.selectedCategory, so a new instance starts from the last
 * selection unless saved state overrides it. A tap also hands the chosen Category to the listener.
 */
package com.ixlelia.vesti.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.listeners.OnCategorySelectedListener;
import com.ixlelia.vesti.objects.CategoriesList;
import com.ixlelia.vesti.objects.Category;

import java.util.HashMap;
import java.util.Iterator;

public class CategoriesFragment extends Fragment implements View.OnClickListener {

	private OnCategorySelectedListener mListener;
	private CategoriesList mCategoriesList;
	private int mSelection = MainActivity.selectedCategory;
	private HorizontalScrollView scroller;

	/**
	 * Maps each category id to its label; it is rebuilt in onCreateView, and with duplicate ids
	 * only the last label is kept.
	 */
	private HashMap<Integer, TextView> mHandlers = new HashMap<Integer, TextView>();

	/**
	 * Returns null until onCreateView has loaded the category list.
	 */
	public Category getSelectedCategory() {
		if (mCategoriesList != null) {
			return mCategoriesList.getCategoryById(mSelection);
		} else {
			return null;
		}
	}

	public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
		mListener = listener;
	}

	/**
	 * Requires onCreateView to have run, since scroller is used. If no label has the category's
	 * id, every label is cleared and mSelection is left unchanged. getOrder() is used as the
	 * 1-based position in the row.
	 */
	public void selectCategory(Category category) {
		Iterator<?> iterator = mHandlers.keySet().iterator();
		while (iterator.hasNext()) {
			int id = (Integer) iterator.next();
			mHandlers.get(id).setSelected(id == category.getID());
			if (id == category.getID()) {
				mSelection = id;
				MainActivity.selectedCategory = mSelection;
			}
		}
		LinearLayout scrollContainer = (LinearLayout) scroller.getChildAt(0);
		View tmp_child = scrollContainer.getChildAt(category.getOrder() - 1);
		// Places the label a quarter of the visible width in from the left edge; for example, a
		// label at x=600 in a 400-wide scroller scrolls to 500.
		scroller.scrollTo(tmp_child.getLeft() - scroller.getWidth() / 4, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any failure while reading the list leaves mCategoriesList null, so the row is built
		// empty.
		try {
			mCategoriesList = ((VestiApplication) getActivity().getApplication()).getCategoriesList();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (savedInstanceState != null) {
			mSelection = savedInstanceState.getInt("selection");
		}

		scroller = new HorizontalScrollView(getActivity());
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setFillViewport(true);

		LinearLayout scrollContainer = new LinearLayout(getActivity());
		scrollContainer.setOrientation(LinearLayout.HORIZONTAL);
		scrollContainer.setGravity(Gravity.CENTER);

		scroller.addView(scrollContainer);
		// Labels from an earlier view are dropped, so the map only points at views in this new
		// row.
		mHandlers.clear();

		for (int i = 0; mCategoriesList != null && i < mCategoriesList.size(); i++) {
			TextView categoryName = new TextView(getActivity());
			mHandlers.put(mCategoriesList.get(i).getID(), categoryName);
			if (mCategoriesList.get(i).getID() == mSelection) {
				categoryName.setSelected(true);
			} else {
				categoryName.setSelected(false);
			}
			categoryName.setPadding(10, 10, 10, 10);
			categoryName.setBackgroundDrawable(mCategoriesList.get(i).getDrawable());
			categoryName.setTextColor(getActivity().getResources().getColorStateList(R.drawable.selector_category_text_color));
			categoryName.setText(mCategoriesList.get(i).getTitle());
			categoryName.setOnClickListener(this);
			scrollContainer.addView(categoryName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		return scroller;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selection", mSelection);
	}

	/**
	 * Finds the tapped label by reference. The listener is then called once for each list entry
	 * with the selected id, so a view that is not a label still reports the previous selection.
	 */
	@Override
	public void onClick(View view) {
		Iterator<?> iterator = mHandlers.keySet().iterator();
		while (iterator.hasNext()) {
			int id = (Integer) iterator.next();
			mHandlers.get(id).setSelected((mHandlers.get(id) == view));
			if (mHandlers.get(id) == view) {
				mSelection = id;
				MainActivity.selectedCategory = mSelection;
			}
		}
		for (int i = 0; mListener != null && mCategoriesList != null && i < mCategoriesList.size(); i++) {
			if (mCategoriesList.get(i).getID() == mSelection) {
				mListener.onCategorySelected(mCategoriesList.get(i));
			}
		}
	}

}
