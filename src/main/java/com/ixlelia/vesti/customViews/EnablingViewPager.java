/*
 * Gates both touch hooks on one flag, checked on every event: while it is false ViewPager never
 * sees the touch, so no drag starts and the event is reported as unhandled.
 */
package com.ixlelia.vesti.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; paging from code still works.
 */
public class EnablingViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public EnablingViewPager(Context context) {
		super(context);
	}

	public EnablingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Applies from the next touch event on.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
