/*
 * Searches hashtags and lists the matches; choosing one opens that hashtag's feed.
 * onActivityCreated creates the shared mHashtags list and its adapter, so it must run before a
 * doSearch result arrives. doSearch sends the query. Its callback hides the loading view, refills
 * mHashtags from the JSON body through parseResults and refreshes the adapter. onItemClick turns
 * the clicked row's text into a hashtag without '#'. It then starts HashtagFeedFragment with that
 * hashtag, tells the optional UniversalSearchListener and records the selection.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.HashtagSearchAdapter;
import com.quavovel.soundtracking.interfaces.Searchable;
import com.quavovel.soundtracking.interfaces.UniversalSearchListener;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Instrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagSearchFragment extends STListFragment implements Searchable, AdapterView.OnItemClickListener {
    public static final String TAG = "HashtagListFragment";

    /**
     * Filled in place by parseResults; the adapter is given this same list, so each refill reaches
     * the screen after setList and notifyDataSetChanged.
     */
    private ArrayList<String> mHashtags;
    private HashtagSearchAdapter mAdapter;
    private UniversalSearchListener mUniversalSearchListener;

    /**
     * Used by the system when it recreates the fragment; no listener is attached then.
     */
    public HashtagSearchFragment() {
    }

    /**
     * onActivityCreated and onItemClick notify this listener when one is attached.
     */
    public HashtagSearchFragment(UniversalSearchListener fragmentCallback) {
        this.mUniversalSearchListener = fragmentCallback;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.st_list, null);

        mListView = (AbsListView) view.findViewById(R.id.st_list);
        mLoadingView = view.findViewById(R.id.loading_view);
        mContentView = mListView;

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

	    if (mUniversalSearchListener != null) {
	        mUniversalSearchListener.onFragmentCreated();
	    }
        mHashtags = new ArrayList<String>();
        mAdapter = new HashtagSearchAdapter(mActivity, mHashtags);
        ((ListView) mListView).setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    @Override
    public void updateUI() {
    }

    @Override
    public void doSearch(String search) {
    	// The callback does nothing when mActivity or mLoadingView is null, so a result that
    	// arrives after the fragment has lost its activity or view changes nothing.
    	STRequest.searchHashtag(getActivity(), search, new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                if (mActivity != null && mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                    
                    parseResults(resp.body);
                    mAdapter.setList(mHashtags);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }).execute();
    }

    /**
     * Clears the list before parsing, so each search replaces the previous results. A body such as
     * {"hashtags":["rock","jazz"]} yields ["rock", "jazz"]. A body without that array throws and
     * is logged, leaving the list empty or holding only the entries read before the failure.
     */
    private void parseResults(String json_string) {
        mHashtags.clear();
        try {
            JSONObject json = new JSONObject(json_string);
            JSONArray json_hashtags = json.getJSONArray("hashtags");
            for (int i = 0; i < json_hashtags.length(); i++) {
                mHashtags.add(json_hashtags.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clicked_row, int position, long id) {
    	// Expects each row view to be a TextView; every '#' is removed, so a row showing "#indie"
    	// passes "indie" on.
    	String search = ((TextView) clicked_row).getText().toString().replace("#", "");
    	Bundle b = new Bundle();
    	b.putString("com.quavovel.soundtracking.HASHTAG", search);
    	
        mActivity.startFragment(HashtagFeedFragment.class, b);
        if (mUniversalSearchListener != null) {
            mUniversalSearchListener.onHashtagSelected(search);
        }

        Instrumentation.fireSimple("selects a hashtag in hashtag search");
    }

    @Override
    public void onResult(Intent i, int requestCode, int resultCode) {}
}
