/*
 * Activity that only logs its creation and otherwise defers to the base class, setting no layout
 * of its own.
 */
package com.ixlelia.vesti.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FullScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("FullScreenActivity", "onCreate");
		super.onCreate(savedInstanceState);
	}

}
