/*
 * Holds process-wide user state in static fields: the current User, latitude and longitude, the
 * Facebook page id, the neighborhood Place, the user id lists and the map of Facebook pages.
 * initUser fetches the signed-in user's profile and stores its picture, username and ids in
 * Persist. populatePages asks the Facebook Graph for the user's accounts and keeps only the pages
 * the user can post to. Several getters create or load their value on first use, so getMe and
 * getNeighborhood never return null. init must run before the three lists are used.
 */
package com.quavovel.soundtracking.auth;

import android.content.Context;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v1.Place;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSingleton {
	private static final String TAG = "UserSingleton";
	
	private static User me;
	private static double mLat;
	private static double mLon;
	private static String mFbPageId;
	private static Place mNeighborhood;
	/**
	 * These three lists stay null until init runs.
	 */
	public static volatile ArrayList<String> blockedUserList;
	public static volatile ArrayList<String> blockedByuserList;
	public static volatile ArrayList<String> followeduserList;
	/**
	 * Maps page id to page name; populatePages fills it.
	 */
	public static HashMap<String, String> fbPages = new HashMap<String, String>();
	
	public static void init(){
		blockedUserList = new ArrayList<String>();
		blockedByuserList = new ArrayList<String>();
		followeduserList = new ArrayList<String>();
	}
	
	/**
	 * An instance method that writes the static fbPages map, so a call from any instance replaces
	 * the single shared result.
	 */
	public void populatePages(Context ctx) {
		Facebook mFb = new Facebook(Constants.getC(ctx,"FACEBOOK_APP_KEY"));
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFb);
        mAsyncRunner.request("/me/accounts", new AsyncFacebookRunner.RequestListener() {
				
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				Logger.e(TAG, e.getMessage());
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				Logger.e(TAG, e.getMessage());
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				Logger.e(TAG, e.getMessage());
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Logger.e(TAG, e.getMessage());
			}
			
			@Override
			public void onComplete(String response, Object state) {
				try {
					// The map is emptied before parsing, so a failed parse leaves it empty or
					// holding only the pages read before the error.
					fbPages.clear();
					JSONObject fbJO = new JSONObject(response);
					JSONArray fbJA = fbJO.getJSONArray("data");
					if(fbJA.length()>0){
						for(int i = 0; i < fbJA.length(); i++){
							// A page is kept if any of its perms equals CREATE_CONTENT or
							// ADMINISTER, ignoring case. For example, ["BASIC_ADMIN","administer"]
							// adds the page and ["BASIC_ADMIN"] does not. The break stops the
							// check at the first match.
							if(fbJA.getJSONObject(i).has("perms")){
								JSONArray permsJA = fbJA.getJSONObject(i).getJSONArray("perms");
								// keep only pages the user can post to
								for(int k = 0; k < permsJA.length(); k++){
									if(permsJA.getString(k).equalsIgnoreCase("CREATE_CONTENT") || permsJA.getString(k).equalsIgnoreCase("ADMINISTER")){
										fbPages.put(fbJA.getJSONObject(i).getString("id"),fbJA.getJSONObject(i).getString("name"));
										Logger.d(TAG, "Added: " + fbPages.get(fbJA.getJSONObject(i).getString("id")));
										break;
									}
								}
							}
							
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Logger.d(TAG, response);
			}
		});
	}
	
	public static void initUser(final Context ctx) {
		// Without a login, no request is made and nothing is stored.
		if (AccountsActivity.isLoggedIn(ctx)) {
			STRequest.getUserProfile(ctx, "self", new STRequest.OnFinishListener() {

				@Override
				public void onFinish(STResponse resp) {
					Logger.i(TAG, "Init user");
					User user = User.getFromJson(resp.body);
					// A user without image urls stores nothing, not even the username or id.
					if (user != null && user.profile_image_urls != null) {
						Persist.setString(ctx, "USER_PICTURE", user.profile_image_urls.small);
						Persist.setString(ctx, "USERNAME", user.username);
						Persist.setString(ctx, "USER_ID", user.id);
						// The same id is written as both USER_ID and PRIMARY_USER_ID.
						Persist.setString(ctx, "PRIMARY_USER_ID", user.id);
					}
				}
				
			}).execute();
		}
	}

	public static void setMe(User user) {
		me = user;
	}

	public static User getMe() {
		// Never returns null: a missing user is replaced with a new empty User, which later calls
		// then share.
		if (me == null) {
			me = new User();
		}
		return me;
	}
	
	public static String getUserId(Context ctx) {
		// Prefer the stored primary user id, falling back to the current user's id
		return (Persist.getString(ctx, "PRIMARY_USER_ID").length() > 0 ? Persist.getString(ctx, "PRIMARY_USER_ID") : UserSingleton.getMe().id);
	}
	

	public static double getLat() {
		return mLat;
	}

	public static void setLat(double lat) {
		UserSingleton.mLat = lat;
	}

	public static double getLon() {
		return mLon;
	}

	public static void setLon(double lon) {
		UserSingleton.mLon = lon;
	}
	
	public static void clear() {
		// After clearing, the next getMe call creates a fresh empty User.
		setMe(null);
	}

	public static String getFbPageId(Context c) {
		// The page id is read from Persist only once and then kept in memory; setFbPageId changes
		// only the in-memory value.
		if (mFbPageId == null) {
			mFbPageId = Persist.getString(c,
					"com.quavovel.soundtracking.FB_PAGE_ID");
		}
		return mFbPageId;
	}

	public static void setFbPageId(String fbPageId) {
		mFbPageId = fbPageId;
	}

	public static Place getNeighborhood() {
		// A missing neighborhood is replaced with a new empty Place, so callers never receive
		// null.
		if (mNeighborhood == null) {
			mNeighborhood = new Place();
		}
		return mNeighborhood;
	}
	
	public static void setNeighborhood(Place neighborhood) {
		mNeighborhood = neighborhood;
	}
}
