/*
 * Base for paged list screens, with the same scheme as the grid base. afterUI installs a scroll
 * listener that calls loadMore at the list's end, or for some adapters when everything already
 * fits. loadMore advances mPage, sets bListLoading and calls the subclass's updateUI. onRefresh
 * restarts from page 1. onStart fits the list below the action bar and soft button bar, using
 * mActivity, which onActivityCreated sets earlier in the lifecycle.
 */
package com.quavovel.soundtracking.fragments;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quavovel.soundtracking.interfaces.ScrollableToTop;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

public abstract class STListFragment extends STFragment implements ScrollableToTop {


	public static final String TAG = "BaseListFragment";
	
	/**
	 * afterUI casts this to ListView, so it must hold one.
	 */
	public AbsListView mListView;

	public String callingClass;

	public String callingTitle;

	public String v2Page = "";

	/**
	 * Stays 0 until onRefresh sets it to 1.
	 */
	public int mPage;

	/**
	 * Must be cleared by the subclass when a page arrives; while it is true, loadMore does
	 * nothing.
	 */
	boolean bListLoading = false;

	public STRequest.OnFinishListener onFeedFinishListenerV2;
	boolean hasNextPage;

	@Override
	public void onRefresh() {
		// Both page markers return to their start, so updateUI fetches the first page again.
		mPage = 1;
		v2Page = "";
		updateUI();
	}
	


	public abstract void updateUI();
	
	public void afterUI() {

    	Logger.v(TAG, "afterUI()");
    	
    	((ListView)mListView).setDivider(null);

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Example: 20 items with 8 visible: when firstVisibleItem is 12, 12 + 8 = 20 and
                // the next page loads.
                if (visibleItemCount != totalItemCount) {
                    // if list is not too small to use a ScrollView, load more
                    // once the end of the list is reached

                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loadMore();
                    }
                 
                } 
                else {
                    ListAdapter listAdapter = (ListAdapter)view.getAdapter();
                    if (listAdapter != null) {
                        callingClass = listAdapter.getClass()
                                .getSimpleName();

                        Logger.d(TAG, "too little items to use a ScrollView in class: " + callingClass);
                        // && binds tighter than ||, so the totalItemCount > 0 check applies only
                        // to UserListAdapterV2.
                        if (callingClass.equals("TrendingAdapter") 
                        		|| callingClass.equals("UserListAdapter")
                        		|| callingClass.equals("NotificationAdapter") 
                        		|| callingClass.equals("RequestAdapter") 
                                || callingClass.equals("UserListAdapterV2") && totalItemCount > 0) {
                            loadMore();

                        }

                    }
                }
            }
			
		};

		// Pauses image loading only while flinging and forwards scroll events to scrollListener.
		PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(mImageLoader, false, true, scrollListener);
		mListView.setOnScrollListener(pauseOnScrollListener);
		
	}
	
	 public void loadMore() {
		 Logger.d(TAG, "loadMore " + "hasNextPage: " + hasNextPage + " | blistLoading: " + bListLoading + " | v2Page.equals " + v2Page);
      if (hasNextPage && !bListLoading) {
          if (callingClass != null
                  && callingClass.equals("TrendingAdapter")) {
              Instrumentation
                       .fireSimple("user loaded more from Trending");
          } 
          // Matches the title case-insensitively through the default locale's lower-casing.
          if (callingTitle != null
                  && callingTitle.toLowerCase().equals("recent posts")) {
              Instrumentation
                       .fireSimple("user loaded more from Main Feed");
          }
          mPage++;
          bListLoading = true;
          updateUI();
         
      }
  }
	 
	 @Override
	 public void onStart() {
	     super.onStart();
	     initViewUtils();
	 }
	 
	    /**
	     * Relies on mActivity and mListView already being set when onStart runs.
	     */
	    protected void initViewUtils() {
	    	ViewUtils viewUtils = new ViewUtils(mActivity);
	        viewUtils.fitLayoutBelowActionBar();
	        viewUtils.fitLayoutBelowSoftButtonBar(mListView);
	    }

	  @Override
	  public void scrollToTop() {
		    // Example: first visible position 0 scrolls up 1500 pixels over 4000 ms.
		    if (mListView != null) {
		    	mListView.smoothScrollBy(
	                (mListView.getFirstVisiblePosition() + 1) * -1500,
	                4000);
		    }
		  }
	

}
