/*
 * Adds nothing to SwipeRefreshLayout beyond the two constructors needed to build the view from
 * code or from inflated XML with attributes.
 */
package com.ixlelia.vesti.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class EnablingSwipeRefreshLayout extends SwipeRefreshLayout {

	public EnablingSwipeRefreshLayout(Context context) {
		super(context);
	}

	public EnablingSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
