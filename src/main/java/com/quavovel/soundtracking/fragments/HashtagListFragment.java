/*
 * Searches hashtags and shows the names in a list. doSearch sends searchHashtag, and the response
 * body is parsed from its "hashtags" array into mHashtags, which is then handed to the adapter. An
 * optional FragmentCallbacks is told when the activity has been created. updateUI, onResult and
 * onCreateOptionsMenu do nothing, so the menu gets no items from this fragment.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.HashtagSearchAdapter;
import com.quavovel.soundtracking.interfaces.FragmentCallbacks;
import com.quavovel.soundtracking.interfaces.Searchable;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagListFragment extends STListFragment implements Searchable {
	public static final String TAG = "HashtagListFragment";
	private ArrayList<String> mHashtags;
	private HashtagSearchAdapter mAdapter;
	private FragmentCallbacks mFragmentCallback;
	
	public HashtagListFragment() {
		super();
	}
	
	/**
	 * A fragment that Android re-creates uses the no-argument constructor, which leaves the
	 * callback null; onActivityCreated checks for that.
	 */
	public HashtagListFragment(FragmentCallbacks fc) {
		super();
		mFragmentCallback = fc;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.st_list, null);
		mListView = (AbsListView) view.findViewById(R.id.st_list);
		mLoadingView = view.findViewById(R.id.loading_view);
		// The list itself is the content view, so switching between loading and content shows or
		// hides the list.
		mContentView = mListView;
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mFragmentCallback != null) {
			mFragmentCallback.onFragmentCreated();
		}
		mHashtags = new ArrayList<String>();
		// The adapter starts with the same list instance that parseResults later refills.
		mAdapter = new HashtagSearchAdapter(mActivity, mHashtags);
		((ListView)mListView).setAdapter(mAdapter);
	}
	
	@Override
	public void updateUI() {
		
	}

	@Override
	public void doSearch(String query) {
		STRequest.searchHashtag(this.getActivity(), query, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse r) {
				Logger.e(TAG, "response");
				parseResults(r.body);
				// setList then notify redraws the list with the newly parsed names.
				mAdapter.setList(mHashtags);
				mAdapter.notifyDataSetChanged();
			}
		}).execute();
	}
	
	private void parseResults(String body) {
		// Cleared first so each search replaces the earlier results. If the JSON is invalid, names
		// added before the error are kept and the rest are dropped. For example,
		// {"hashtags":["rock","jazz"]} gives two entries.
		mHashtags.clear();
		try {
			JSONArray jsonArray = new JSONObject(body).getJSONArray("hashtags");
			for (int i = 0; i < jsonArray.length(); i++) {
				mHashtags.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override public void onResult(Intent i, int requestCode, int resultCode) {}
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

}
