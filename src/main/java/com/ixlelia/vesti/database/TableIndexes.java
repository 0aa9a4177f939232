/*
 * Names the columns of the indexes table and builds its CREATE TABLE statement; each row has a
 * numeric type, a name, and text values for open, close, difference and time.
 */
package com.ixlelia.vesti.database;

import android.provider.BaseColumns;

public class TableIndexes {
	
	public static final String TABLE_NAME = "indexes";

	// metadata - keys
	public static final String ID = BaseColumns._ID;

	public static final String TYPE = "type";
	/**
	 * Codes stored in the TYPE column; the table itself does not restrict TYPE to these four
	 * values.
	 */
	public static final int TYPE_RTS = 0;
	public static final int TYPE_MM = 1;
	public static final int TYPE_INDEX = 2;
	public static final int TYPE_FOREX = 3;

	public static final String NAME = "name";
	public static final String OPEN = "open";
	public static final String CLOSE = "close";
	public static final String DIFFERENCE = "diff";
	public static final String WHEN = "_when";

	public static final String getCreateSQLStatement() {
		StringBuilder sql = new StringBuilder();
		// Open, close, diff and _when are TEXT, so they come back exactly as stored and compare as
		// strings, not numbers.
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
				.append(ID).append(" INTEGER PRIMARY KEY, ")
				.append(TYPE).append(" INTEGER, ")
				.append(NAME).append(" TEXT, ")
				.append(OPEN).append(" TEXT, ")
				.append(CLOSE).append(" TEXT, ")
				.append(DIFFERENCE).append(" TEXT, ")
				.append(WHEN).append(" TEXT);");

		return sql.toString();
	}
	
}
