/*
 * Lists, page by page, either the followers or the followees of a user, chosen by the FollowType
 * argument. Each updateUI sends the matching request and sets the action bar title, plus the user
 * name as subtitle when one is given. The subtitle is removed again on pause.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.STRequest;

public class FollowFragment extends UserListFragment {
	public static final String TAG = "FollowsFragment";
	public static final String TYPE = "FollowType";
	public static final int FOLLOWERS = 0;
	public static final int FOLLOWING = 1;
	private String mUserName;
	private String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Set after super.onCreate.
	    needsRefresh = true;
	}
	
	@Override
	public void updateUI() {
		mActivity.initProgress();
		mUserName = getArguments().getString("user_name");
		// getInt returns 0 for a missing key, so an absent type is treated as FOLLOWERS.
		int type = getArguments().getInt(TYPE);
		
		// Any other type value sends no request, and mTitle keeps its earlier value, which is null
		// the first time.
		if (type == FOLLOWERS) {
			STRequest.getFollowers(mActivity, v2Page, userId, onFeedFinishListenerV2).execute();
			mTitle = getSherlockActivity().getString(R.string.followers);
		}
		else if (type == FOLLOWING) {
			STRequest.getFollowees(mActivity, v2Page, userId, onFeedFinishListenerV2).execute();
			mTitle = getSherlockActivity().getString(R.string.following);
		}
		mActivity.getSupportActionBar().setTitle(mTitle);
		// With no user name, any subtitle already on the action bar is left as it is.
		if (mUserName != null) mActivity.getSupportActionBar().setSubtitle(mUserName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleared so the user name does not remain on the action bar after leaving.
		mActivity.getSupportActionBar().setSubtitle(null);

	}
	
	@Override
	public void beforeContent() {}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {}
	
	@Override
	public void onCreateOptionsMenu(
			Menu menu,
			MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.no_refresh_menu_action_bar, menu);
	}

}
