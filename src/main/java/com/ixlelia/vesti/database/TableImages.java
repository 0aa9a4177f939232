/*
 * Defines the images table, which holds only an id and a URL per row, and manages an image cache
 * on external storage where each file is named by its numeric id.
 */
package com.ixlelia.vesti.database;

import android.database.Cursor;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class TableImages {

	public static final String TABLE_NAME = "images";

	// metadata - keys
	public static final String ID = BaseColumns._ID;
	public static final String URL = "url";
	public static final String DATA = "data";
	public static final String IMAGE = "image";

	public static final String getCreateSQLStatement() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME)
		.append(" (")
		.append(ID).append(" INTEGER PRIMARY KEY, ")
		.append(URL).append(" TEXT);");
		
		return sql.toString();
	}

	public static File getImageFile(int imageID) {
		// For id 42 this is <external storage>/vesti_cache/42; the directory is created if
		// missing, but the file itself is not.
		File file = new File(Environment.getExternalStorageDirectory() + "/vesti_cache/" + String.valueOf(imageID));
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * Deletes the cache files whose ids appear in the cursor's _id column, reading from the
	 * cursor's current position, and leaves the cursor open. For example, ids 3 and 7 with files
	 * "3", "5" and "a.jpg" delete only "3". A null cursor deletes every digits-only file.
	 */
	public static void deleteUnused(Cursor cursor) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		while (cursor != null && cursor.moveToNext()) {
			ids.add(cursor.getInt(cursor.getColumnIndex(TableImages.ID)));
		}
		File f = new File(Environment.getExternalStorageDirectory() + "/vesti_cache");
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (TextUtils.isDigitsOnly(files[i].getName()) && (ids.contains(Integer.valueOf(files[i].getName())) || cursor == null)) {
				files[i].delete();
			}
		}
	}
	
}
