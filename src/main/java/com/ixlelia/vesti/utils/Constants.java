/*
 * Holds a logging switch and tag plus the key strings used for stored preferences.
 */
package com.ixlelia.vesti.utils;

public class Constants {

	public static final boolean LOG = false;
	public static final String LOG_TAG = "Vesti news application";
	public static final String PREFERENCES_VIEW_TYPE = "view_type";
	public static final String PREFERENCES_INDEXES_DATE = "indexes_date";
	public static final String PREFERENCES_ONLINE_VIDEO_URL = "streaming_url";

}
