/*
 * Lists the reactions to one post, identified by the POST_ID argument. On first creation it
 * requests the post's reactions from the server and parses the reply into three maps: reactions by
 * id, users by id, and the ids the current user follows. It then builds a ReactionAdapter over
 * those maps. When the view is recreated while the adapter still exists, the same adapter is
 * reattached and no request is made. Progress is started in onActivityCreated and stopped in
 * setAdapter.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.ReactionAdapter;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v1.Reaction;
import com.quavovel.soundtracking.models.v1.User;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionsFragment extends STListFragment {

	// constants
	public final static String TAG = ReactionsFragment.class.getSimpleName();

	// current global variables
	private ReactionAdapter mAdapter;
	/**
	 * Keyed by reaction id, so a duplicate id in the reply keeps only the last reaction parsed.
	 */
	private HashMap<String, Reaction> mReactionList = new HashMap<String, Reaction>();
	/**
	 * Keyed by user id; the adapter gets this map together with the reactions so it can look up
	 * each reaction's user.
	 */
	private HashMap<String, User> mUserList = new HashMap<String, User>();
	/**
	 * Values are only ever true; a key being present marks a user as followed.
	 */
	private HashMap<String, Boolean> mFollowedUsers = new HashMap<String, Boolean>();
	public final static String POST_ID = "POST_ID";
	private View mLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.reaction_list, container, false);

		return mLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Progress stays on until setAdapter runs, which on first load happens only after the
		// request returns.
		mActivity.initProgress();
		mListView = (AbsListView) mLayout.findViewById(R.id.list);
		if (mAdapter != null) {
			setAdapter();
		} else {
			// The post id must be in the arguments under POST_ID.
			String post_id = getArguments().getString(POST_ID);
			STRequest
					.getPostReactions(mActivity, post_id,
							new STRequest.OnFinishListener() {

								@Override
								public void onFinish(STResponse resp) {
									// Parsing comes before setAdapter so the adapter is created
									// over maps that are already filled.
									initReactionList(resp.body);
									setAdapter();
								}

							}).execute();
		}

	}

	@Override
	public void onResume() {
		// set action bar title
		mActivity.getSupportActionBar().setTitle(
				getString(R.string.likers_lovers));
		super.onResume();
	}

	/**
	 * Does nothing when mActivity is null, so a reply that arrives with no activity is dropped.
	 * The adapter is created only once; later calls reattach the same one.
	 */
	private void setAdapter() {
		if (mActivity != null) {
			mActivity.stopProgress();
			// creates adapter and put it in the list
			if (mAdapter == null) {
				mAdapter = new ReactionAdapter(mActivity, mReactionList,
						mUserList, mFollowedUsers);
			}
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		// Fits the layout below the action bar each time the fragment starts.
		ViewUtils viewUtils = new ViewUtils(mActivity);
		viewUtils.fitLayoutBelowActionBar();
	}

	/**
	 * Creates the reactions list by reading given json response string.
	 * 
	 * @param resp the json response string
	 */
	private void initReactionList(String resp) {

		// On a JSONException the stack trace is printed and any entries added before the failure
		// stay in the maps. The caller still sets the adapter, so the list shows partial or empty
		// data.
		try {
			JSONObject jsonResponse = new JSONObject(resp);
			JSONArray reactionsArray = jsonResponse.getJSONArray("reactions");
			JSONArray usersArray = jsonResponse.getJSONArray("users");
			// All of "reactions", "users" and current_user's "followed_user_ids" are required; if
			// any is missing, the method throws before any loop runs and the maps stay empty.
			JSONArray followerdUsers = jsonResponse.getJSONObject(
					"current_user").getJSONArray("followed_user_ids");

			for (int i = 0; i < reactionsArray.length(); i++) {
				Reaction tmpReaction = new Reaction();
				JSONObject reactionObject = reactionsArray.getJSONObject(i);
				tmpReaction.populate(reactionObject);
				mReactionList.put(tmpReaction.getId(), tmpReaction);
			}

			for (int i = 0; i < usersArray.length(); i++) {
				User tmpUser = new User();
				JSONObject userObject = usersArray.getJSONObject(i);
				tmpUser.populate(userObject);
				mUserList.put(tmpUser.getId(), tmpUser);
			}

			for (int i = 0; i < followerdUsers.length(); i++) {
				String userId = followerdUsers.getString(i);
				mFollowedUsers.put(userId, true);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {

	}

	@Override
	public void updateUI() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		menu.clear();
		// Uses a menu without a refresh action, replacing whatever the menu held before.
		inflater.inflate(R.menu.no_refresh_menu_action_bar, menu);
	}

}
