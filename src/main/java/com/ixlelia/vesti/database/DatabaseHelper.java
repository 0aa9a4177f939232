/*
 * Creates the app's SQLite database from the four table classes and rebuilds it on any version
 * change by dropping every table, so an upgrade discards all stored rows.
 */
package com.ixlelia.vesti.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 11;
	private static final String DATABASE_NAME = "vesti.db";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableArticles.getCreateSQLStatement());
		db.execSQL(TableIndexes.getCreateSQLStatement());
		db.execSQL(TableImages.getCreateSQLStatement());
		db.execSQL(TableAds.getCreateSQLStatement());
		// A null cursor makes deleteUnused remove every digits-only file in the image cache, so no
		// cached image outlives the rows that were dropped.
		TableImages.deleteUnused(null);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TableArticles.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TableIndexes.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TableImages.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TableAds.TABLE_NAME);
		onCreate(db);
	}
	
}
