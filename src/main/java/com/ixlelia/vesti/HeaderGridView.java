/*
 * Wraps the caller's adapter in a HeaderAdapter that puts cols() cells per header before the
 * caller's items, shifting item positions by that amount. Adding or removing a header, or changing
 * the column count, rebuilds or refreshes that wrapper so the counts stay in step.
 */
package com.ixlelia.vesti;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above the items. Each header takes one full row: its first cell
 * holds the header, drawn across the grid's width, and the other cells of the row are empty
 * fillers of the same height. Header cells are not items (not enabled, not recycled).
 */
public class HeaderGridView extends GridView {
	private final ArrayList<FrameLayout> headerFrames = new ArrayList<FrameLayout>();
	private ListAdapter adapter;
	private HeaderAdapter headerAdapter;
	/**
	 * Has no initializer, so the value setNumColumns stores during GridView's constructor
	 * survives; an initializer would run afterwards and reset it.
	 */
	private int columns;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View view) {
		FrameLayout frame = new FullWidthFrame(getContext());
		frame.addView(view);
		headerFrames.add(frame);
		setAdapter(adapter);
	}

	public void removeHeaderView(View view) {
		for (FrameLayout frame : headerFrames) {
			if (frame.getChildAt(0) == view) {
				frame.removeView(view);
				headerFrames.remove(frame);
				// Leaving at once keeps the for-each from stepping on after the list changed; an
				// unknown view changes nothing but the re-wrap.
				break;
			}
		}
		setAdapter(adapter);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// A null adapter still gets a wrapper while headers exist, so they show with no items.
		headerAdapter = adapter == null && headerFrames.isEmpty() ? null : new HeaderAdapter();
		super.setAdapter(headerAdapter);
	}

	@Override
	public void setNumColumns(int numColumns) {
		// Also called from GridView's constructor, before this class's fields are set.
		columns = numColumns;
		super.setNumColumns(numColumns);
		// headerCells() depends on cols(), so positions shift and the grid must recount.
		if (headerAdapter != null)
			headerAdapter.notifyDataSetChanged();
	}

	private int cols() {
		// Below 1, such as GridView's auto-fit value, counts as one column, giving one-cell header
		// rows.
		return Math.max(columns, 1);
	}

	private class FullWidthFrame extends FrameLayout {
		FullWidthFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			super.onMeasure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : widthMeasureSpec,
					heightMeasureSpec);
		}
	}

	private static class RowFiller extends View {
		private final View header;

		RowFiller(Context context, View header) {
			super(context);
			this.header = header;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Uses the frame's last measured height, which is 0 before it is first measured.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	private class HeaderAdapter extends BaseAdapter {
		private int headerCells() {
			// With 2 headers and 3 columns, positions 0 to 5 are header cells and position 6 is
			// the adapter's item 0.
			return headerFrames.size() * cols();
		}

		@Override
		public int getCount() {
			return headerCells() + (adapter == null ? 0 : adapter.getCount());
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && adapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			// Header cells use a negative type that is not counted here; with no adapter there is
			// one type.
			return adapter == null ? 1 : adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
					: adapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells())
				return adapter.getView(position - headerCells(), convertView, parent);
			FrameLayout frame = headerFrames.get(position / cols());
			// Position 4 with 3 columns gives frame 4/3 = 1 and cell 4%3 = 1, a filler; each call
			// makes a new filler.
			return position % cols() == 0 ? frame : new RowFiller(getContext(), frame);
		}
	}
}
