package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that tells its page-down listener when the last row comes into view, so the next page
 * can be loaded. A scroll listener set by the caller still gets every scroll event.
 */
public class CustomListView extends ListView {

    public interface OnPageDownListener {
        void onPageDown();
    }

    private OnPageDownListener mPageDownListener;
    private OnScrollListener mScrollListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mScrollListener != null)
                    mScrollListener.onScrollStateChanged(view, scrollState);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mPageDownListener != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    mPageDownListener.onPageDown();
                if (mScrollListener != null)
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public void setPageDownListener(OnPageDownListener listener) {
        mPageDownListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }
}
