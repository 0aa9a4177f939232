/*
 * Exposes the app's SQLite tables articles, indexes, images and ads as content URIs under one
 * authority. The static UriMatcher turns each path into a code, and every operation switches on
 * that code to pick the table and, for numbered paths, an extra filter. onCreate must open the
 * writable database into mDB before any other call, since all of them use it. Writes notify the
 * content resolver on the URI they touched, and queries register that URI so their cursors hear
 * those notifications. Deletes also remove image rows that no article or ad still points to.
 */
package com.ixlelia.vesti.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlelia.vesti.database.DatabaseHelper;
import com.ixlelia.vesti.database.TableImages;

public class VestiContentProvider extends ContentProvider {

	public static final String PROVIDER_NAME = "com.ixlelia.vesti.Provider";
	public static final String PATH_NEWS = "news";
	public static final String PATH_MARKET = "market";
	public static final String PATH_IMAGES = "images";
	public static final String PATH_ADS = "ads";

	/**
	 * Match codes from mUriMatcher. The "#" patterns give item codes whose last path segment is a
	 * number, so news/42 matches CODE_NEWS_ITEM with segment "42".
	 */
	private static final int CODE_NEWS_LIST = 1;
	private static final int CODE_NEWS_ITEM = 2;
	private static final int CODE_MARKET_LIST = 3;
	private static final int CODE_MARKET = 4;
	private static final int CODE_IMAGES = 5;
	private static final int CODE_ADS = 6;

	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		mUriMatcher.addURI(PROVIDER_NAME, PATH_NEWS, CODE_NEWS_LIST);
		mUriMatcher.addURI(PROVIDER_NAME, PATH_NEWS + "/#", CODE_NEWS_ITEM);
		mUriMatcher.addURI(PROVIDER_NAME, PATH_MARKET, CODE_MARKET_LIST);
		mUriMatcher.addURI(PROVIDER_NAME, PATH_MARKET + "/#", CODE_MARKET);
		mUriMatcher.addURI(PROVIDER_NAME, PATH_IMAGES, CODE_IMAGES);
		mUriMatcher.addURI(PROVIDER_NAME, PATH_ADS, CODE_ADS);
	}

	/**
	 * Writable database opened in onCreate and shared by query, insert, update and delete.
	 */
	private SQLiteDatabase mDB;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (mUriMatcher.match(uri)) {
		case CODE_NEWS_LIST:
			count = mDB.delete("articles", selection, selectionArgs);
			break;
		case CODE_NEWS_ITEM:
			// The caller's selection is wrapped in parentheses before it is ANDed with the id from
			// the path, so an OR inside it stays grouped: selection "read = 1" on news/42 becomes
			// "(read = 1) AND _id = 42".
			count = mDB.delete("articles", (!TextUtils.isEmpty(selection) ? ("(" + selection + ") AND ")
					: "") + "_id" + " = " + uri.getLastPathSegment(), selectionArgs);
			break;
		case CODE_MARKET_LIST:
			count = mDB.delete("indexes", selection, selectionArgs);
			break;
		case CODE_MARKET:
			// For market items the number in the path filters the type column rather than _id.
			count = mDB.delete("indexes", (!TextUtils.isEmpty(selection) ? ("(" + selection + ") AND ")
					: "") + "type" + " = " + uri.getLastPathSegment(), selectionArgs);
			break;
		case CODE_ADS:
			count = mDB.delete("ads", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}
		// Remove images no longer referenced by any article or ad
		Cursor images = mDB
				.rawQuery(
						"SELECT DISTINCT _id FROM images WHERE _id NOT IN "
								+ "(SELECT image_id FROM articles UNION SELECT DISTINCT thumbnail_id FROM articles "
								+ "UNION SELECT DISTINCT portrait FROM ads UNION SELECT DISTINCT landscape FROM ads);",
						null);
		// The cursor holds the ids of images left without any reference after the delete above. It
		// is passed to TableImages.deleteUnused and then closed.
		TableImages.deleteUnused(images);
		images.close();

		// Observers registered on this URI by query are told to reload.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		switch (mUriMatcher.match(uri)) {
		case CODE_NEWS_LIST:
			rowID = mDB.insert("articles", "", values);
			break;
		case CODE_IMAGES:
			// Reuse an already stored image with the same url
			Cursor image = mDB.query("images", new String[] { "_id" },
					"url = ?", new String[] { values.getAsString("url") },
					null, null, null);
			// When a row with the same url already exists, its _id is returned instead of
			// inserting, so two inserts of one url yield the same id.
			if (image.moveToFirst()) {
				rowID = image.getLong(image.getColumnIndex("_id"));
			} else {
				rowID = mDB.insert("images", "", values);
			}
			image.close();
			break;
		case CODE_MARKET_LIST:
			rowID = mDB.insert("indexes", "", values);
			break;
		case CODE_ADS:
			rowID = mDB.insert("ads", "", values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new IllegalArgumentException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		try {
			DatabaseHelper mDbHelper = new DatabaseHelper(context);
			mDB = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Returning false tells the platform the provider failed to start, here when opening the
		// database throws or yields null.
		return (mDB == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c;
		switch (mUriMatcher.match(uri)) {
		case CODE_NEWS_LIST:
			c = mDB.query("articles", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_NEWS_ITEM:
			c = mDB.query(
					"articles",
					projection,
					(TextUtils.isEmpty(selection) ? "" : ("(" + selection + ") AND ")) + "_id" + " = "
							+ uri.getLastPathSegment(), selectionArgs, null, null, sortOrder);
			break;
		// Market rows are queried only by the numbered form, so a plain market URI falls through
		// to the default case.
		case CODE_MARKET:
			c = mDB.query(
					"indexes",
					projection,
					(TextUtils.isEmpty(selection) ? "" : ("(" + selection + ") AND ")) + "type"
							+ " = " + uri.getLastPathSegment(), selectionArgs, null, null, sortOrder);
			break;
		case CODE_IMAGES:
			c = mDB.query("images", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_ADS:
			c = mDB.query("ads", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Ties the cursor to the requested URI so notifyChange from insert, update or delete on it
		// reaches the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		switch (mUriMatcher.match(uri)) {
		case CODE_NEWS_LIST:
			count = mDB.update("articles", values, selection, selectionArgs);
			break;
		case CODE_NEWS_ITEM:
			count = mDB.update(
					"articles",
					values,
					(!TextUtils.isEmpty(selection) ? ("(" + selection + ") AND ") : "")
							+ "_id" + " = " + uri.getLastPathSegment(), selectionArgs);
			break;
		case CODE_MARKET_LIST:
			count = mDB.update("indexes", values, selection, selectionArgs);
			break;
		case CODE_ADS:
			count = mDB.update("ads", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI : " + uri);
		}
		// The notification uses the URI as given, including the id for item updates.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
