package com.quavovel.soundtracking.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.adapters.VisualFeedAdapter;
import com.quavovel.soundtracking.interfaces.ScrollableToTop;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * This Fragment pulls an Activity Feed from the Soundtracking Visual API
 */
public abstract class VisualFeedFragment extends STPlayerFragment implements OnRefreshListener, ScrollableToTop {
	/** log tag */
	public static final String TAG = "VisualPostFeedFragment";

	/** String tag for arguments that include a username */
	public static final String USER_NAME = "user_name";

	/** list view container and actual visual feed list */
	public ListView mListView;
	/** adapter for post feeds */
	protected VisualFeedAdapter mAdapter;
	/** server response needed for drawing items in the list */
	protected FeedResponse mFeedResponse;
	/** pagination bound for the next page of the feed, null for the first page */
	protected String mBound;
	/** layout for this Fragment */
	protected View mLayout;
	/**
	 * whether the list is loading or not, prevents multiple refresh requests if
	 * true
	 */
	protected boolean bListLoading = false;
	/** api calls have next pages if true */
	protected boolean hasNextPage;

	/** Triggered to determine whether this is the Profile Feed */
	public Boolean isProfile = false;

	/**
	 * receives broadcasts from the YouTube Fragment, which let this Fragment
	 * know when to remove it
	 */
	private YouTubeEventReceiver mYouTubeEventReceiver;

	/**
	 * Views are wired only when onCreateView inflated a layout; otherwise nothing below is set up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mLayout != null) {

			// Matches only the ACTION_KILL broadcast carrying the youtube MIME type. onResume
			// registers it too and onPause unregisters it.
			mYouTubeEventReceiver = new YouTubeEventReceiver();
			getActivity().registerReceiver(mYouTubeEventReceiver,
					IntentFilter.create("com.quavovel.soundtracking.ACTION_KILL", "com.quavovel.soundtracking/youtube"));

			mListView = (ListView) mLayout.findViewById(R.id.feed_list);
			mLoadingView = mLayout.findViewById(R.id.loading_view);
			mContentView = mListView;
			// An adapter kept from an earlier view is reattached here. On the first load it is
			// built in onFeedFinishListener instead.
			if (mAdapter != null) {
				mListView.setAdapter(mAdapter);
				mListView.setOnScrollListener(adapterScrollListener);
			}
			mListView.setDivider(null);

			// afterUI needs mListView assigned above. updateUI runs last, so the first request
			// starts only after the list and pull-to-refresh are ready.
			afterUI();
			initPullToRefresh();
			updateUI();
		}
	}

	/** update the ListAdapter using the API response to this point */
	protected void updateAdapter() {
		mAdapter.updateFeedResponse(mFeedResponse);
	}

	/**
	 * inflates the layout that this Fragment uses and assigns the pull to
	 * refresh layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mLayout = inflater.inflate(R.layout.feed, container, false);
		mPullToRefreshLayout = (PullToRefreshLayout) mLayout.findViewById(R.id.ptr_layout);
		return mLayout;
	}

	/** passes the scroll state of the list on to the adapter */
	private final AbsListView.OnScrollListener adapterScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mAdapter != null) {
				mAdapter.setScrollState(scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Not used for this implementation
		}
	};

	@Override
	public void scrollToTop() {
		if (mListView != null) {
			// The distance grows with the position so long lists still reach the top. For example,
			// first visible position 3 scrolls up (3 + 1) * 1500 = 6000 px over 4000 ms.
			mListView.smoothScrollBy((mListView.getFirstVisiblePosition() + 1) * -1500, 4000);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		ViewUtils viewUtils = new ViewUtils(mActivity);
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(mListView);
	}

	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
		super.onRefresh();
		// A null bound makes the next updateUI request the first page. The empty response drops
		// the old items before they are reloaded.
		mBound = null;
		mFeedResponse = new FeedResponse();
		updateUI();
		scrollToTop();
		// Clears the app-wide UPDATE_FEEDS flag once this feed has refreshed.
		if (myApp != null) {
			myApp.UPDATE_FEEDS = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh action is handled here; anything else goes to the parent.
		boolean handled = true;

		if (item.getItemId() == R.id.item_refresh_actionbar) {
			onRefresh();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Called at the end of onFeedFinishListener, after the adapter holds the new response.
	 */
	public abstract void onFeedLoadingFinished();

	/**
	 * contains the logic to set up an API request, and setting the feed
	 * response when the data is retrieved
	 */
	public abstract void updateUI();

	/**
	 * registers the YouTubeEventReceiver when the Fragment resumes
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "registering YT receiver");
		getActivity().registerReceiver(mYouTubeEventReceiver,
				IntentFilter.create("com.quavovel.soundtracking.ACTION_KILL", "com.quavovel.soundtracking/youtube"));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mActivity != null) {

			if (mAdapter != null) {
				mAdapter.onPause();
			}

			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Ignoring it keeps repeated pauses from crashing.
			try {
				getActivity().unregisterReceiver(mYouTubeEventReceiver);
			} catch (IllegalArgumentException iae) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		STApplication.FEED_IS_RUNNING = false;
	}

	@Override
	public void onResult(Intent data, int reqCode, int resultCode) {
	};

	/**
	 * this callback is executed when the feed loads in order to provide the
	 * previously updated adapter and the feed response data
	 */
	protected STRequest.OnFinishListener onFeedFinishListener = new STRequest.OnFinishListener() {

		@Override
		public void onFinish(STResponse resp) {
			// The response is not applied after the fragment loses its activity, on a missing response, or
			// on a body starting with an error object.
			if (mActivity == null || resp == null || resp.body.startsWith("{\"error")) {
				bListLoading = false;
				return;
			}

			if (mFeedResponse == null) {
				mFeedResponse = new FeedResponse();
			}

			mFeedResponse.getFromJson(resp.body);
			// More pages exist only when pagination carries a lower_bound; loadMore sends that
			// bound as the next page.
			hasNextPage = mFeedResponse.pagination != null && mFeedResponse.pagination.lower_bound != null ? true : false;

			// Clears the guard so loadMore can request another page.
			bListLoading = false;

			// The first result creates the adapter; later results update the existing one.
			if (mAdapter == null) {
				mAdapter = new VisualFeedAdapter(VisualFeedFragment.this, mFeedResponse);
				mListView.setAdapter(mAdapter);
			} else {
				updateAdapter();
			}

			onFeedLoadingFinished();
		}

	};

	/** sets up the scroll listener that loads more pages when the end of the list is reached */
	public void afterUI() {
		Logger.v(TAG, "afterUI()");

		mListView.setDivider(null);

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapterScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// When every item fits on screen the list never scrolls to its end, so the next
				// page is requested from here instead.
				if (visibleItemCount == totalItemCount) {
					if (view.getAdapter() != null) {
						String callingClass = ((ListAdapter) view.getAdapter()).getClass().getSimpleName();
						Logger.d(TAG, "too little items to use a ScrollView in class: " + callingClass);
						// if this is being called by the trending fragment or the
						// user list fragment then we don't have a header, so
						// totalItemCount is valid
						// a header view still takes up a position in the listview and increments the
						// totalItemCount making it seem like items are present but really they're not
						// there
						if (callingClass.equals("TrendingAdapter") || callingClass.equals("UserListAdapter")
								|| (callingClass.equals("HeaderViewListAdapter") && totalItemCount > 0)) {
							loadMore();
						}
					}
					return;
				}

				// The last item is visible. onScroll fires repeatedly, so loadMore's guard drops
				// the repeats.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					loadMore();
				}

			}
		};

		// Image loading pauses only while flinging, not during a normal scroll. Scroll events are
		// still forwarded to scrollListener.
		final AbsListView.OnScrollListener pausingOnScrollListener = new PauseOnScrollListener(mImageLoader, false, true, scrollListener);
		mListView.setOnScrollListener(pausingOnScrollListener);
	}

	/** initializes the loading spinner and loads another page of results */
	public void loadMore() {
		// Requests a page only if one exists and none is already loading.
		if (hasNextPage && !bListLoading && mFeedResponse.pagination != null) {
			initProgress();
			// The bound must be set before updateUI so the request fetches the page after the
			// current one.
			mBound = mFeedResponse.pagination.lower_bound;
			bListLoading = true;
			updateUI();
		}
	}

	/**
	 * Ptr requires this method to be overridden
	 */
	@Override
	public void onRefreshStarted(View view) {
		// A pull gesture takes the same path as the refresh menu item.
		onRefresh();
	}

	/** receives broadcasts from the YouTube Video Widget */
	private class YouTubeEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Received broadcast for YouTube");
			if (mAdapter != null) {
				mAdapter.removeYTFragment();
			}
		}

	}
}
