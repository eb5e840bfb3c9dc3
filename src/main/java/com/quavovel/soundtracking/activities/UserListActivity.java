/*
 * Abstract base for screens that list users in pages, with follow and block state. onCreate reads
 * the title and user id from the intent, calls beforeContent, inflates the layout and installs
 * onFeedFinishListenerV2, then calls updateUI. That listener parses each JSON response, appends
 * its users to users, fills followed_user_ids and blocked_user_ids from a current_user object or
 * else from per-user flags, updates hasNextPage, v2Page and mPoolId, and creates or refreshes a
 * UserListAdapterV2. Setting needsRefresh makes the next response discard the accumulated data and
 * build a new adapter. handleItemClick either opens a profile or toggles following, and the
 * helpers at the end keep followed_user_ids free of duplicates.
 */
package com.quavovel.soundtracking.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.UserListAdapterV2;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserListActivity extends STListActivity
{
    public static final String ACTION_LOGIN = "ACTION_LOGIN";
    
    /**
     * Takes effect only before setContentView in onCreate, so subclasses must call it from
     * beforeContent; otherwise the default st_list layout is used.
     */
    public void setLayoutId(int lid) {
        layoutId = lid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass builds its menu first and clear then removes every item, so these screens
        // show no options items.
        super.onCreateOptionsMenu(menu);
        menu.clear();
        return true;
    }
    
    static final String TAG       = "UserListActivity";
    /**
     * Intent extra key whose value onCreate stores in title.
     */
    static final String FEED_TITLE = "feed_title";

    private int layoutId = R.layout.st_list;

    protected TextView txtTitle;

    protected String mPoolId;
    protected String userId;
    protected String title;           // feed title
    /**
     * When true, the next response starts new users and id lists and a new adapter; cleared after
     * each parsed response.
     */
    protected Boolean needsRefresh            = false;
    protected String iAction                  = null;

    /**
     * Runs before setContentView, the point at which setLayoutId still has an effect.
     */
    public abstract void beforeContent();
    
    /**
     * Called at the very end of onCreate, after onFeedFinishListenerV2 has been assigned.
     */
    public abstract void updateUI();

    /**
     * Accumulates users over every page loaded since the last reset.
     */
    protected ArrayList<JSONObject> users;
    protected UserListAdapterV2 ulAdapterV2;

    protected ArrayList<String> followed_user_ids;
    protected ArrayList<String> blocked_user_ids;

    /**
     * Recomputed in onCreate; while false, item clicks do nothing.
     */
    private boolean mDidFinishRegistrationProcess = true;
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        title  = getIntent().getStringExtra(FEED_TITLE);
        userId = getIntent().getStringExtra("user_id");
        
        beforeContent();
        setContentView(layoutId);
        
        mListView = (AbsListView) findViewById(R.id.st_list);
        
        afterUI();
        
        
        // mPage 1 with an empty v2Page marks the first page; v2Page later holds the lower_bound
        // cursor taken from pagination.
        mPage   = 1;
        v2Page  = "";

        // True once the persisted launch_count is at least 1.
        mDidFinishRegistrationProcess = Persist.getInt(this, "launch_count") >= 1;
        
        onFeedFinishListenerV2 = new STRequest.OnFinishListener() {

            @Override
            public void onFinish(STResponse resp)
            {
                // Not every layout has a loading view, so the lookup may return null.
                View loading_view = findViewById(R.id.loading_view);
                if(loading_view!=null)
                    loading_view.setVisibility(View.GONE);

                // Loading state and progress are cleared before any parsing, so they stop even
                // when the response is then dropped as an error.
                bListLoading = false;
                stopProgress();
                
                JSONObject jo;
                
                if (resp != null) {
                    if(resp.body == "NET_ERR"){
                    	Toast.makeText(UserListActivity.this, UserListActivity.this.getString(R.string.network_error),1).show();
                    }
                    else {
                    
                    try {
                        
                        jo = new JSONObject(resp.body);
                
                        // A response with an error key is dropped silently and the list keeps its
                        // current contents.
                        if (jo.has("error")) {
                            return;
                        }
                
                        // Reads the body a second time for its users array; a null result means it
                        // was missing or not JSON.
                        JSONArray usersResp = parseResponseV2(resp.body);
                        if (usersResp == null) {
                            return;
                        }
            
                        // A new list starts when the first page comes back empty, when there is no
                        // list yet, or on refresh; otherwise the page is appended. Example: a
                        // second page of 20 users after a first page of 20 leaves 40 entries.
                        if ( ( usersResp.length() == 0 && mPage == 1 && v2Page.equals("")) ||
                                  users == null || needsRefresh) {
                                users = new ArrayList<JSONObject>();
                            }

                            // Once users has just been reset, its size is 0, so on the first page
                            // the id lists are reset along with it.
                            if ((mPage == 1 && v2Page.equals("") && users.size() == 0) || needsRefresh || followed_user_ids == null)
                                followed_user_ids = new ArrayList<String>();

                            if ((mPage == 1 && v2Page.equals("") && users.size() == 0) || needsRefresh || blocked_user_ids == null)
                                blocked_user_ids = new ArrayList<String>();

                            for (int i = 0; i < usersResp.length(); i++) {
                                users.add(usersResp.getJSONObject(i));
                            }

                            JSONObject currentUser;
                            // A current_user object supplies the full followed and blocked id
                            // lists and takes precedence over the per-user flags.
                            if (jo.has("current_user")) {
                                currentUser = jo.getJSONObject("current_user");
                            }
                            else
                                currentUser = null;

                            if ( currentUser != null) {

                                JSONArray follow, block;
                                if (currentUser.has("followed_user_ids")) {
                                    follow = currentUser.getJSONArray("followed_user_ids");
                                }
                                else
                                    follow = null;

                                if (currentUser.has("blocked_user_ids")) {
                                    block = currentUser.getJSONArray("blocked_user_ids");
                                }
                                else
                                    block = null;

                                if(follow!=null){
                                    for (int i = 0; i < follow.length(); i++) {
                                        followed_user_ids.add(follow.getString(i));
                                    }
                                }
                                if(block!=null){
                                    for (int i = 0; i < block.length(); i++) {
                                        blocked_user_ids.add(block.getString(i));
                                    }
                                }
                            }
                            else {
                                // Without current_user, every accumulated user is rescanned and
                                // its id added when its flag is set and it is not already listed.
                                // A missing flag makes getBoolean throw, which reaches the outer
                                // catch and its network error toast.
                                for (int i = 0; i < users.size() ; i++) {
                                    JSONObject user = users.get(i);
                                    if (user.getBoolean("current_user_following") && !followed_user_ids.contains(user.getString("id")))
                                        followed_user_ids.add(users.get(i).getString("id"));
                                    if (user.getBoolean("current_user_blocking") && !blocked_user_ids.contains(user.getString("id")))
                                        blocked_user_ids.add(users.get(i).getString("id"));
                                }
                            }

                        try {
                    
                            if (jo.has("pagination")) {
                                
                                JSONObject pagination = jo.getJSONObject("pagination");
                                
                                // Priority order: is_last_page, then a top-level out_of_bounds,
                                // then a non-empty next_position.
                                if (pagination.has("is_last_page")) {
                                    hasNextPage = !pagination.getBoolean("is_last_page");
                                }
                                else if (jo.has("out_of_bounds")) {
                                    hasNextPage = !jo.getBoolean("out_of_bounds");
                                }
                                else {
                                    hasNextPage = pagination.has("next_position") &&
                                                    pagination.getString("next_position").length() > 0;
                                }
                                
                                // The next request's cursor is lower_bound; if it is absent, the
                                // inner catch swallows the exception and pool_id is left unread.
                                if (hasNextPage)
                                    v2Page = pagination.getString("lower_bound");
                            }
                            else {
                                hasNextPage = false;
                            }
                            
                            if ( jo.has("pool_id")) {
                                mPoolId  = jo.getString("pool_id");
                            }
                            
                        }
                        catch (JSONException e) {
                        
                        }
                        
                        // A new adapter is built on refresh or on the first load; otherwise the
                        // existing one is handed the current list references and the new
                        // hasNextPage.
                        if (needsRefresh || ulAdapterV2 == null) {
                            ulAdapterV2 = new UserListAdapterV2(UserListActivity.this, null, users, hasNextPage, followed_user_ids, blocked_user_ids);
                            mListView.setAdapter(ulAdapterV2);
                        }
                        else {
                            ulAdapterV2.setHasNextPage(hasNextPage);
                            ulAdapterV2.users = users;
                            ulAdapterV2.followed_user_ids = followed_user_ids;
                            ulAdapterV2.blocked_user_ids = blocked_user_ids;
                        }
                        
                        ulAdapterV2.notifyDataSetChanged();
                        mListView.postInvalidate();
                        
                        needsRefresh = false;

                        ulAdapterV2.notifyDataSetChanged();
                        mListView.postInvalidate();
                        
                        needsRefresh = false;
            
                    } catch (JSONException e) {
                        // Reached when the body or a user entry fails to parse; the error is shown
                        // as a network error toast.
                        Logger.v(TAG, e.getMessage(), e);
                        Toast.makeText(UserListActivity.this, UserListActivity.this.getString(R.string.network_error), Toast.LENGTH_LONG).show(); 
                    }
                }
            }
            }
        };

		// Runs after onFeedFinishListenerV2 is assigned, so updateUI can use the listener.
		updateUI();
    }

    /**
     * position indexes users directly.
     */
    public void handleItemClick(int position)
    {
    	try {
    		
    		// Before registration has finished, a click neither opens a profile nor changes
    		// following.
    		if (mDidFinishRegistrationProcess)
    		{
	            // Entries that wrap the user in a user object open ProfileFragment; entries
	            // without one throw here and drop into the follow toggle in the catch below.
	            String fUserId = users.get(position).getJSONObject("user").getString("id");
	            Bundle bundle = new Bundle();
	            bundle.putString("user_id", fUserId);
	            startFragment(ProfileFragment.class, bundle);
    		}
        }
        catch (JSONException e)
        {
            Logger.v(TAG, e.getMessage(), e);
            
            try {
                
                final String id = users.get(position).getString("id");
                Logger.d(TAG, "Inside onItemClickListener with ID = " + id);
                
                // With no id lists loaded, only the local current_user_following flag is flipped
                // on each entry with this id, and no request is sent.
                if (followed_user_ids == null) {
                    
                    for (int i = 0 ; i < users.size() ; i++) {
                        if (users.get(i).getString("id").equals(id)) {
                            if (users.get(i).getBoolean("current_user_following")) {
                                users.get(i).put("current_user_following", false);
                            }
                            else {
                                users.get(i).put("current_user_following", true);
                            }
                        }
                    }
                    ulAdapterV2.notifyDataSetChanged();
                }
                else {
                    
                    // The list updates only after the follow or unfollow request finishes; the
                    // response body is not checked.
                    if (!isFollowing(id)) {
                            STRequest.followUser(UserListActivity.this, id, new STRequest.OnFinishListener()
                            {
                                @Override public void onFinish(STResponse response)
                                {
                                	Instrumentation.fireKeyValue("user followed some users", "count", String.valueOf(1));
                                    try
                                    {
                                        addFollower(id);
                                        ulAdapterV2.notifyDataSetChanged();
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        }
                        else {
                            STRequest.unFollowUser(UserListActivity.this, id, new STRequest.OnFinishListener()
                            {
                                @Override
                                public void onFinish(STResponse response) {
                                	Instrumentation.fireKeyValue("user unfollowed a user", "count", String.valueOf(1));
                                    try
                                    {
                                        removeFollower(id);
                                        ulAdapterV2.notifyDataSetChanged();
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        }
                }
            }
            catch (JSONException ep)
            {
                ep.printStackTrace();
            }
        }
    }
    
    /**
     * Matches on id with a linear scan; an entry missing id throws, which ends the scan and
     * returns false.
     */
    public static boolean isDupeUser(ArrayList<JSONObject> users, JSONObject toCheck)
    {
        try {
            String checkId = toCheck.getString("id");
            
            for (JSONObject pl : users) {
                String userId = pl.getString("id");
                
                if (userId.equals(checkId)) {
                    return true;
                }
            }
        }
        catch (JSONException e) {
            Logger.v(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns null when the body is not JSON or has no users array; the listener treats null as a
     * response to drop.
     */
    public JSONArray parseResponseV2(String resp)
    {
        JSONArray jsonArray;
        try
        {
            JSONObject json = new JSONObject(resp);
            jsonArray = json.getJSONArray("users");

            if (jsonArray == null)
            {
                jsonArray = new JSONArray();
            }
        }
        catch (JSONException e)
        {
            Logger.v(TAG, e.getMessage(), e);
            jsonArray = null;
        }
        return jsonArray;
    
    
    }

    /**
     * Linear scan; followed_user_ids must be non-null, which handleItemClick checks before
     * calling.
     */
    public boolean isFollowing(String userID) throws JSONException
    {
        for (int i=0; i< followed_user_ids.size(); i++)
        {
            if (followed_user_ids.get(i).equals(userID))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns true; an id already present is logged and not added a second time.
     */
    public boolean addFollower(String userID) throws JSONException
    {
        for (int i=0; i<followed_user_ids.size(); i++)
        {
            if (followed_user_ids.get(i).equals(userID))
            {
                Logger.e(TAG, "Follower already added");
                return true;
            }
        }

        followed_user_ids.add(userID);
        Logger.i(TAG, "Follower with id " + userID + " added!");
        return true;
    }

    /**
     * Removes the first matching id and returns true, or returns false when the id is not in the
     * list.
     */
    public boolean removeFollower(String userID) throws JSONException
    {
        for (int i=0; i<followed_user_ids.size(); i++)
        {
            if (followed_user_ids.get(i).equals(userID))
            {
                followed_user_ids.remove(i);
                Logger.i(TAG, "Follower with id " + userID + " removed!");
                return true;
            }
        }
        return false;
    }
}
