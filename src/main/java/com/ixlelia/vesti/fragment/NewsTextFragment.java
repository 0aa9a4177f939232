/*
 * Renders one stored article, picked by the "article" argument, as HTML in a WebView, with
 * optional Share and Video buttons below it. getArticleHTML queries the news provider and, as a
 * side effect, fills the fields the rest of the fragment reads: title, share and video links,
 * image id and ad data. onCreateView therefore renders first and only then decides on the image
 * load and the buttons. When the article has an image, an ImageLoader runs for it and the page is
 * rendered again when it finishes or is cancelled. Taps on the ad banner are caught by
 * AdViewClient.
 */
package com.ixlelia.vesti.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.api.ImageLoader;
import com.ixlelia.vesti.api.OnRemoteExecutionListener;
import com.ixlelia.vesti.api.Statistic;
import com.ixlelia.vesti.database.TableImages;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.xmlpull.v1.XmlPullParserException;

public class NewsTextFragment extends Fragment {

	/**
	 * Marker in the article body that is replaced by the ad banner image.
	 */
	private static final String AD_REPLACEMENT = "*banner*";

	// views
	private WebView mWebView;

	// variables
	private int mArticleID = 0, mAdImage = 0;
	/**
	 * Filled by getArticleHTML, not by the arguments; until it has run they hold their empty
	 * defaults.
	 */
	private String mVideoLink = "", mShareLink = "", mAdCampagin = "",
			mAdClickLink = "", mAdClickStatistic = "", mTitle = "";
	/**
	 * Stays 0 unless the fragment has show_buttons set; once nonzero it is kept for later renders.
	 */
	private int mImageId = 0;

	/**
	 * Only the article id is put in the arguments; without a show_buttons entry added by the
	 * caller, showBottomButtons returns false.
	 */
	public static NewsTextFragment newInstance(int id) {
		NewsTextFragment result = new NewsTextFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("article", id);
		result.setArguments(bundle);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new AdViewClient());
		// Without arguments the page is built for article id 0.
		if (getArguments() != null)
			mArticleID = getArguments().getInt("article", 0);

		// Must run before the image and button checks below, which read the fields it fills.
		String articleHTML = getArticleHTML(mArticleID);
		mWebView.loadDataWithBaseURL("fake://not/needed", articleHTML,
				"text/html", "UTF-8", null);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// if article has image
		if (mImageId != 0) {
			// Both callbacks render the page again, so the image is inlined if its file exists by
			// then, whether the load ended or was cancelled.
			ImageLoader imageLoader = new ImageLoader(getActivity());
			imageLoader.setListener(new OnRemoteExecutionListener<File>() {

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute(File result) {
					mWebView.loadDataWithBaseURL("fake://not/needed",
							getArticleHTML(mArticleID), "text/html", "UTF-8",
							null);
				}

				@Override
				public void onCancelled(File result) {
					mWebView.loadDataWithBaseURL("fake://not/needed",
							getArticleHTML(mArticleID), "text/html", "UTF-8",
							null);
				}
			});
			imageLoader.execute(mImageId);
		}
		root.addView(mWebView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		// buttons
		if (showBottomButtons()
				&& (!TextUtils.isEmpty(mShareLink) || !TextUtils
						.isEmpty(mVideoLink))) {
			// Reached only with show_buttons set and at least one of the share and video links
			// non-empty.
			LinearLayout llButtons = new LinearLayout(getActivity());
			llButtons.setOrientation(LinearLayout.HORIZONTAL);
			if (!TextUtils.isEmpty(mShareLink)) {
				{
					// share
					Button shareButton = new Button(getActivity());
					shareButton.setText(R.string.ab_share);
					shareButton.setCompoundDrawablesWithIntrinsicBounds(
							android.R.drawable.ic_menu_share, 0, 0, 0);
					shareButton.setPadding(5, 5, 5, 5);
					shareButton.setTag(mShareLink);
					shareButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The shared text is the title, a space, the article link and a fixed
							// suffix.
							getActivity().startActivity(
									Intent.createChooser(
											new Intent(Intent.ACTION_SEND)
													.setType("text/*")
													.putExtra(
															Intent.EXTRA_TEXT,
															mTitle
																	+ " "
																	+ mShareLink
																	+ " via @daily_bulletin"),
											getActivity().getString(
													R.string.ab_share)));
						}
					});
					llButtons.addView(shareButton,
							new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}

			if (!TextUtils.isEmpty(mVideoLink)) {
				// video
				Button videoButton = new Button(getActivity());
				videoButton.setText(R.string.ab_video);
				videoButton.setCompoundDrawablesWithIntrinsicBounds(
						android.R.drawable.ic_menu_view, 0, 0, 0);
				videoButton.setPadding(5, 5, 5, 5);
				videoButton.setTag(mVideoLink);
				videoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Uri uri = Uri.parse(mVideoLink);
							Intent intent = new Intent();
							intent.setDataAndType(uri, "video/mp4");
							intent.setAction(Intent.ACTION_VIEW);
							startActivity(Intent.createChooser(
									intent,
									getString(R.string.video_chooser)));
						} catch (ClassCastException e) {
						}
					}
				});
				llButtons.addView(videoButton,
						new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			root.addView(
					llButtons,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		}

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	public boolean showBottomButtons() {
		Bundle args = getArguments();
		// Missing arguments and a missing key both mean no buttons.
		return args != null ? args.getBoolean("show_buttons", false) : false;
	}

	public int getShownArticleID() {
		return mArticleID;
	}

	/**
	 * Returns an empty string when there is no activity or content resolver, which can happen if a
	 * load callback arrives after the fragment has left its activity.
	 */
	public String getArticleHTML(int articleID) {
		if (getActivity() == null)
			return "";
		if (getActivity().getContentResolver() == null)
			return "";
		StringBuilder result = new StringBuilder();
		result.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		result.append(
				"<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">")
				.append("<head>")
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>")
				.append("<style type=\"text/css\">")
				.append("body {width:100%; margin:0px}").append("</style>")
				.append("</head>").append("<body>");
		Cursor cursor = getActivity()
				.getContentResolver()
				.query(Uri
						.parse("content://com.ixlelia.vesti.Provider/news"), null,
						"_id = " + articleID, null, null);
		// When no row matches, the page holds only the head and an empty body.
		if (cursor.moveToFirst()) {
			mAdCampagin = cursor.getString(cursor
					.getColumnIndex("ad_compagin"));
			String body = cursor.getString(cursor
					.getColumnIndex("body"));
			mVideoLink = cursor.getString(cursor
					.getColumnIndex("video"));
			mShareLink = cursor.getString(cursor
					.getColumnIndex("url"));
			int categoryColor = Color.WHITE;
			try {
				categoryColor = ((VestiApplication) getActivity()
						.getApplication())
						.getCategoriesList()
						.getCategoryById(
								cursor.getInt(cursor
										.getColumnIndex("category_id")))
						.getColor();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mTitle = cursor.getString(cursor
					.getColumnIndex("title"));
			// The color is written as six hex digits: Color.WHITE, 0xFFFFFFFF, gives "ffffffff",
			// and dropping the alpha pair leaves "ffffff".
			String colorHex = Integer.toHexString(categoryColor);

			result.append(
					"<h3 style=\"padding-left:16px; padding-right:16px;\">")
					.append(mTitle).append("</h3>");
			result.append("<div style=\"width:100%; height:5px; background:#")
					.append(colorHex.length() == 8 ? colorHex.substring(2)
							: colorHex).append("\" /><br />");
			// The image id is read only while it is still 0 and only when buttons are shown;
			// otherwise no image is inlined or loaded.
			if (mImageId == 0 && showBottomButtons()) {
				mImageId = cursor.getInt(cursor
						.getColumnIndex("image_id"));
			}
			if (mImageId != 0 && TableImages.getImageFile(mImageId).exists()) {
				try {
					// Both branches open the padded div closed after the body; a body starting
					// with a div gets the padded div and image before its first paragraph, any
					// other body gets them in front. The image floats left at 320 pixels so the
					// text wraps beside it.
					if (body.startsWith("<div")) {
						body = body
								.replaceFirst(
										"<p>",
										"<div style=\"padding:16px;\"><img src=\""
												+ TableImages
														.getImageFile(mImageId)
														.toURL()
												+ "\" style=\"float:left; width:320px; margin-right:10px;\" /><p>");
					} else {
						body = "<div style=\"padding:16px;\"><img src=\""
								+ TableImages.getImageFile(mImageId).toURL()
								+ "\" style=\"float:left; width:320px; margin-right:10px;\" />"
							+ body;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				if (body.startsWith("<div")) {
					body = body.replaceFirst("<p>",
							"<div style=\"padding:16px;\"><p>");
				} else {
					body = "<div style=\"padding:16px;\">" + body;
				}
			}
			// set ad links
			if (!TextUtils.isEmpty(mAdCampagin) && body.contains(AD_REPLACEMENT)) {
				// Reached only when the article names a campaign and its body holds the marker.
				// The ads provider is queried while mAdImage is 0; once an id is found it is kept,
				// with the orientation current at that time, and the view statistic is not sent
				// again.
				if (mAdImage == 0) {
					Cursor adsCursor = getActivity().getContentResolver()
							.query(Uri.parse("content://com.ixlelia.vesti.Provider/ads"), null,
									"name = ?", new String[] { mAdCampagin }, null);
					if (adsCursor.moveToFirst()) {
						int orientation = getActivity().getResources()
								.getConfiguration().orientation;

						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							mAdImage = adsCursor
									.getInt(adsCursor
											.getColumnIndex("portrait"));
						} else {
							mAdImage = adsCursor
									.getInt(adsCursor
											.getColumnIndex("landscape"));
						}
						mAdClickLink = adsCursor.getString(adsCursor
								.getColumnIndex("link"));
						mAdClickStatistic = adsCursor
								.getString(adsCursor
										.getColumnIndex("click"));
						// Reports the ad view by passing the row's "view" value to Statistic.
						new Statistic()
								.execute(new String[] { adsCursor
										.getString(adsCursor
												.getColumnIndex("view")) });
					}
					adsCursor.close();
				}
				// With no ad image the marker is left in the body unchanged.
				if (mAdImage != 0) {
					try {
						body = body
								.replace(
										AD_REPLACEMENT,
										"<a href=\"content://ad\"><img src=\""
												+ TableImages.getImageFile(
														mAdImage).toURL()
												+ "\" style=\"width:100%;border:0px;\" /></a>");
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
			result.append(body);
			result.append("</div>");
		}
		cursor.close();
		result.append("</body>").append("</html>");
		return result.toString();
	}

	private class AdViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A banner tap sends the click statistic when there is one and opens the ad link.
			if ("content://ad".equals(url)
					&& !TextUtils.isEmpty(mAdClickLink)) {
				if (!TextUtils.isEmpty(mAdClickStatistic)) {
					new Statistic().execute(mAdClickStatistic);
				}
				startActivity(new Intent(
						android.content.Intent.ACTION_VIEW, Uri
								.parse(mAdClickLink)));
			}
			// Only the ad link is handled here; any other link loads as usual.
			return "content://ad".equals(url);
		}

	}
}
