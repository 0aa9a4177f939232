/*
 * Holds the column names of the ads table and builds the SQL that creates it, which DatabaseHelper
 * runs.
 */
package com.ixlelia.vesti.database;

import android.provider.BaseColumns;

public class TableAds {

	public static final String TABLE_NAME = "ads";

	// metadata - keys
	public static final String ID = BaseColumns._ID;
	public static final String NAME = "name";
	public static final String STATISTICS_VIEW = "view";
	public static final String STATISTICS_CLICK = "click";
	public static final String LINK = "link";
	public static final String LANDSCAPE = "landscape";
	public static final String PORTRAIT = "portrait";
	
	public static final String getCreateSQLStatement() {
		StringBuilder sql = new StringBuilder();
		// The view and click statistics are stored as TEXT, not numbers, and landscape and
		// portrait default to 0 when an insert leaves them out.
		sql.append("CREATE TABLE ").append(TABLE_NAME)
		.append(" (")
		.append(ID).append(" INTEGER PRIMARY KEY, ")
		.append(NAME).append(" TEXT, ")
		.append(STATISTICS_CLICK).append(" TEXT, ")
		.append(STATISTICS_VIEW).append(" TEXT, ")
		.append(LINK).append(" TEXT, ")
		.append(LANDSCAPE).append(" INTEGER DEFAULT '0', ")
		.append(PORTRAIT).append(" INTEGER DEFAULT '0');");
		
		return sql.toString();
	}
}
