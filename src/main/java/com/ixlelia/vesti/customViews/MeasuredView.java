package com.ixlelia.vesti.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.ixlelia.vesti.DataManager;

/**
 * News card. A card in a grid keeps its measured height in DataManager.cellHeight, which the
 * grid's filler tiles take.
 */
public class MeasuredView extends FrameLayout {

	public MeasuredView(Context context) {
		super(context);
	}

	public MeasuredView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getParent() instanceof AbsListView)
			DataManager.getInstance().cellHeight = getMeasuredHeight();
	}
}
