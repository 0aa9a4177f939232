/*
 * Builds the card views for the feed. newsCard inflates a MeasuredView for a news item, sets its
 * title, loads its image with Picasso, sends a tap to MainActivity.showDetails, and shows the
 * video icon only when the item has video. marketCard does the same for a market item but adds no
 * click handler. Both inflate through the delegate's LayoutInflater, with parent used only for
 * layout parameters, so the caller must add the returned view itself.
 */
package com.ixlelia.vesti;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlelia.vesti.customViews.MeasuredView;
import com.ixlelia.vesti.interfaces.NewsCardDelegate;
import com.ixlelia.vesti.items.MarketItem;
import com.ixlelia.vesti.items.NewsItem;
import com.squareup.picasso.Picasso;

public class NewsCard {

	public static View newsCard(final NewsItem newsItem,
			final NewsCardDelegate newsCardDelegate, ViewGroup parent,
			boolean needBigImage) {
		MeasuredView item = (MeasuredView) (newsCardDelegate.getLayoutInflater())
				.inflate(R.layout.news_card, parent, false);

		TextView text = (TextView) item.findViewById(R.id.newsCardTextView);
		text.setText(newsItem.itemTitle);
		// Large cards allow four title lines with preference style 5; small ones allow three with
		// style 2.
		if (needBigImage) {
			text.setMaxLines(4);
			VestiPreferences.getInstance().setTextStyleFromPrefs(text, 5, false);
		} else {
			text.setMaxLines(3);
			VestiPreferences.getInstance().setTextStyleFromPrefs(text, 2, false);
		}

		text.setLineSpacing(1.0f, 1.0f);

		ImageView image = (ImageView) item.findViewById(R.id.newsCardImageView);

		// fit makes Picasso wait until the ImageView is measured; the placeholder shows until the
		// image loads.
		Picasso.with(VestiApplication.getAppContext())
				.load(newsItem.itemUrl)
				.fit()
				.centerCrop()
				.placeholder(R.drawable.image_placeholder_new)
				.into(image);

		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("NewsGridAdapter", "onClick");
				newsCardDelegate.getMainActivity()
						.showDetails(newsItem);

			}
		});

		ImageView videoIcon = (ImageView) item.findViewById(R.id.videoIcon);
		// INVISIBLE rather than GONE keeps the icon's space, so cards with and without video lay
		// out alike.
		if (newsItem.newsVideo == null) {
			videoIcon.setVisibility(View.INVISIBLE);
		} else {
			videoIcon.setVisibility(View.VISIBLE);
		}

		item.invalidate();
		return item;
	}

	public static View marketCard(MarketItem marketItem,
			final NewsCardDelegate newsCardDelegate, ViewGroup parent) {
		View item = (newsCardDelegate.getLayoutInflater()).inflate(
				R.layout.market_card, parent, false);

		TextView text = (TextView) item.findViewById(R.id.marketCardTextView);
        text.setMaxLines(2);
		// The style is applied without colour, so the market card keeps its layout's text colour.
		VestiPreferences.getInstance().setTextStyleFromPrefsWithoutColor(text, 2, false);
		text.setText(marketItem.itemTitle);

		ImageView image = (ImageView) item
				.findViewById(R.id.marketCardImageView);
		Picasso.with(VestiApplication.getAppContext())
				.load(marketItem.itemUrl)
				.fit()
				.centerCrop()
				.placeholder(R.drawable.image_placeholder_new)
				.into(image);

		return item;
	}

}
