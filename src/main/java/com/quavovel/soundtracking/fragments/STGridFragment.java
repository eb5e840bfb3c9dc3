/*
 * Base for paged grid screens. afterUI puts a scroll listener on mGridView that calls loadMore
 * when the last item shows, or, for some adapters, when all items already fit on screen. loadMore
 * advances mPage, sets bListLoading and asks the subclass's updateUI for the next page. Subclasses
 * must set mGridView, mLoader and hasNextPage, and must clear bListLoading once a page arrives,
 * since nothing here does.
 */
package com.quavovel.soundtracking.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Instrumentation;

public abstract class STGridFragment extends STFragment {


	public static final String TAG = "BaseGridFragment";
	
	public GridView mGridView;

	public View mLoader;

	public String callingClass;

	public String callingTitle;

	
	/**
	 * Starts at 1, so the first loadMore asks for page 2.
	 */
	public int mPage = 1;

	/**
	 * onScroll keeps firing while the end is visible; loadMore proceeds only while this is false,
	 * preventing duplicate requests.
	 */
	boolean bListLoading = false;

	public STRequest.OnFinishListener onFeedFinishListener;
	boolean hasNextPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	

	
	public abstract void updateUI();
	
	public void afterUI() {
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Example: 6 items all on screen gives visibleItemCount == totalItemCount == 6, so
                // the end-of-grid test would always pass; only the named adapters load more.
                if (visibleItemCount == totalItemCount && view.getAdapter() != null) {
                    // the grid is too small to scroll, so only some adapters load more here
                    ListAdapter listAdapter = view.getAdapter();
                    callingClass = listAdapter.getClass()
                            .getSimpleName();

                    // && binds tighter than ||, so the totalItemCount > 0 check applies only to
                    // UserListAdapter.
                    if (callingClass.equals("TrendingAdapter") || callingClass.equals("InstagramImageAdapter")
                            || callingClass.equals("UserListAdapter") && totalItemCount > 0) {
                        loadMore();

                    }
                } 
                else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // reached the end of the grid
                    loadMore();
                }
            }
			
		};

		// With arguments false and true, image loading pauses only during a fling, and scroll
		// events still reach scrollListener.
		PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(mImageLoader, false, true, scrollListener);
		mGridView.setOnScrollListener(pauseOnScrollListener);
		
	}
	
	 public void loadMore() {
      if (hasNextPage) {
    	  // The loader is shown whenever another page exists, even if one is already loading.
    	  mLoader.setVisibility(View.VISIBLE);
      }
      if (hasNextPage && !bListLoading) {
          if (callingClass != null
                  && callingClass.equals("TrendingAdapter")) {
              Instrumentation
                       .fireSimple("user loaded more from Trending");
          } 
          
          mPage++;
          bListLoading = true;
          updateUI();
         
      }
  }
	 
	  public void scrollToTop() {
		    if (mGridView != null) {
		    	// Example: first visible position 3 scrolls up (3 + 1) × 1500 = 6000 pixels over
		    	// 4000 ms.
		    	mGridView.smoothScrollBy(
	                (mGridView.getFirstVisiblePosition() + 1) * -1500,
	                4000);
		    }
		  }

}
