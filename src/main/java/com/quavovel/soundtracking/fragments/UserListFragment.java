/*
 * Abstract base for list screens of users loaded page by page, with pull-to-refresh.
 * onActivityCreated resets state, reads the title and user id from the arguments, calls the
 * subclass hook beforeContent, builds onFeedFinishListenerV2, then calls the subclass updateUI,
 * which sends requests with that listener. The listener parses each JSON body, adds its users and
 * the current user's followed and blocked ids, works out hasNextPage and the v2Page cursor, then
 * creates or updates UserListAdapterV2. Setting needsRefresh makes the next response start fresh
 * lists and a new adapter. Tapping a row opens ProfileFragment once registration is done.
 */
package com.quavovel.soundtracking.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.adapters.UserListAdapterV2;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Subclasses supply the request logic in updateUI and any setup in beforeContent.
 */
abstract public class UserListFragment extends STListFragment implements OnRefreshListener{

	public static final String ACTION_LOGIN = "ACTION_LOGIN";
	static final String FEED_TITLE = "feed_title";
	static final String USER_NAME = "user_name";
	static final String TAG = "UserListFragment";

	/**
	 * Grows across pages; the click listener indexes it by row position, so its order must match
	 * the adapter's rows.
	 */
	private ArrayList<JSONObject> users;
	
	protected View mLayout;
	protected String title;		
	protected String userId;
	
	/**
	 * Filled from current_user in each response and handed to the adapter with the users.
	 */
	private ArrayList<String> followed_user_ids;
	private ArrayList<String> blocked_user_ids;
	
	private UserListAdapterV2 ulAdapterV2;
	
	/**
	 * Set by subclasses and reset to false only at the end of a fully handled response.
	 */
	protected Boolean needsRefresh = false;
	
	/**
	 * True when the persisted launch_count is at least 1; profile navigation on tap depends on it.
	 */
	private boolean mDidFinishRegistrationProcess= true;
	
	@Override
	abstract public void updateUI();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayout = inflater.inflate(R.layout.st_list,null);
		mListView = (AbsListView) mLayout.findViewById(R.id.st_list);
		mLoadingView = mLayout.findViewById(R.id.loading_view);
		mPullToRefreshLayout = (PullToRefreshLayout)mLayout.findViewById(R.id.ptr_layout);
		
		// Here the list itself is the content view, unlike a layout-wide one.
		mContentView = mListView;
		
		return 	mLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Clears in place, so an adapter that already holds this list sees it empty.
		if(users != null){
			users.clear();
		}	
		
		STApplication sta = (STApplication) mActivity.getApplicationContext();
		
		if (mIsCreated) {
			mLoadingView.setVisibility(View.GONE);	
		}
		
		if (ulAdapterV2 != null) {
			mListView.setAdapter(ulAdapterV2);
		}	
		
		// The application flag discards all cached results and the cursor;
		// UserSearchFragment.updateUI later clears the flag and sets needsRefresh.
		if (sta.UPDATE_SEARCH_RESULTS) {
			v2Page = "";
			followed_user_ids = null;
			blocked_user_ids = null;
			ulAdapterV2 = null;
			users = null;

		}

		
		// Will be used to identify our feed.
		if (getArguments() != null) {
			title = getArguments().getString(UserListFragment.FEED_TITLE);
			userId = getArguments().getString("user_id");
		}
		
		beforeContent();
		
		mListView = (AbsListView) mLayout.findViewById(R.id.st_list);
		afterUI();
		
		// start on first page
		this.mPage = 1;
		this.v2Page = "";
		
		mActivity = (STActivity) getActivity();	
		initPullToRefresh();
		
		// A count of 0 or less keeps item taps from opening profiles.
		mDidFinishRegistrationProcess = Persist.getInt(mActivity, "launch_count")>= 1;
		
		onFeedFinishListenerV2 = new STRequest.OnFinishListener() {

			
			@Override
			public void onFinish(STResponse resp) {
				// Loading state and progress are reset before the null checks, so even a dropped
				// response stops the spinner.
				bListLoading = false;
				stopProgress();
				if (resp == null || UserListFragment.this.mActivity == null) {
					return;
				}
				// A body of NET_ERR marks a network failure and only shows a toast.
				if("NET_ERR".equals(resp.body)){
					Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				} else {
					// Create a new JSONObject with the body 
					JSONObject jo;
					try {
						jo = new JSONObject(resp.body);
						// Check for error
						if (jo.has("error")) {
							// An error body returns before showContent, and needsRefresh stays
							// set.
							return;
						}
						JSONArray usersResp = parseResponseV2(resp.body);
						if (usersResp == null) {
							return;
						}
						
						// Start fresh lists on the first page or on refresh
						if ((mPage == 1 && v2Page.equals("")) && usersResp.length() == 0 || users == null || needsRefresh) {
							users = new ArrayList<JSONObject>();
						}
						// users.size() here is checked after the line above may have replaced the
						// list, so a first page with no users also resets the id lists.
						if ((mPage == 1 && v2Page.equals("")) && users.size() == 0 || needsRefresh || followed_user_ids == null) {
							followed_user_ids = new ArrayList<String>();
						}
						if ((mPage == 1 && v2Page.equals("")) && users.size() == 0 || needsRefresh || blocked_user_ids == null) {
							blocked_user_ids = new ArrayList<String>();
						}
						
						// Accumulate users across pages
						for ( int i = 0; i < usersResp.length(); i++) {
							users.add(usersResp.getJSONObject(i));
						}		
						
						JSONObject cu = null;
						JSONArray follow = null;
						JSONArray block = null;
						if(jo.has("current_user")){
							cu = jo.getJSONObject("current_user");
						}
						if (cu != null) {
							if(cu.has("followed_user_ids")){
								follow = cu.getJSONArray("followed_user_ids");
							}
							if(cu.has("blocked_user_ids")){
								block = cu.getJSONArray("blocked_user_ids");
							}
			
							if(follow != null){
								for ( int i = 0; i < follow.length(); i++) {
									followed_user_ids.add(follow.getString(i));
								}		
							}	
							if(block != null){
								for (int i = 0; i < block.length(); i++) {
									blocked_user_ids.add(block.getString(i));
								}		
							}
						}
						
					} catch (JSONException e) {
						Logger.v(TAG, e.getMessage(), e);
						Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Precedence: is_last_page wins, then a top-level out_of_bounds, then
					// next_position with lower_bound as the next cursor. For example,
					// {next_position, lower_bound:"abc"} gives hasNextPage true and v2Page "abc".
					// The first two branches leave v2Page as it was, and a JSONException leaves
					// both values unchanged.
					try {
						if(jo.has("pagination")){
							JSONObject pagination = jo.getJSONObject("pagination");
	
							if(pagination.has("is_last_page")){
	
								hasNextPage = pagination.getBoolean("is_last_page")?false:true;
							} else if(jo.has("out_of_bounds")){
								if(jo.getBoolean("out_of_bounds")){
									hasNextPage = false;
								} else {
									hasNextPage = true;
								}
							}else if(pagination.has("next_position") ){
								hasNextPage = true;
								v2Page = (hasNextPage && pagination.has("lower_bound")) ? pagination.getString("lower_bound"):"";
							} else {
								hasNextPage = false;
								v2Page = "";
							}
						} else {
							hasNextPage = false;
						}
						} catch (JSONException e){
							
						}
					
					// A refresh gets a new adapter over the current lists; otherwise the fields
					// are reassigned because any of the lists may have been replaced above.
					if (needsRefresh || ulAdapterV2 == null) {
						// create a new adapter with the collected users
						STActivity ac = (STActivity) getActivity();
						ulAdapterV2 = new UserListAdapterV2(ac, UserListFragment.this, users, hasNextPage, followed_user_ids, blocked_user_ids);
						mListView.setAdapter(ulAdapterV2);
			
					} else {
						// Tell the adapter to keep loading if there is next page
						// and update postList
						ulAdapterV2.setHasNextPage(hasNextPage);
						ulAdapterV2.users = users;
						ulAdapterV2.followed_user_ids = followed_user_ids;
						ulAdapterV2.blocked_user_ids = blocked_user_ids;
					}
					ulAdapterV2.notifyDataSetChanged();
					mListView.postInvalidate();
				
					// showContent gets true only for the first load, after which mIsCreated is
					// set.
					showContent(mIsCreated ? false : true);
					mIsCreated = true;

					needsRefresh = false;
				}
			}
		};
		
		updateUI();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {			
					if (mDidFinishRegistrationProcess) {
						Bundle b = new Bundle();
						// Expects each entry to hold a user object with an id; a missing key is
						// only logged.
						String f_user_id = users.get(pos).getJSONObject("user").getString("id");
						b.putString("user_id", f_user_id);
						mActivity.startFragment(ProfileFragment.class, b);		
					}
				} catch (JSONException e) {
					Logger.v(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Scans linearly, comparing the top-level id strings; for example, u with id "5" matches an
	 * entry with id "5". A JSONException from u or from any entry ends the scan and returns false.
	 */
	public static boolean isDupeUser(ArrayList<JSONObject> mUsers, JSONObject u) {
		try {
			String uid = u.getString("id");
			for (JSONObject user : mUsers) {
				String userId = user.getString("id");
				if(userId.equals(uid)){
					return true;
				}
			}
		} catch (JSONException e) {
			Logger.v(TAG, e.getMessage(), e);
		}
		
		return false;
	}
	
	public abstract void beforeContent();
	
	/**
	 * Returns null when the body is not JSON or has no users array, and the listener then stops
	 * handling that response.
	 */
	public JSONArray parseResponseV2(String jsonBody) {
		JSONArray usersHold = null;
		try {
			JSONObject fullHold = new JSONObject(jsonBody);
			usersHold = fullHold.getJSONArray("users");
			
			if(usersHold == null){
				usersHold =  new JSONArray();
			} 

		} catch (JSONException e) {
			Logger.v(TAG, e.getMessage(), e);
		}
		return usersHold;
	}
	
	/**
	 * Also sets hasNextPage from next_page: a non-null value means more pages, but fewer than 10
	 * users forces false, so next_page "2" with 7 users gives false.
	 */
	public JSONArray parseResponse(String jsonBody) {
		JSONArray usersHold = null;
		try {
			JSONObject fullHold = new JSONObject(jsonBody);
			usersHold = fullHold.getJSONArray("users");
			
			if(usersHold == null){
				usersHold =  new JSONArray();
			} else { 
				// Check if we're at the end or not
				if(fullHold.has("next_page")){
					hasNextPage = fullHold.get("next_page") != JSONObject.NULL;
					
					if (usersHold.length() < 10) {
						hasNextPage = false;
					}
				}
				Logger.v(TAG, "hasnext:"+hasNextPage);
			}
		} catch (JSONException e) {
			Logger.v(TAG, e.getMessage(), e);
		}
		return usersHold;
	}
	
	/**
	 * Empties the list and notifies the adapter first, so the old rows vanish before the refresh
	 * reloads.
	 */
	@Override
	public void onRefreshStarted(View arg0) {
		if(users != null){
			users.clear();
		}
		if (ulAdapterV2 != null) {
			ulAdapterV2.notifyDataSetChanged();
		}
		onRefresh();
	}
}
