/*
 * Lets a news card get a layout inflater and the main activity.
 */
package com.ixlelia.vesti.interfaces;

import android.view.LayoutInflater;

import com.ixlelia.vesti.activities.MainActivity;

public interface NewsCardDelegate {

	LayoutInflater getLayoutInflater();
	
	MainActivity getMainActivity();

}
