/*
 * Shows a paged visual feed of one user's favorites or popular posts. The mode, user id and user
 * name come from the fragment arguments. The title and subtitle are set on resume and the subtitle
 * is removed on pause. Loading stops when VisualFeedFragment reports that the feed has finished
 * loading.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.STRequest;

public class FavoriteFeedFragment extends VisualFeedFragment {
	public static final String TAG = "FavoriteFeedFragment";
	public static final String IS_FAVORITE = "is_favorite";
	public static final String IS_POPULAR = "is_popular";
	private String mTitle;
	private String mUserId;
	private String mUserName;
	private boolean isFavorite = false;
	private boolean isPopular = false;
	
	@Override public void onResult(Intent i, int requestCode, int resultCode) {}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getArguments() must be non-null here; missing keys give a null string or a false flag.
		mUserId = getArguments().getString("user_id");
		mUserName = getArguments().getString("user_name");
		isFavorite = getArguments().getBoolean(IS_FAVORITE, false);
		isPopular = getArguments().getBoolean(IS_POPULAR, false);
		// The title is "popular" whenever isFavorite is false, even if isPopular is also false.
		mTitle = (isFavorite) ? getString(R.string.favorites) : getString(R.string.popular);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void updateUI() {
		mActivity.initProgress();
		// Favorites win when both flags are set; with neither flag set, no request is sent. mBound
		// is the paging bound kept by VisualFeedFragment.
		if (isFavorite) STRequest.getFavoritesV2(mActivity, mBound, mUserId, onFeedFinishListener).execute();
		else if (isPopular) STRequest.getPopularV2(mActivity, mBound, mUserId, onFeedFinishListener).execute();
	}
	
	@Override
	public void onResume() {
		mActivity.getSupportActionBar().setTitle(mTitle);
		mActivity.getSupportActionBar().setSubtitle(mUserName);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Removing the subtitle on pause stops the user name from staying on the next screen's
		// action bar.
		mActivity.getSupportActionBar().setSubtitle(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.no_refresh_menu_action_bar, menu);
	}

	@Override
	public void onFeedLoadingFinished() {
		stopProgress();
	}
}
