/*
 * Names the columns of the articles table and builds its CREATE TABLE statement, which
 * DatabaseHelper runs on first create and again after every upgrade.
 */
package com.ixlelia.vesti.database;

import android.provider.BaseColumns;

public class TableArticles {

	public static final String TABLE_NAME = "articles";

	// metadata - keys
	public static final String ID = BaseColumns._ID;
	public static final String DATE = "_date";
	public static final String USE_ADS = "use_ads";
	public static final String AD_COMPAGIN = "ad_compagin";
	public static final String VIDEO = "video";
	public static final String BODY = "body";
	public static final String IMAGE_ID = "image_id";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMBNAIL_ID = "thumbnail_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String TITLE = "title";
	public static final String URL = "url";

	public static final String getCreateSQLStatement() {
		StringBuilder sql = new StringBuilder();
		// When an insert omits them, use_ads, image_id and thumbnail_id become 0 and video an
		// empty string; HorizontalSlidesFragment turns the thumbnail id into a cache file path
		// through TableImages.getImageFile.
		sql.append("CREATE TABLE ").append(TABLE_NAME)
		.append(" (")
		.append(ID).append(" INTEGER PRIMARY KEY, ")
		.append(DATE).append(" DATE, ")
		.append(USE_ADS).append(" INTEGER DEFAULT '0', ")
		.append(AD_COMPAGIN).append(" TEXT, ")
		.append(VIDEO).append(" TEXT DEFAULT '', ")
		.append(BODY).append(" TEXT, ")
		.append(IMAGE_ID).append(" INTEGER DEFAULT '0', ")
		.append(IMAGE_URL).append(" TEXT, ")
		.append(THUMBNAIL_ID).append(" INTEGER DEFAULT '0', ")
		.append(CATEGORY_ID).append(" INTEGER, ")
		.append(TITLE).append(" TEXT, ")
		.append(URL).append(" TEXT);");
		
		return sql.toString();
	}
	
}
