/*
 * Shows the paged feed for one hashtag, in list mode or grid mode, switched by two buttons in a
 * list header. The list mode uses the inherited mAdapter, and the grid mode uses a FeedGridAdapter
 * built lazily from the same mFeedResponse. updateAdapter passes new data to whichever adapter is
 * active. Switching modes keeps the scroll position by saving the first visible row and its pixel
 * offset, then restoring both after the adapter swap.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.adapters.FeedGridAdapter;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.util.Logger;

public class HashtagFeedFragment extends VisualFeedFragment {
	public static final String TAG = "MapViewFeedFragment";
	private String mHashtag;
	private View mHeaderView;
	private FeedGridAdapter feedGridAdapter;
	private Button mBtnGrid;
	private Button mBtnList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.w(TAG, "onActivityCreated");
		// Reset before super so that updateUI, if it runs, finds no response and starts with a
		// null bound.
		mFeedResponse = null;
    	mHashtag = getArguments().getString("com.quavovel.soundtracking.HASHTAG");
		super.onActivityCreated(savedInstanceState);
		initList();
		// Set after initList, so only the first initList inflates the header; later calls reuse it
		// and hide the content.
		mIsCreated = true;
	}
	
	private void initList() {
		// The adapter is removed before addHeaderView, because older ListView versions throw if a
		// header is added after an adapter is set.
		mListView.setAdapter(null);
		if (!mIsCreated) {
			mHeaderView = mActivity.getLayoutInflater().inflate(R.layout.list_header, mListView, false);
		} else showContent(false);
		mBtnGrid = (Button) mHeaderView.findViewById(R.id.btn_grid);
		mBtnList = (Button) mHeaderView.findViewById(R.id.btn_list);
		// New buttons start unselected, so list mode is the default.
		mBtnList.setSelected(!mBtnGrid.isSelected());
		mListView.addHeaderView(mHeaderView, null, false);
		if (mAdapter != null && mBtnList.isSelected()) {
			mListView.setAdapter(mAdapter);
		} else if (feedGridAdapter != null) {
			mListView.setAdapter(feedGridAdapter);
		}
		mBtnGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prevent selecting grid view more than once
				if (mListView != null && !mBtnGrid.isSelected()) {
					mBtnGrid.setSelected(true);
					mBtnList.setSelected(false);
					
					// For example, if row 5 is first and starts 40 px above the top, index is 5
					// and top is -40. After the swap, setSelectionFromTop(5, -40) puts the view
					// back in the same place.
					int index = mListView.getFirstVisiblePosition();
					View v1 = mListView.getChildAt(0);
					int top = (v1 == null) ? 0 : v1.getTop();
					
					// Creates or refreshes the grid adapter before it is attached.
					displayGrid();
					mListView.setAdapter(feedGridAdapter);
					mListView.setSelectionFromTop(index, top);
				}
			}
		});
		mBtnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prevent selecting list view more than once
				if (mListView != null && !mBtnList.isSelected()) {
					mBtnGrid.setSelected(false);
					mBtnList.setSelected(true);
					
					int index = mListView.getFirstVisiblePosition();
					View v1 = mListView.getChildAt(0);
					int top = (v1 == null) ? 0 : v1.getTop();
					mListView.setAdapter(mAdapter);
					mListView.setSelectionFromTop(index, top);
				}
			}
		});
	}
	
	/**
	 * Does nothing while there is no response, so the grid adapter can still be null when it is
	 * attached. A new grid adapter is capped at the number of posts loaded at that moment.
	 */
	private void displayGrid() {
		if (mFeedResponse != null) {
			if (feedGridAdapter == null) {
				feedGridAdapter = new FeedGridAdapter((STActivity)getActivity(), mFeedResponse);
				feedGridAdapter.setMaxItem(mFeedResponse.posts.size());
			} else if (feedGridAdapter != null) {
				feedGridAdapter.mFeedResponse = mFeedResponse;
				feedGridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		mActivity.stopProgress();
		mActivity.getSupportActionBar().setTitle("#" + mHashtag);
		super.onResume();
	}

	@Override
	public void updateUI() {
		initProgress();
		try {
			// A missing response or missing pagination throws a NullPointerException here, and the
			// catch turns that into a null bound.
			mBound = mFeedResponse.pagination.lower_bound;
		} catch (NullPointerException npe) {
			mBound = null;
		}
		STRequest.getHashtagFeed(mActivity, mBound, mHashtag, onFeedFinishListener).execute();
	}

	@Override
	public void onRefresh() {
		// An empty response replaces the old one, so the bound lookup in updateUI ends as null.
		mFeedResponse = new FeedResponse();
		if (mListView != null) mListView.smoothScrollToPosition(0);
		updateUI();
	}
	
	@Override
	protected void updateAdapter() {
		// Only one adapter is updated: the list adapter while list mode is selected, otherwise the
		// grid adapter if it exists.
		if (mFeedResponse != null) {
			if (mAdapter != null && mBtnList != null && mBtnList.isSelected()) {
				mAdapter.updateFeedResponse(mFeedResponse);
			} else if (feedGridAdapter != null) {
				feedGridAdapter.updateFeedResponse(mFeedResponse);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		// Refresh is handled here; every other menu item goes to the superclass.
		if (item.getItemId() == R.id.item_refresh_actionbar) {
			processed = true;
			onRefresh();
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override public void onResult(Intent i, int requestCode, int resultCode) {}
	
	@Override
	public void onFeedLoadingFinished() {
		// Progress and content are left unchanged while there is no response.
		if (mFeedResponse != null) {
			stopProgress();
			showContent(true);
		}
	}

}
