/*
 * Shows the stored articles as a list whose rows are built in code: a category-colored strip, the
 * title, and, for articles with video, a button that offers a video player. Once the activity
 * exists the fragment loads the articles, gives that same list to ArticlesAdapter and registers
 * RefreshObserver, which on NewsLoader.ACTION_UPDATED reloads and swaps the new list into the
 * adapter. A tap on a row opens ArticleActivity with that article, while a tap on a row's video
 * button goes to the adapter's onClick.
 */
package com.ixlelia.vesti.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.activity.ArticleActivity;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.objects.AbstractArticle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the stored articles. Tapping a row opens ArticleActivity, and the list reloads on the
 * NewsLoader.ACTION_UPDATED broadcast.
 */
public class NewsListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Reassigned on every reload; onItemClick indexes into it, so it must stay the list the
	 * adapter shows.
	 */
	private ArrayList<AbstractArticle> mArticles;
	private ArticlesAdapter mAdapter;
	private RefreshObserver mReceiver = new RefreshObserver();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered on the activity in onActivityCreated.
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run first, because the adapter keeps a reference to mArticles as it stands here.
		loadArticles();

		mAdapter = new ArticlesAdapter(mArticles, getActivity());
		getActivity().registerReceiver(mReceiver,
				new IntentFilter(NewsLoader.ACTION_UPDATED));
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
	}

	private void loadArticles() {
		mArticles = AbstractArticle.getArticles(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position is used directly as the list index.
		getActivity().startActivity(
				new Intent(getActivity(), ArticleActivity.class).putExtra(
						"article", mArticles.get(position)));
	}

	// internal classes
	private static class ArticlesAdapter extends BaseAdapter implements
			View.OnClickListener {
		private ArrayList<AbstractArticle> mArticles;
		private final Context mContext;

		public ArticlesAdapter(ArrayList<AbstractArticle> articles,
				Context context) {
			this.mArticles = articles;
			this.mContext = context;
		}

		public void setArticles(ArrayList<AbstractArticle> articles) {
			this.mArticles = articles;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is built on every call; its minimum height is the theme's
			// listPreferredItemHeight, turned into pixels with the display metrics.
			LinearLayout root = new LinearLayout(mContext);
			TypedValue outValue = new TypedValue();
			mContext.getTheme().resolveAttribute(
					android.R.attr.listPreferredItemHeight, outValue, true);
			DisplayMetrics metrics = mContext.getResources()
					.getDisplayMetrics();
			root.setMinimumHeight((int) outValue.getDimension(metrics));
			root.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout lineColor = new LinearLayout(mContext);
			// If the category cannot be read, the strip gets no background color and the row is
			// still built.
			try {
				lineColor.setBackgroundColor(mArticles.get(position).getCategory(mContext).getColor());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The strip has no content, so with WRAP_CONTENT its width is this padding alone, 5 +
			// 5 = 10 pixels.
			lineColor.setPadding(5, 0, 5, 0);
			root.addView(lineColor,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));

			TextView title = new TextView(mContext);
			title.setText(mArticles.get(position).getTitle());
			title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			title.setPadding(16, 0, 16, 0);
			// Weight 1 gives the title all width left beside the strip and the optional button,
			// which have weight 0.
			root.addView(title,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

			if (mArticles.get(position).isVideoAvailable()) {
				ImageButton videoButton = new ImageButton(mContext);
				// The tag carries the article to onClick, which reads the video link from it.
				videoButton.setTag(mArticles.get(position));
				// A focusable child in a list row would keep the row's own item clicks from
				// firing.
				videoButton.setFocusable(false);
				videoButton.setOnClickListener(this);
				videoButton.setBackgroundDrawable(null);
				videoButton
						.setImageResource(android.R.drawable.ic_menu_view);
				// The button is as wide as the preferred item height, so in a row of minimum
				// height it is about square.
				root.addView(
						videoButton,
						new LinearLayout.LayoutParams(
								(int) outValue.getDimension(metrics),
								ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));
			}

			return root;
		}

		@Override
		public void onClick(View v) {
			// Only views tagged with an article, the video buttons from getView, lead anywhere.
			if (v.getTag() == null)
				return;
			if (v.getTag() instanceof AbstractArticle) {
				AbstractArticle article = (AbstractArticle) v.getTag();
				try {
					Uri uri = Uri.parse(article.getVideoLink());
					Intent intent = new Intent();
					// The link is declared as MP4 video and wrapped in a chooser so the user picks
					// the player.
					intent.setDataAndType(uri, "video/mp4");
					intent.setAction(Intent.ACTION_VIEW);
					mContext.startActivity(Intent.createChooser(intent,
							mContext.getString(R.string.video_chooser)));
				} catch (ClassCastException e) {
				}
			}
		}
	}

	/**
	 * Update ListView when refresh application
	 */
	private class RefreshObserver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (NewsLoader.ACTION_UPDATED.equals(intent
					.getAction())) {
				// Keeps mArticles and the adapter on the same newly loaded list.
				loadArticles();
				mAdapter.setArticles(mArticles);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
