/*
 * Shows the stored articles as a horizontal strip of tappable slides and keeps one of them
 * selected. onCreateView loads the list, picks the selection, registers the refresh receiver and
 * draws one slide per article, each tagged with its article. A tap stores the tag as the
 * selection, tells the listener and recolours the slides, and scrollToCategory and selectArticle
 * reach that path through performClick. Each registration in onCreateView is balanced by one
 * unregister in onDestroyView.
 */
package com.ixlelia.vesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.listeners.OnArticleSelectedListener;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.Category;
import com.ixlelia.vesti.objects.Index;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Horizontal strip of article slides. It reloads and redraws whenever the
 * com.ixlelia.vesti.UPDATED broadcast arrives.
 */
public class HorizontalSlidesFragment extends Fragment implements View.OnClickListener {

	private HorizontalScrollView mScrollView;
	private LinearLayout mContainer;
	private OnArticleSelectedListener mListener;
	private AbstractArticle mSelectedArticle;

	private ArrayList<AbstractArticle> mArticles;
	/**
	 * One receiver object is kept for the fragment's lifetime, so every view registers the same
	 * instance.
	 */
	private RefreshObserver mReceiver = new RefreshObserver();

	public void setListener(OnArticleSelectedListener listener) {
		mListener = listener;
	}

	public AbstractArticle getSelectedArticle() {
		return mSelectedArticle;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances registerReceiver in onCreateView; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		loadArticles();

		// Define selected item
		try {
			// A fresh start selects the first article, and restored state uses the saved one,
			// which may be null. The empty catch covers a null article list and leaves
			// mSelectedArticle as it was.
			if (savedInstanceState == null && mArticles.size() > 0) {
				mSelectedArticle = mArticles.get(0);
			} else if (savedInstanceState != null) {
				mSelectedArticle = savedInstanceState.getParcelable("article");
			} else {
				mSelectedArticle = null;
			}
		} catch (NullPointerException e) {
		}

		mScrollView = new HorizontalScrollView(getActivity());
		mContainer = new LinearLayout(getActivity());

		getActivity().registerReceiver(mReceiver, new IntentFilter(NewsLoader.ACTION_UPDATED));

		mContainer.setGravity(Gravity.CENTER);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mScrollView.addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		drawArticles();

		return mScrollView;
	}

	private void loadArticles() {
		mArticles = AbstractArticle.getArticles(getActivity());
	}

	private void drawArticles() {
		// Clearing first lets a refresh replace the slides instead of appending to them.
		mContainer.removeAllViews();
		for (int i = 0; i < mArticles.size(); i++) {
			LinearLayout articleItem = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.slide, mContainer, false);
			articleItem.setTag(mArticles.get(i));
			articleItem.setOnClickListener(this);

			// Index entries show a drawable resource; other articles show the cached thumbnail
			// file named by their thumbnail id.
			if (mArticles.get(i) instanceof Index) {
				((ImageView) articleItem.findViewById(R.id.article_icon)).setImageResource(mArticles.get(i).getImageID());
			} else {
				((ImageView) articleItem.findViewById(R.id.article_icon)).setImageURI(Uri.parse(TableImages.getImageFile(
						mArticles.get(i).getThumbnailID()).toString()));
			}
			((TextView) articleItem.findViewById(R.id.title_text)).setText(mArticles.get(i).getTitle());
			// Date.getYear counts from 1900, so only dates after 1970 get a label: 2015 gives 115
			// and is shown, while a zero timestamp gives 70 and leaves the field blank.
			if (mArticles.get(i).getDate().getYear() > 70) {
				((TextView) articleItem.findViewById(R.id.date)).setText(new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())
						.format(mArticles.get(i).getDate()));
			}

			// If the category cannot be read, the exception is printed and this slide keeps its
			// default colours, including its tag strip.
			try {
				// Compared with equals, so a restored or reloaded copy of the selected article
				// still gets the category background.
				if (mArticles.get(i).equals(mSelectedArticle)) {
					articleItem.setBackgroundColor(mSelectedArticle.getCategory(getActivity()).getColor());
				}
				((LinearLayout) articleItem.findViewById(R.id.title_tag_color)).setBackgroundColor(mArticles.get(i).getCategory(
						getActivity()).getColor());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mContainer.addView(articleItem);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("article", mSelectedArticle);
	}

	// listener
	@Override
	public void onClick(View v) {
		// Without a listener the selection does not change, but the slides are still recoloured.
		if (mListener != null && v.getTag() instanceof AbstractArticle) {
			mSelectedArticle = (AbstractArticle) v.getTag();
			mListener.onArticleSelected(mSelectedArticle);
		}

		for (int i = 0; i < mArticles.size(); i++) {
			if (mContainer.findViewWithTag(mArticles.get(i)) != null) {
				// The match here is by reference, so only the very object tagged on a slide gets
				// its category colour, and every other slide turns black.
				if (mArticles.get(i) == mSelectedArticle) {
					try {
						mContainer.findViewWithTag(mSelectedArticle).setBackgroundColor(
								mSelectedArticle.getCategory(getActivity()).getColor());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mContainer.findViewWithTag(mArticles.get(i)).setBackgroundColor(Color.BLACK);
				}
			}
		}
	}

	/**
	 * Finds the first article whose category id matches, scrolls its slide to the left and clicks
	 * it, which selects it and notifies the listener. Articles whose category cannot be read are
	 * skipped, and when nothing matches, nothing happens.
	 */
	public void scrollToCategory(Category category) {
		int position = -1;
		for (int i = 0; i < mArticles.size() && position == -1; i++) {
			try {
				if (mArticles.get(i).getCategory(getActivity()).getID() == category.getID()) {
					position = i;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (position != -1) {
			View view = mScrollView.findViewWithTag(mArticles.get(position));
			mScrollView.scrollTo(view.getLeft(), view.getTop());
			view.performClick();
		}
	}

	/**
	 * Clicks the slide of each list entry equal to the given article, so an equal copy is enough;
	 * nothing happens if no slide carries it.
	 */
	public void selectArticle(AbstractArticle selectedAbstractArticle) {
		for (int i = 0; i < mArticles.size(); i++) {
			if (mArticles.get(i).equals(selectedAbstractArticle) && mContainer.findViewWithTag(selectedAbstractArticle) != null) {
				mScrollView.findViewWithTag(selectedAbstractArticle).performClick();
			}
		}
	}

	private class RefreshObserver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The selection survives the reload because drawArticles matches it with equals.
			if (NewsLoader.ACTION_UPDATED.equals(intent.getAction())) {
				loadArticles();
				drawArticles();
			}
		}
	}

}
