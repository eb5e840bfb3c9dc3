package com.quavovel.soundtracking.activities;

import android.widget.AbsListView;
import android.widget.ListView;

import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

/**
 * A base ListActivity for use when you have a list that has 'load more' capability.
 */
public abstract class STListActivity extends STActivity
{
	public static final String TAG = "BaseListActivity";
	
	public AbsListView mListView;
	/**
	 * Pages count from 1; onRefresh resets to 1.
	 */
	public int mPage;
	
	/*
	 * Paging cursor for the v2 API
	 */
	
	public String v2Page = "";
	
	boolean hasNextPage;
	public STRequest.OnFinishListener onFeedFinishListener;
	public STRequest.OnFinishListener onFeedFinishListenerV2;
	/**
	 * Set in loadMore. A subclass must clear it when the page arrives, or no further page loads.
	 */
	boolean bListLoading = false;
	public String callingClass;
	public String callingTitle;
	
	/**
	 * OnRefresh simply wipes out the page and calls updateUI again
	 */
	public void onRefresh()
	{
		// Both the numeric page and the v2 cursor are reset so either API restarts from the first
		// page.
		mPage = 1;
		v2Page = "";
		updateUI();
	}

	/**
	 * Sets up the scroll view
	 */
	public void afterUI()
	{		
		// mListView must be a non-null ListView before this runs.
		Logger.v(TAG, "afterUI()");
		((ListView) mListView).setDivider(null);
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(
				AbsListView list,
				int state)
			{
			}

			// Two triggers. If the whole list fits on screen, only certain adapters prefetch.
			// Otherwise the last row becoming visible loads more, e.g. first 10 + visible 5 ==
			// total 15.
			@Override
			public void onScroll(
				AbsListView list,
				int first_visible,
				int num_visible,
				int items_total)
			{
				// if total items fit on calling page, and trending feed is class, then pre-fetch.

				if (num_visible == items_total)
				{
					if(list.getAdapter() != null)
					{
						callingClass = list.getAdapter().getClass().getSimpleName();
                        
                        Logger.d(TAG, "too little items to use a ScrollView in class: " + callingClass);
                        
						// UserListAdapterV2 prefetches only when non-empty.
						if (callingClass.equals("TrendingAdapter")
							|| callingClass.equals("UserListAdapter")
							|| (callingClass.equals("UserListAdapterV2") && items_total > 0))
						{
							loadMore();
						}
					}
				}
				else if (first_visible + num_visible == items_total)
				{
					loadMore();
				}
			}
		});
	}

	public void loadMore()
	{
		// Called on every scroll event that reaches the end, so hasNextPage and bListLoading keep
		// it to one request at a time.
		Logger.v(TAG, "hasNextPage page[ " + mPage + "] = " + hasNextPage);
		// only load when there is a next page and no page is loading already.

		if (hasNextPage && !bListLoading)
		{
			// log event for analytics
			if (callingClass != null && callingClass.equals("TrendingAdapter"))
			{
				Instrumentation.fireSimple("user loaded more from Trending");
			}
			
			if (callingTitle != null && callingTitle.toLowerCase().equals("recent posts"))
			{
				Instrumentation.fireSimple("user loaded more from Main Feed");
			}

			// Incremented before updateUI so the subclass fetches the next page, e.g. 1 → 2.
			mPage++;
			
			Logger.d(TAG, "loading next page[ " + mPage + "]");
			bListLoading = true;
			updateUI();
		}
	}

	/**
	 * Updateui does nothing right here - children will implement the list.
	 */
	public abstract void updateUI();
}
