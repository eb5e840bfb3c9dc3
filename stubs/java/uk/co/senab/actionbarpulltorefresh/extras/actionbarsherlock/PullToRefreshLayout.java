// Replacement of the pull-to-refresh library's layout: pulling its content down from the top starts a refresh, shown by a thin progress bar.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private final ProgressBar mProgress;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	// Where the pull began; -1 when no pull is under way.
	private float mStartY = -1;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (4 * getResources().getDisplayMetrics().density)));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mProgress.setVisibility(refreshing ? VISIBLE : GONE);
		if (refreshing) {
			mProgress.bringToFront();
		}
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mStartY = mListener != null && !mRefreshing && !canScrollUp(this) ? ev.getY() : -1;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && mStartY >= 0
				&& ev.getY() - mStartY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// A pull of a third of the layout's height starts the refresh.
		if (action == MotionEvent.ACTION_MOVE && mStartY >= 0 && ev.getY() - mStartY > getHeight() / 3f) {
			mStartY = -1;
			setRefreshing(true);
			mListener.onRefreshStarted(this);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mStartY = -1;
		}
		return mStartY >= 0;
	}

	// True when the view, or a shown view inside it, is scrolled away from its top.
	private static boolean canScrollUp(View view) {
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getVisibility() == VISIBLE && canScrollUp(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
