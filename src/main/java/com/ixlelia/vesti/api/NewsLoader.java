/*
 * Fetches the news feed from the API URL in resources and replaces the provider's ads, news and
 * market rows with its contents. doInBackground reads the whole body as text, checking for
 * cancellation between steps, and hands it to parseResponse. parseResponse turns each ad,
 * quotation and article into an insert queued in an InsertOperation batch, writing embedded Base64
 * images to files as it goes. Deletes queued after the inserts remove the older rows, and the
 * batch is applied in one call. After that an ACTION_UPDATED broadcast is sent and the online
 * video URL is saved to shared preferences. Any exception becomes the task result instead of being
 * thrown.
 */
package com.ixlelia.vesti.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.database.TableIndexes;
import com.ixlelia.vesti.utils.Constants;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result is null when no step threw, otherwise the exception that stopped the update.
 */
public class NewsLoader extends AsyncTask<Void, Void, Exception> {

	/*
	 * Intent actions
	 */
	public static final String ACTION_UPDATED = "com.ixlelia.vesti.UPDATED";

	/*
	 * News nodes
	 */
	private static final String NEWS_NODE = "news";
	/**
	 * Keys read from each element of the news array; an element that has the market key is handled
	 * as quotations instead of an article.
	 */
	private static final String NEWS_NODE_CATEGORY = "tag";
	private static final String NEWS_NODE_BODY = "fulltext";
	private static final String NEWS_NODE_DATE = "date";
	private static final String NEWS_NODE_TITLE = "title";
	private static final String NEWS_NODE_URL = "link";
	private static final String NEWS_NODE_IMAGE = "image";
	private static final String NEWS_NODE_IMAGE_THUMBNAIL = "thumbnail_image";
	private static final String NEWS_NODE_ID = "id";
	private static final String NEWS_NODE_VIDEO = "video";
	private static final String NEWS_NODE_MARKET = "market";
	private static final String NEWS_NODE_USE_ADS = "use_ads";
	/**
	 * Optional key, copied into ad_compagin only when it is present.
	 */
	private static final String NEWS_NODE_COMPAGIN = "compain";
	/*
	 * Ads nodes
	 */
	private static final String ADS_NODE = "ads";
	/**
	 * Keys read from each object under ads; the landscape and portrait keys hold Base64 image
	 * data, not URLs.
	 */
	private static final String ADS_NODE_STAT_VIEW = "stat_view";
	private static final String ADS_NODE_STAT_CLICK = "stat_click";
	private static final String ADS_NODE_LANDSCAPE_IMAGE = "landscape";
	private static final String ADS_NODE_PORTRAIT_IMAGE = "portrait";
	private static final String ADS_NODE_URL = "site_link";

	/**
	 * Top-level key whose value is saved as the online video URL; if it is missing, the stored
	 * preference is left unchanged.
	 */
	private static final String ONLINE_NODE = "online_url";

	private final Context mContext;
	private OnRemoteExecutionListener<Exception> mListener;

	public NewsLoader(Context context) {
		mContext = context;
	}

	/**
	 * Read from resources on each call, so the endpoint is set by the string resource and not by
	 * code.
	 */
	private String getApiUrl() {
		return mContext.getResources().getString(R.string.api_url);
	}

	public void setListener(OnRemoteExecutionListener<Exception> listener) {
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(Exception ex) {
		if (mListener != null) {
			mListener.onPostExecute(ex);
		}
	}

	@Override
	protected void onCancelled(Exception e) {
		if (mListener != null) {
			mListener.onCancelled(e);
		}
	}

	@Override
	protected Exception doInBackground(Void... params) {
		Exception ex = null;

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(getApiUrl());
		try {
			// Cancellation is checked before the request, after the connection opens and after the
			// body is read; once parsing starts, it is checked only once more.
			if (!isCancelled()) {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				if (!isCancelled()) {
					String line;
					// readLine strips the line endings, so each line gets a newline back before
					// the whole text goes to the JSON parser.
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					if (!isCancelled()) {
						is.close();
						//actual data parsing
						parseResponse(sb.toString());
					}
				}
			}
		} catch (Exception e) {
			// Network, JSON and batch failures all end up here and reach onPostExecute as the
			// result, so the background thread does not crash.
			ex = e;
		}
		return ex;
	}

	private void parseResponse(String response) throws JSONException, OperationApplicationException, RemoteException {
		// The ads object and the news array are both required: if either key is missing,
		// JSONException is thrown before anything is written.
		final JSONObject root = new JSONObject(response);

		final JSONObject ads = root.getJSONObject(ADS_NODE);
		final JSONArray array = root.getJSONArray(NEWS_NODE);

		if (!isCancelled()) {
			// The inserts are collected and applied in one batch at the end, and the existing rows
			// are deleted in that batch after them. If a later getString throws, the method exits
			// with the stored rows as they were.
			final ContentResolver resolver = mContext.getContentResolver();

			//insert ads
			InsertOperation provider = new InsertOperation(mContext, resolver);
			// Batch positions of the first queued news and market inserts. The value -1 means none
			// was queued, which makes deleteOlder clear the whole table.
			int firstNews = -1, firstMarket = -1;
			// Each key of the ads object becomes one ads row, with the key stored as its name.
			final Iterator<String> keys = ads.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				ContentValues cv = new ContentValues();
				cv.put("name", key);
				JSONObject addObj = ads.getJSONObject(key);
				cv.put("link", addObj.getString(ADS_NODE_URL));
				cv.put("click",
						addObj.getString(ADS_NODE_STAT_CLICK));
				cv.put("view",
						addObj.getString(ADS_NODE_STAT_VIEW));
				ContentValues vLandscape = new ContentValues();
				// The image row is inserted at once, outside the batch, with the current time as
				// its url value. It exists only to get an id that names the file for the decoded
				// picture.
				vLandscape.put("url",
						Long.valueOf(System.currentTimeMillis()));
				String imgId = mContext.getContentResolver()
						.insert(Uri.parse("content://com.ixlelia.vesti.Provider/images"),
								vLandscape).getLastPathSegment();
				// The last path segment of the returned URI is taken as the new row id. Only an
				// all-digit segment is used as a file id; otherwise the landscape column stays
				// unset.
				if (TextUtils.isDigitsOnly(imgId)) {
					File f = TableImages.getImageFile(Integer.valueOf(imgId));
					try {
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(Base64.decode(
								addObj.getString(ADS_NODE_LANDSCAPE_IMAGE), Base64.DEFAULT));
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					cv.put("landscape", imgId);
				}

				ContentValues vPortrait = new ContentValues();
				vPortrait.put("url",
						Long.valueOf(System.currentTimeMillis()));
				// Same as the landscape image: an immediate insert gives the id whose file
				// receives the decoded portrait picture.
				imgId = mContext.getContentResolver()
						.insert(Uri.parse("content://com.ixlelia.vesti.Provider/images"),
								vPortrait).getLastPathSegment();
				if (TextUtils.isDigitsOnly(imgId)) {
					File f = TableImages.getImageFile(Integer.valueOf(imgId));
					try {
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(Base64.decode(
								addObj.getString(ADS_NODE_PORTRAIT_IMAGE), Base64.DEFAULT));
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					cv.put("portrait", imgId);
				}

				// Assemble the content provider operation
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(Uri.parse("content://com.ixlelia.vesti.Provider/ads"));
				builder.withValues(cv);
				// Ad inserts are queued before anything else, so when there is at least one, the
				// ads delete can refer back to operation 0.
				provider.add(builder.build());
			}

			// insert news and quotations
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				if (o.has(NEWS_NODE_MARKET)) {
					final JSONArray iMoex = o.getJSONObject(NEWS_NODE_MARKET)
							.getJSONArray("INDEX");
					final JSONArray bEx = o.getJSONObject(NEWS_NODE_MARKET)
							.getJSONArray("MM");
					final JSONArray fxEx = o.getJSONObject(NEWS_NODE_MARKET)
							.getJSONArray("FOREX");
					final JSONArray cEx = o.getJSONObject(NEWS_NODE_MARKET)
							.getJSONArray("RTS");
					// The four arrays are walked as one sequence in the order INDEX, MM, FOREX,
					// RTS. With lengths 3, 2, 4 and 1, j = 6 is past 3 + 2, so it lands in FOREX
					// at index 6 - 3 - 2 = 1.
					final int count = iMoex.length() + bEx.length()
							+ fxEx.length() + cEx.length();
					for (int j = 0; j < count; j++) {
						ContentValues v = new ContentValues();
						final JSONArray arr;
						if (j < iMoex.length()) {
							v.put("type", Integer.valueOf(TableIndexes.TYPE_INDEX));
							arr = iMoex.getJSONArray(j);
						} else if (j < iMoex.length() + bEx.length()) {
							v.put("type", Integer.valueOf(TableIndexes.TYPE_MM));
							arr = bEx.getJSONArray(j - iMoex.length());
						} else if (j < iMoex.length() + bEx.length()
								+ fxEx.length()) {
							v.put("type", Integer.valueOf(TableIndexes.TYPE_FOREX));
							arr = fxEx.getJSONArray(j - iMoex.length()
									- bEx.length());
						} else {
							v.put("type", Integer.valueOf(TableIndexes.TYPE_RTS));
							arr = cEx.getJSONArray(j - iMoex.length()
									- bEx.length() - fxEx.length());
						}
						// Each quotation is itself an array, with positions 0 to 4 holding name,
						// open, close, diff and time. An array shorter than five throws
						// JSONException and ends the whole update.
						v.put("name", arr.getString(0));
						v.put("open", arr.getString(1));
						v.put("close", arr.getString(2));
						v.put("diff", arr.getString(3));
						v.put("_when", arr.getString(4));
						// Assemble the content provider operation
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newInsert(Uri.parse("content://com.ixlelia.vesti.Provider/market"));
						builder.withValues(v);
						// Set only on the first market insert and before add, so it equals that
						// operation's index in the batch.
						if (firstMarket < 0) firstMarket = provider.size();
						provider.add(builder.build());
					}
				} else {
					ContentValues cv = new ContentValues();
					if (o.has(NEWS_NODE_COMPAGIN)) {
						cv.put("ad_compagin",
								o.getString(NEWS_NODE_COMPAGIN));
					}
					cv.put("body", o.getString(NEWS_NODE_BODY));
					
					// Stays 0 when loading the category list throws XmlPullParserException or
					// IOException.
					int categoryId = 0;
					try {
						categoryId = ((VestiApplication) mContext.getApplicationContext())
								.getCategoriesList()
								.getCategoryByTagName(
										o.getString(NEWS_NODE_CATEGORY))
								.getID();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					cv.put("category_id", categoryId);
					
					// The server date carries a numeric zone offset and is stored as local text
					// without a zone, in the device's default time zone. A date that can't be
					// parsed leaves _date unset.
					SimpleDateFormat serverFormat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ");
					SimpleDateFormat localFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						cv.put("_date", localFormat
								.format(serverFormat.parse(o
										.getString(NEWS_NODE_DATE))));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					cv.put("title", o.getString(NEWS_NODE_TITLE));
					cv.put("url", o.getString(NEWS_NODE_URL));
					cv.put("use_ads",
							o.getString(NEWS_NODE_USE_ADS));
					// The full image is only registered here: its images row holds the URL, and
					// image_id points at that row so the picture can be fetched later by id, as
					// ImageLoader does.
					String url = o.getString(NEWS_NODE_IMAGE);
					ContentValues val = new ContentValues();
					val.put("url", url);
					String imgId = mContext.getContentResolver()
							.insert(Uri.parse("content://com.ixlelia.vesti.Provider/images"), val)
							.getLastPathSegment();
					cv.put("image_id", imgId);
					cv.put("image_url", url);
					ContentValues vThumbnail = new ContentValues();
					// The thumbnail row's url column holds the article id, not a URL. The picture
					// itself arrives Base64 encoded and is written to the file for the new id.
					vThumbnail.put("url",
							o.getString(NEWS_NODE_ID));
					imgId = mContext.getContentResolver()
							.insert(Uri.parse("content://com.ixlelia.vesti.Provider/images"),
									vThumbnail).getLastPathSegment();
					if (TextUtils.isDigitsOnly(imgId)) {
						File f = TableImages.getImageFile(Integer.valueOf(imgId));
						try {
							FileOutputStream fos = new FileOutputStream(f);
							fos.write(Base64.decode(
									o.getString(NEWS_NODE_IMAGE_THUMBNAIL), Base64.DEFAULT));
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						cv.put("thumbnail_id", imgId);
					}
					if (o.has(NEWS_NODE_VIDEO)) {
						cv.put("video",
								o.getString(NEWS_NODE_VIDEO));
					}
					// Assemble the content provider operation
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Uri.parse("content://com.ixlelia.vesti.Provider/news"));
					builder.withValues(cv);
					// Recorded before add, so it is the batch index of the first news insert,
					// which the news delete refers back to.
					if (firstNews < 0) firstNews = provider.size();
					provider.add(builder.build());
				}
			}
			// delete the existing ads, news and stocks: the new rows take higher ids, so the rows
			// below a table's first new one are the old ones. The articles go after the new ones
			// are in, so the provider's sweep of unused image files keeps the files just written.
			provider.add(deleteOlder("ads", ads.length() > 0 ? 0 : -1));
			provider.add(deleteOlder("news", firstNews));
			provider.add(deleteOlder("market", firstMarket));
			// execute operations
			provider.execute();
			// This point is reached only after the batch succeeded. A failed batch throws out of
			// this method, so neither the broadcast nor the preference commit happens.
			final SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(mContext).edit();
			// notify receivers that the data was updated
			mContext.sendBroadcast(new Intent(ACTION_UPDATED));
			// The finally block commits the editor whether or not online_url was present.
			try {
				String onlineVideo = root.getString(ONLINE_NODE);
				editor.putString(Constants.PREFERENCES_ONLINE_VIDEO_URL, onlineVideo);
			} catch (JSONException e2) {
				//do nothing
			}finally{
				//commit changes
				editor.commit();
			}
		}
	}

	/**
	 * Deletes the rows of path whose id is below that of the row inserted by the batch's operation
	 * number first, or all its rows when first is -1.
	 */
	private static ContentProviderOperation deleteOlder(String path, int first) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(Uri.parse("content://com.ixlelia.vesti.Provider/" + path));
		// The single placeholder gets the id from the URI returned by operation number first. If
		// the first news insert at batch index 5 got id 120, news rows with _id < 120 are deleted.
		return first < 0 ? builder.build()
				: builder.withSelection("_id < ?", new String[1]).withSelectionBackReference(0, first).build();
	}

	/**
	 * Collects the operations and applies them in one applyBatch call against the provider's
	 * authority.
	 */
	private static class InsertOperation {
		/**
		 * Log tag for failed batches.
		 */
		private final String TAG = "BatchOperation";
		private final ContentResolver mResolver;
		// Storage for an in-progress set of operations, used as a transaction.
		ArrayList<ContentProviderOperation> mOperations;

		public InsertOperation(Context context, ContentResolver resolver) {
			mResolver = resolver;
			mOperations = new ArrayList<ContentProviderOperation>();
		}

		/**
		 * Return the size of the batch operation set.
		 * 
		 * @return int the number of operations in the current transaction.
		 */
		public int size() {
			return mOperations.size();
		}

		/**
		 * Add a new ContentProviderOperation.
		 */
		public void add(ContentProviderOperation cpo) {
			mOperations.add(cpo);
		}

		/**
		 * Execute a batch operation. All operations in this batch are performed
		 * as a single transaction. See {@link "ContentResolver.applyBatch"} for
		 * further information.
		 */
		public void execute() throws OperationApplicationException, RemoteException {
			// An empty batch returns without calling the provider.
			if (size() == 0) {
				return;
			}
			try {
				// Apply the operations to the content provider.
				mResolver.applyBatch("com.ixlelia.vesti.Provider", mOperations);
			} catch (final OperationApplicationException e1) {
				// Both failure types are logged and rethrown unchanged, so doInBackground returns
				// them as the task result.
				Log.e(TAG, "storing contact data failed", e1);
				throw e1;
			} catch (final RemoteException e2) {
				Log.e(TAG, "storing contact data failed", e2);
				throw e2;
			}
			// The list is cleared after success; a failed batch is thrown to the task instead.
			mOperations.clear();
		}
	}

}
