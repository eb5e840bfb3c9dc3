/*
 * A user list driven by search: requests start only from doSearch, and their results go to the
 * inherited finish listener. Each search sets needsRefresh, so its results replace the previous
 * query's lists and adapter. An optional FragmentCallbacks is told when the activity is created,
 * which is after the base class has built the listener that doSearch needs. updateUI only consumes
 * the application's UPDATE_SEARCH_RESULTS flag.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.interfaces.FragmentCallbacks;
import com.quavovel.soundtracking.interfaces.Searchable;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Logger;

public class UserSearchFragment extends UserListFragment implements Searchable {

	private FragmentCallbacks mFragmentCallback;
	public static final String TAG = "UserSearchFragment";
	
	/**
	 * When the framework re-creates the fragment it uses this constructor, so mFragmentCallback
	 * stays null and no creation callback fires.
	 */
	public UserSearchFragment() {
	}

	public UserSearchFragment(final FragmentCallbacks cb) {
		this.mFragmentCallback = cb;
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates against the container without attaching, and here the content view is the list.
		mLayout = inflater.inflate(R.layout.st_list,container, false);
		mListView = (ListView) mLayout.findViewById(R.id.st_list);
		mLoadingView = mLayout.findViewById(R.id.loading_view);
		mLoadingView = mLayout.findViewById(R.id.loading_view);
		mContentView = mListView;
		return 	mLayout;
   }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.w(TAG, "onActivityCreated : "+getActivity());
		// Runs after super.onActivityCreated has built onFeedFinishListenerV2, so the host can
		// call doSearch safely from this callback.
		if (mFragmentCallback != null) {
			mFragmentCallback.onFragmentCreated();
		}
	}
	
	@Override
	public void updateUI() {
		STApplication sta = (STApplication) getActivity().getApplicationContext();
		
		if (hasNextPage) {
		}
		
		// The base onActivityCreated reads this flag before calling here; clearing it and setting
		// needsRefresh makes the next response rebuild everything.
		if (sta.UPDATE_SEARCH_RESULTS) {
			sta.UPDATE_SEARCH_RESULTS = false;
			needsRefresh = true;
		}
		
	}

	@Override
	public void beforeContent() {
		//normal feed... do nothing
	}

	@Override
	public void onResult(Intent data, int requestCode, int resultCode) {
		//unused
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//unused
	}

	@Override
	public void doSearch(String query) {
		Logger.i(TAG, "doSearch");
		initProgress();
		// Every query restarts at page 1 with needsRefresh set, so the new results replace the old
		// ones instead of being appended.
		mPage = 1;
		needsRefresh = true;
		STRequest.searchUsers(getActivity(), query, mPage, onFeedFinishListenerV2).execute();
	}
}
