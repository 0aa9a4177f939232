/*
 * Forwards each size change to the DetailsFragment in its public field, after LinearLayout has
 * handled it.
 */
package com.ixlelia.vesti.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixlelia.vesti.fragments.DetailsFragment;

/**
 * Details header that tells its fragment its size each time the size changes.
 */
public class MeasuredLinearLayout extends LinearLayout {
	public DetailsFragment detailsFragment;

	public MeasuredLinearLayout(Context context) {
		super(context);
	}

	public MeasuredLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Changes that happen while the field is null are dropped and not replayed later.
		if (detailsFragment != null)
			detailsFragment.titleViewIsMeasured(w, h);
	}
}
