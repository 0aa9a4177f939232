/*
 * Static helpers: one private preferences file shared by callers, configuration checks, keyboard
 * hiding, and two calls passed unchanged to LBUtils.
 */
package ru.synovia.vesti.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ru.synovia.vesti.player.LBUtils;

public class Utils {

	/** Favourite categories, stored as d<id>a tokens. */
	public static final String FAVORITE = "favorite";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("vesti", Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a fresh editor; its changes are stored only once commit or apply is called
	 * on it.
	 */
	public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
		return getSharedPreferences(context).edit();
	}

	/** The smallest screen width in dp; 595 and more is a tablet. */
	public static int getSmallWidth(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/**
	 * Only ORIENTATION_PORTRAIT counts, so landscape and an undefined orientation both give false.
	 */
	public static boolean isPortrate(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view the decor view gives the window token, so this window's keyboard is
		// still hidden.
		if (view == null) view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isInternetOn(Context context) {
		return LBUtils.isInternetOn(context);
	}

	public static int dptopx(Context context, int dp) {
		return LBUtils.dptopx(context, dp);
	}
}
