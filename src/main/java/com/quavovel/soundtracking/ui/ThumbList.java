/*
 * Lays out a fixed grid of eight square thumbnails in two rows from an adapter, with no scrolling.
 * Every onLayout pass removes all children, computes cell size and spacing from the view size, and
 * creates fresh views. Adapter data changes trigger that relayout through the registered observer.
 * Child clicks are forwarded to the item click listener with the child's index as the position.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.quavovel.soundtracking.R;

public class ThumbList extends AdapterView<Adapter> {
	private static final String TAG = "ThumbList";
	/**
	 * The fixed count means at most the first eight adapter items are shown.
	 */
	private static final int NUM_THUMBS = 8;
	private static final int NUM_LINES = 2;

	private AdapterView.OnItemClickListener mListener;
	private Adapter mAdapter;

	private int mCellSize;
	private int mHorizontalSpacing;
	private int mVerticalSpacing;

	public ThumbList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ThumbList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbList(Context context) {
		super(context);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked; each call returns a new empty view.
		return new View(getContext());
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		requestLayout();
	}

	/**
	 * Any adapter data change triggers a full relayout, which rebuilds every child.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}
	};

	@Override
	public void setSelection(int position) {
		// We don't support scrolling, so nothing to do.
	}

	@Override
	public int getCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// First remove existing views
		removeAllViewsInLayout();

		// Calculate sizes and spacing
		measureChildSize();

		int width = getWidth();
		int left = mHorizontalSpacing;
		int top = mVerticalSpacing;
		Adapter adapter = getAdapter();

		for (int i = 0; i < NUM_THUMBS; i++) {
			View child = null;
			// Wraps when the next cell would pass the right edge; with width 600, cells of 100 and
			// spacing 40, lefts are 40, 180, 320 and 460, and the fifth cell wraps.
			if ((left + mCellSize) > width) {
				// Move to next row
				top += mVerticalSpacing + mCellSize;
				left = mHorizontalSpacing;
			}
			if ((adapter != null) && (i < adapter.getCount())) {
				child = adapter.getView(i, null, null);
			}
			// Positions past the adapter count, or a null view, get the placeholder avatar, so all
			// eight cells are filled.
			if (child == null) {
				child = getDefaultView();
			}
			child.layout(left, top, left + mCellSize, top + mCellSize);
			// Added without requesting another layout, at index i, so getPositionForView maps the
			// child back to its adapter position.
			addViewInLayout(child, i, null, true);

			left += mCellSize + mHorizontalSpacing;

			child.setOnClickListener(onChildClickListener);
		}

		invalidate();
	}

	OnClickListener onChildClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null)
				mListener.onItemClick(ThumbList.this, v,
						getPositionForView(v), 0);
		}

	};

	@Override
	public int getPositionForView(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			if (view.equals(getChildAt(i)))
				return i;
		}
		// A view that is not a child reports position 0.
		return 0;
	}

	private View getDefaultView() {
		ImageView view = new ImageView(getContext());
		view.setImageResource(R.drawable.empty_avatar_hash);
		return view;
	}

	private void measureChildSize() {
		// Width is split into 4 cells plus 2 of margin and height into 3, and the smaller gives a
		// square cell; for example, 600x300 gives min(100, 100) = 100.
		int maxCellWidth = getWidth() / (NUM_THUMBS / NUM_LINES + 2);
		int maxCellHeight = getHeight() / (NUM_LINES + 1);
		mCellSize = Math.min(maxCellWidth, maxCellHeight);

		// Leftover space is shared between the gaps: (600 - 4*100)/5 = 40 across and (300 -
		// 2*100)/3 = 33 down.
		mHorizontalSpacing = (int) ((getWidth() - (NUM_THUMBS / NUM_LINES * mCellSize)) / (NUM_THUMBS / NUM_LINES + 1));
		mVerticalSpacing = (getHeight() - (NUM_LINES * mCellSize))
				/ (NUM_LINES + 1);
	}
}
