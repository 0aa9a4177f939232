/*
 * Passes tag and message unchanged to android.util.Log at debug, info or warning level.
 */
package com.ixlelia.moscow24.vast.utils;

import android.util.Log;

public class SdkLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
