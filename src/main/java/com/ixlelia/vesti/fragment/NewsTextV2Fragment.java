/*
 * Shows one article from the content provider as generated HTML in a web view that can be swiped
 * to the previous or next article. getArticleHTML queries the article row, builds the whole page
 * and, as a side effect, fills the title, link, date and ad fields. onCreateView reads those
 * fields afterwards to decide which bottom buttons to add, so it must build the page first. The
 * fling listener probes the neighbouring id, stores the new id back into the arguments and reloads
 * the view. AdViewClient turns ad and video link clicks into intents.
 */
package com.ixlelia.vesti.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.activity.NewArticleActivity;
import com.ixlelia.vesti.api.Statistic;
import com.ixlelia.vesti.database.TableImages;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsTextV2Fragment extends Fragment {

	/**
	 * Marker in the article body that is replaced by the campaign's ad banner link; every
	 * occurrence is replaced.
	 */
	private static final String AD_REPLACEMENT = "*banner*";

	private CustomWebView mWebView;
	private int mArticleID = 0;
	private String mVideoLink = "";
	private String mShareLink = "";
	private String mImageLink = "";
	private String mAdCampagin = "";
	/**
	 * Image id of the ad for the current campaign; 0 means nothing is loaded yet, and a nonzero
	 * value is kept across articles until the campaign changes.
	 */
	private int mAdImage = 0;
	private String mAdClickLink = "";
	private String mAdClickStatistic = "";
	private String mTitle = "";
	private String mDate = "";
	private int mImageId = 0;

	/**
	 * Builds a fragment whose "article" argument holds the id; the fling handler later rewrites
	 * this argument in place.
	 */
	public static NewsTextV2Fragment newInstance(int id) {
		NewsTextV2Fragment result = new NewsTextV2Fragment();
		Bundle bundle = new Bundle();
		bundle.putInt("article", id);
		result.setArguments(bundle);

		return result;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        LinearLayout parent = new LinearLayout(getActivity());
        parent.setOrientation(LinearLayout.VERTICAL);
        
		mWebView = new CustomWebView(getActivity());
		// Touches pass through this detector before normal web view handling, which is how
		// horizontal swipes change the article.
		mWebView.setGestureDetector(new GestureDetector(new CustomGestureDetector()));

        mWebView.setWebChromeClient(new WebChromeClient() {
        });
		// The client hides the view while a page loads and handles every link click itself.
		mWebView.setWebViewClient(new AdViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		Bundle args = getArguments();
		if (args != null) {
			mArticleID = args.getInt("article", 0);
		}

		// Must run before the button check below, because it sets mShareLink and mVideoLink from
		// the article row.
		String html = getArticleHTML(mArticleID);
		mWebView.loadDataWithBaseURL("fake://not/needed", html, "text/html",
				"UTF-8", null);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Weight 1 lets the web view take all height left over after the button bar, which has
		// weight 0.
		parent.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT, 1));

		// The bar is added only when the "show_buttons" argument is true and at least one of the
		// share or video links is non-empty.
		if (showBottomButtons() && 
		        (!TextUtils.isEmpty(mShareLink) || !TextUtils.isEmpty(mVideoLink))) {

		    LinearLayout buttons = new LinearLayout(getActivity());
		    buttons.setOrientation(LinearLayout.HORIZONTAL);
		    
	         //share button
	        if (!TextUtils.isEmpty(mShareLink)) {
	            Button shareButton = new Button(getActivity());
	            shareButton.setText(R.string.ab_share);
	            shareButton.setCompoundDrawablesWithIntrinsicBounds(
	                    android.R.drawable.ic_menu_share, 0, 0, 0);
	            shareButton.setPadding(5, 5, 5, 5);
	            shareButton.setTag(mShareLink);
	            
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares plain text made of the title, the article URL and a fixed suffix,
                        // through the system chooser.
                        getActivity().startActivity(
                                Intent.createChooser(
                                        new Intent(Intent.ACTION_SEND)
                                                .setType("text/*").putExtra(
                                                        Intent.EXTRA_TEXT,
                                                        mTitle + " " + mShareLink
                                                                + " via @vesti_news"),
                                        getActivity()
                                                .getString(R.string.ab_share)));
                    }
                });
	            
	            buttons.addView(shareButton,
	                    new LinearLayout.LayoutParams(
	                            LinearLayout.LayoutParams.WRAP_CONTENT,
	                            LinearLayout.LayoutParams.WRAP_CONTENT));
	        }

            //open video button 
	        if (!TextUtils.isEmpty(mVideoLink)) {
	            Button videoButton = new Button(getActivity());
	            videoButton.setText(R.string.ab_video);
	            videoButton.setCompoundDrawablesWithIntrinsicBounds(
	                    R.drawable.indicator_video, 0, 0, 0);
	            videoButton.setPadding(5, 5, 5, 5);
	            videoButton.setTag(mVideoLink);
	            
                videoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Uses the field at click time, so it follows whatever article
                            // getArticleHTML loaded last.
                            Uri uri = Uri.parse(mVideoLink);
                            Intent intent = new Intent();
                            intent.setDataAndType(uri, "video/mp4");
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            startActivity(Intent.createChooser(intent, getString(R.string.video_chooser)));
                        } catch (ClassCastException ex) {
                        }
                    }
                });
	            
	            buttons.addView(videoButton, new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.WRAP_CONTENT,
	                    LinearLayout.LayoutParams.WRAP_CONTENT));
	        }

	        parent.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		}

		parent.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

        return parent;
    }

	/**
	 * Reads the "show_buttons" flag; with no arguments the answer is false.
	 */
	public boolean showBottomButtons() {
	    Bundle args = getArguments();
	    if (args != null) {
            return args.getBoolean("show_buttons", false);
	    }
	    return false;
	}
	
	public int getShownArticleID() {
		return mArticleID;
	}

	/**
	 * Returns the full page for the article with this _id, or "" when there is no activity, no
	 * resolver or no matching row. The fling handler relies on the empty string to mean there is
	 * no neighbour. A found row overwrites mAdCampagin, mDate, mVideoLink, mImageLink, mShareLink
	 * and mTitle.
	 */
	public String getArticleHTML(int articleID) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Preference "1" gives 22/14/12 px for header, text and date, "3" gives 26/20/18 px, and
		// any other value keeps the 24/16/14 px defaults.
		String HeaderFontSize = "24px", TextFontSize = "16px", DateFontSize = "14px";
		String fontSizeVal = preferences.getString("fontSize", "2");
		if (fontSizeVal.equals("3")) {
			HeaderFontSize = "26px";
			TextFontSize = "20px";
			DateFontSize = "18px";
		} else if (fontSizeVal.equals("1")) {
			HeaderFontSize = "22px";
			TextFontSize = "14px";
			DateFontSize = "12px";
		}

		// The preference read above already ran with the activity as context before this check.
		if (getActivity() == null)
			return "";
		if (getActivity().getContentResolver() == null)
			return "";
		StringBuilder result = new StringBuilder();
		result
				.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		result.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">").append("<head>").append(
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>").append(
				"<style type=\"text/css\">").append(
				"body {width:100%; margin:0px;background:#eee;}").append(
				"h3 {font-family:'sans-serif-light';font-weight:normal;font-size:"
						+ HeaderFontSize + ";color:#5d5d5d;}").append(
				"div {font-size:" + TextFontSize
						+ ";font-family:Roboto, sans-serif;color:#5d5d5d;}")
				.append(
						"div.date {font-size:"
								+ DateFontSize
								+ ";font-family:\"sans-serif\", Roboto, sans-serif;color:#00beeb;margin-top:10px;margin-left:16px;}")
				.append(
						".videobox span {display: block;position: absolute;left:0;bottom:0;right:0;z-index: 1;background:url(file:///android_asset/indicator_video.png) no-repeat center center;width:100px;height:100px;}")
				.append("</style>").append("</head>").append("<body>");

		// The id is concatenated into the selection, so only numeric ids reach the query.
		Cursor cursor = getActivity().getContentResolver().query(
				Uri.parse("content://com.ixlelia.vesti.Provider/news"), null, "_id = " + articleID, null,
				null);

		// Returning before any field is set leaves the current article's fields intact when a
		// swipe probe finds no row.
		if (cursor.getCount() == 0) {
		    cursor.close();
			return "";
		}
		if (cursor.moveToFirst()) {
			// A neighbouring article with another campaign needs that campaign's ad.
			if (!TextUtils.equals(mAdCampagin, cursor.getString(cursor.getColumnIndex("ad_compagin"))))
				mAdImage = 0;
			mAdCampagin = cursor.getString(cursor
					.getColumnIndex("ad_compagin"));
			String body = cursor.getString(cursor
					.getColumnIndex("body"));

			mDate = cursor.getString(cursor.getColumnIndex("_date"));
			Date articleDate;
			try {
				articleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.parse(cursor.getString(cursor
								.getColumnIndex("_date")));
			} catch (ParseException e) {
				e.printStackTrace();
				articleDate = new Date();
			}

			mVideoLink = cursor.getString(cursor
					.getColumnIndex("video"));
			mImageLink = cursor.getString(cursor
					.getColumnIndex("image_url"));
			mShareLink = cursor.getString(cursor
					.getColumnIndex("url"));

			DateUtils
					.getRelativeDateTimeString(getActivity(),
							articleDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.DAY_IN_MILLIS, 0);
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"dd.MM.yyyy в HH:mm");
			// mDate holds a relative phrase with hour resolution, while the page itself shows the
			// absolute date formatted by sdf.
			mDate = (String) DateUtils.getRelativeDateTimeString(getActivity(),
					articleDate.getTime(), DateUtils.HOUR_IN_MILLIS,
					DateUtils.HOUR_IN_MILLIS, 0);

			result.append("<div class='date'>" + sdf.format(articleDate)
					+ "</div>");

			mTitle = cursor.getString(cursor
					.getColumnIndex("title"));

			// Pushes the title and link to the hosting activity's share action.
			NewArticleActivity.setShareTitleWithLink(mTitle, mShareLink);

			result
					.append(
							"<h3 style=\"padding-left:16px; padding-right:16px;padding-top:0;margin-top:0;\">")
					.append(TextUtils.htmlEncode(mTitle != null ? mTitle : "")).append("</h3>");

			// Without a video the image is shown alone; with one it is wrapped in a link to the
			// video and an overlay span drawn by the .videobox CSS. If the image fails to load,
			// onError hides the whole box.
			if (TextUtils.isEmpty(mVideoLink)) {
				result
						.append("<div id='videobox' class='videobox' style='position:relative;width:640px;max-width:90%;text-align:center;margin:auto;padding:0;'><img src='"
								+ attributeValue(mImageLink)
								+ "'  style='width:100%;' onError='this.style.display=\"none\";document.getElementById(\"videobox\").style.display=\"none\";' alt='' /></div>");
			} else {
				result
						.append("<div id='videobox' class='videobox' style='position:relative;width:640px;max-width:90%;text-align:center;margin:auto;padding:0;'><a href='"
								+ attributeValue(mVideoLink)
								+ "'><img src='"
								+ attributeValue(mImageLink)
								+ "'  style='width:100%;' onError='this.style.display=\"none\";document.getElementById(\"videobox\").style.display=\"none\";' alt='' /><span><!--<img src='file:///android_asset/indicator_video.png'/>--></span></a></div>");
			}

			// Opens a padded div that the closing tag appended after the body ends; a body that
			// already starts with a div gets the padded div inserted before its first paragraph
			// instead.
			if (body.startsWith("<div")) {
				body = body.replaceFirst("<p>", "<div style=\"padding:16px;\"><p>");
			} else {
				body = "<div style=\"padding:16px;\">" + body;
			}

			// An ad is inserted only when the article names a campaign and its body contains the
			// marker.
			if (!TextUtils.isEmpty(mAdCampagin)
					&& body.contains(AD_REPLACEMENT)) {
				// The ads table is queried only when no image is cached for this campaign, so the
				// view statistic is sent once per campaign change, not once per article.
				if (mAdImage == 0) {
					Cursor ads = getActivity().getContentResolver().query(
							Uri.parse("content://com.ixlelia.vesti.Provider/ads"), null,
							"name = ?", new String[] { mAdCampagin },
							null);
					if (ads.moveToFirst()) {
						// The image is chosen for the orientation at query time and then reused
						// for as long as it stays cached.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							mAdImage = ads.getInt(ads
									.getColumnIndex("portrait"));
						} else {
							mAdImage = ads.getInt(ads
									.getColumnIndex("landscape"));
						}
						mAdClickLink = ads.getString(ads
								.getColumnIndex("link"));
						mAdClickStatistic = ads.getString(ads
								.getColumnIndex("click"));
						new Statistic().execute(
								ads.getString(ads
										.getColumnIndex("view")));
					}
					ads.close();
				}

				// If the campaign has no ads row, mAdImage stays 0 and the marker text is left in
				// the body.
				if (mAdImage != 0) {
					try {
						body = body
								.replace(
										AD_REPLACEMENT,
										"<a href=\"content://ad\"><img src=\""
												+ TableImages
														.getImageFile(mAdImage)
														.toURL()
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

	/**
	 * Null becomes "" and anything else is HTML-escaped, so quotes in a URL cannot break the
	 * single-quoted src or href attribute.
	 */
	private static String attributeValue(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	/**
	 * Handles link clicks and hides the web view while a page loads.
	 */
	private class AdViewClient extends WebViewClient {

        // Detect when the WebView is loading
        private int webViewPreviousState;
        private final int PAGE_STARTED    = 0x1;
        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if ("content://ad".equals(url) && 
		            !TextUtils.isEmpty(mAdClickLink)) {
		        
		        if (!TextUtils.isEmpty(mAdClickStatistic)) {
		        	new Statistic().execute(mAdClickStatistic);
		        }
				EasyTracker.getTracker().sendEvent("advert", "open", mAdClickLink, null);
				startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(mAdClickLink)));
		    } else if (url.contains(".mp4")) {
                try {
        			EasyTracker.getTracker().sendEvent("video", "open", url, null);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setDataAndType(uri, "video/mp4");
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    startActivity(Intent.createChooser(intent, getString(R.string.video_chooser)));
                } catch (ClassCastException ex) {
                }
		    }
		    // Always true, so the web view never navigates by itself; links that match neither
		    // case do nothing.
		    return true;
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hides the view for the start of each load, including the fling's blank and article
            // loads; onPageFinished shows it again.
            view.setVisibility(View.GONE);
            
            webViewPreviousState = PAGE_STARTED;
        }

        @Override 
        public void onPageFinished(WebView view, String url) { 
            // The state is set on the first page start and never cleared, so every later finish
            // makes the view visible.
            if(webViewPreviousState == PAGE_STARTED) {
                view.setVisibility(View.VISIBLE);
            }

        }
	}
	
	public final class CustomWebView extends WebView {

		private GestureDetector gestureDetector;

		public CustomWebView(Context context, AttributeSet attrSet, int defStyle) {
			super(context, attrSet, defStyle);
		}

		public CustomWebView(Context context, AttributeSet attrSet) {
			super(context, attrSet);
		}

		public CustomWebView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
		}

		/**
		 * Gives the gesture detector the first look at each touch, falling back to normal
		 * scrolling when it does not consume the event. setGestureDetector must have been called
		 * before any touch arrives.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return this.gestureDetector.onTouchEvent(ev)
					|| super.onTouchEvent(ev);
		}

		public void setGestureDetector(GestureDetector gestureDetector) {
			this.gestureDetector = gestureDetector;
		}
	};

	/**
	 * Turns horizontal flings into moves to the neighbouring article id.
	 */
	private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Only single-pointer flings with both events present are handled; multi-touch
			// gestures go back to the web view.
			if (e1 == null || e2 == null)
				return false;
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			else {
				try {
					float currentVelocity = Math.abs(velocityX);
					// A leftward swipe moves to id + 1: start x 500, end x 350 gives 150 > 100,
					// and a velocity of -800 gives 800 > 400. Vertical movement is not checked.
					if (e1.getX() - e2.getX() > 100
							&& currentVelocity > 400) {
						// Re-reads the id from the arguments so repeated swipes step from the
						// article currently shown.
						if (getArguments() != null)
							mArticleID = getArguments().getInt("article", 0);
						String html = getArticleHTML(mArticleID + 1);
						// A non-empty page means the neighbour exists; storing the incremented id
						// back into the arguments keeps later reads consistent.
						if (html.length() > 0) {
							getArguments().putInt("article", ++mArticleID);
							
					        // Clears the old content and cache before the slide-out animation and
					        // the load of the new page.
					        mWebView.loadDataWithBaseURL("fake://not/needed", "<html></html>",
				                    "text/html", "UTF-8", null);
					        mWebView.clearCache(true);

					        Animation anim = AnimationUtils.loadAnimation(
									getActivity(), R.anim.slide_left_out);
							anim.setDuration(250);
							mWebView.startAnimation(anim);
							
							// Stays hidden until AdViewClient's onPageFinished makes the view
							// visible for the new page.
							mWebView.setVisibility(View.GONE);
							mWebView.loadDataWithBaseURL("fake://not/needed", html,
									"text/html", "UTF-8", null);
						}
					} else if (e2.getX() - e1.getX() > 100
							&& currentVelocity > 400) {
						if (getArguments() != null)
							mArticleID = getArguments().getInt("article", 0);
						String html = getArticleHTML(mArticleID - 1);
						if (html.length() > 0) {
							getArguments().putInt("article", --mArticleID);
							
					        mWebView.loadDataWithBaseURL("fake://not/needed", "<html></html>",
				                    "text/html", "UTF-8", null);
					        mWebView.clearCache(true);

					        Animation anim = AnimationUtils.loadAnimation(
									getActivity(), R.anim.slide_right_out);
							anim.setDuration(250);
							mWebView.startAnimation(anim);

							mWebView.setVisibility(View.GONE);
							mWebView.loadDataWithBaseURL("fake://not/needed", html,
									"text/html", "UTF-8", null);
						}
					}
				} catch (Exception e) {
				}
			}
			return false;
		}
	}
}
