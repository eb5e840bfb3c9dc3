/*
 * Shows discovery tiles in a list, with a search action in the action bar. The adapter is built
 * once around a single DiscoverTilesResponse. Each refresh clears that response, fetches the tiles
 * with getDiscoverTiles, and refills the same object in place, so notifying the adapter is enough
 * to redraw. onActivityCreated must run before onRefresh or updateUI, because it creates the
 * response and the adapter they use.
 */
package com.quavovel.soundtracking.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.adapters.DiscoverTilesAdapter;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.api_response.DiscoverTilesResponse;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

public class DiscoveryFragment extends STFragment {
	
	public static final String TAG = "DiscoveryFragment";
	
	private View mLayout;
	private ListView mListView;
	private DiscoverTilesAdapter mAdapter;
	private DiscoverTilesResponse mDiscoverResponse;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout params of the root view are not resolved against
		// a container.
		mLayout = inflater.inflate(R.layout.discovery_tab, null);
		mListView = (ListView) mLayout.findViewById(R.id.list);
		
		return mLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		stopProgress();
		
		// Each tile is a quarter of the screen height; for a 1920 px tall screen that gives 480
		// px.
		int tileHeight = STUtils.getScreenSize(mActivity).y / 4;
		
		// initialize adapter
		mDiscoverResponse = new DiscoverTilesResponse();
		// The adapter keeps this response object, which updateUI clears and fills in place, so the
		// adapter never has to be replaced.
		mAdapter = new DiscoverTilesAdapter(mActivity, mDiscoverResponse, tileHeight);
		mListView.setAdapter(mAdapter);
		
		// get content
		onRefresh();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// setup below action bar and above soft button bar
		ViewUtils viewUtils = new ViewUtils(mActivity);
		// Runs on every start so the layout stays between the action bar and the soft button bar.
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(mListView);
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}

	public void updateUI() {
		STRequest.getDiscoverTiles(mActivity, new STRequest.OnFinishListener() {
			
			@Override
			public void onFinish(STResponse r) {
				// The response is applied only while mActivity is set.
				if (mActivity != null) {
					stopProgress();
					// Cleared first so the parsed tiles replace the old ones instead of being
					// added after them.
					mDiscoverResponse.clear();
					mDiscoverResponse.getFromJson(r.body);
					mAdapter.notifyDataSetChanged();
				}
			}
		}).execute();
	}
	
	@Override
	public void onResume() {
		// When hosted in TabsActivity, this fragment leaves the action bar title alone.
		if (!(mActivity instanceof TabsActivity)) {
			mActivity.getSupportActionBar().setTitle(getString(R.string.discovery));
		}
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first replaces any menu items left by the previous fragment.
		menu.clear();
		inflater.inflate(R.menu.discovery_tabs_menu_action_bar, menu);
			
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
		// The search view submits to the searchable configuration of the hosting activity's
		// component.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setSuggestionsAdapter(null);
	}
	
	@Override
	public void onRefresh() {
		// Clearing and notifying empties the list at once, before the new tiles arrive.
		mDiscoverResponse.clear();
		mAdapter.notifyDataSetChanged();
		updateUI();
	}



}
