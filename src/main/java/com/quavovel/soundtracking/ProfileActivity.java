/*
 * Shows one user's profile. onCreate picks the user from the "user_id" extra or the stored "id",
 * notes whether it is the viewer's own profile, and starts an asynchronous profile request. Its
 * callback parses the JSON into user and isFollowing and then calls updateUI, which fills the
 * views and wires click handlers that open child screens through the parent activity. Follow and
 * unfollow requests swap the two buttons and update isFollowing, which onPrepareOptionsMenu reads
 * each time the menu opens to decide whether to offer Follow.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lazylist.ImageLoader;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.io.SongCheckRequest.OnFinishListener;
import com.quavovel.soundtracking.ui.RoundedImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseSoundTrackingActivity {

    /**
     * Size handed to the image loader together with the avatar URL.
     */
    static final int USER_IMAGE_SIZE = 50; 
    ViewGroup layoutFav;
    ViewGroup layoutRecent;
    ViewGroup layoutFollowers;
    ViewGroup layoutFollowing;
    ViewGroup layoutPopular;
    ViewGroup layoutUrl;
    ViewGroup layoutBio;
    TextView  txtUserName;
    TextView txtRecent;
    TextView txtLoves;
    TextView txtFollowers;
    TextView txtFollowing;
    TextView txtFullName;
    TextView txtLikes;
    TextView txtBio;
    TextView txtUrl;
    RoundedImageView imgUser;
    /**
     * Id of the profile being shown; set in onCreate before any request and passed to every
     * follow, unfollow and navigation intent.
     */
    String userId;
    Button btnFollow;
    Button btnUnFollow;
    JSONObject userResp;
    /**
     * The "user" object inside the profile response; it stays null until the request callback
     * runs, so updateUI must not be called before then.
     */
    JSONObject user;
    String TAG = "ProfileActivity";
    ImageLoader imgLoader;
    public static final int MENU_SETTINGS = 0;
    public static final int MENU_LOGOUT = 1;
    public static final int MENU_FOLLOW = 2;
    /**
     * Starts from the server's current_user_following and is then flipped locally after each
     * follow or unfollow call, without refetching the profile.
     */
    boolean isFollowing = false;
    /**
     * True when there is no "user_id" extra or when that extra equals the stored "id"; it hides
     * following controls and swaps the Follow menu item for Logout.
     */
    boolean myProfile = false;
   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.person);
        myProfile = false;
        String myId = Persist.getString(this, "id");
        // Two cases: an extra naming our own id still counts as our profile, and a missing extra
        // falls back to the stored id.
        if (getIntent().hasExtra("user_id")) {
            userId = getIntent().getStringExtra("user_id");
            if (userId.equals(myId)) {
                myProfile = true;
            }
        } else {
            userId = myId;
            myProfile = true;
        }
        
        imgLoader = ((STApplication) getApplication()).getImgLoader();
        
        isFollowing = false;
        initProgress();
        SongCheckRequest.getUserProfile(this, userId, new OnFinishListener() {
            public void onFinish(String resp) {
                // The progress indicator is stopped before parsing, so it goes away even when the
                // JSON is malformed.
                stopProgress();
                try {
                    userResp = new JSONObject(resp);
                    user = userResp.getJSONObject("user");
                    // A missing key throws here, so updateUI is skipped and only a debug log is
                    // written.
                    isFollowing = user.getBoolean("current_user_following");
                    updateUI();
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }).execute();
    }
    
    /**
     * Reads the user field, so it runs only after the profile response is parsed. Any missing key
     * throws JSONException at that point, and everything after it (labels, listeners, the URL row)
     * is left unset while the error is only logged.
     */
    public void updateUI() {
    	
        try { 
            btnFollow = (Button) findViewById(R.id.person_btn_follow);
            btnUnFollow = (Button) findViewById(R.id.person_btn_unfollow);
            if (myProfile) {
                btnFollow.setVisibility(View.GONE);
            } else {
               
                // The visible button always matches isFollowing, so only the action that makes
                // sense can be clicked.
                if (isFollowing) {
                    btnFollow.setVisibility(View.GONE);
                    btnUnFollow.setVisibility(View.VISIBLE);
                } else {
                    btnUnFollow.setVisibility(View.GONE);
                    btnFollow.setVisibility(View.VISIBLE);
                }
            }
            
            btnFollow.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    initProgress();
                    // The response body is not inspected; any completion swaps the buttons and
                    // sets isFollowing to true.
                    SongCheckRequest.followUser(ProfileActivity.this, userId, new OnFinishListener() {
                        @Override
                        public void onFinish(String resp) {
                            stopProgress();
                            btnFollow.setVisibility(View.GONE);
                            btnUnFollow.setVisibility(View.VISIBLE);
                            isFollowing = true;
                        }
                    }).execute();
                }
            });
            
            btnUnFollow.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    initProgress();
                    // Mirror of the follow handler: any completion shows Follow again and clears
                    // isFollowing.
                    SongCheckRequest.unFollowUser(ProfileActivity.this, userId, new OnFinishListener() {
                        @Override
                        public void onFinish(String resp) {
                            stopProgress();
                            btnFollow.setVisibility(View.VISIBLE);
                            btnUnFollow.setVisibility(View.GONE);
                            isFollowing = false;
                        }
                    }).execute();
                }
            });

            imgUser = (RoundedImageView) findViewById(R.id.person_img);

            imgUser.setTag(user.getString("image"));

            imgLoader.DisplayImage(user.getString("image"), this,
                    imgUser, USER_IMAGE_SIZE);
            txtUserName = (TextView) findViewById(R.id.person_username);
            txtUserName.setText(user.getString("username"));
            txtRecent = (TextView) findViewById(R.id.person_number_recent);
            // Appending "" turns the count into a String, so setText takes it as text and not as a
            // resource id.
            txtRecent.setText(user.getInt("tracks_count") + "");
            txtLoves = (TextView) findViewById(R.id.person_number_loves);
            txtLoves.setText(user.getInt("loves_count") + "");
            txtLikes = (TextView) findViewById(R.id.person_number_likes);
            txtLikes.setText(user.getInt("likes_count") + "");
            txtFollowing = (TextView) findViewById(R.id.person_number_following);
            txtFollowing.setText(user.getInt("friends_count") + "");
            txtFollowers = (TextView) findViewById(R.id.person_number_followers);
            txtFollowers.setText(user.getInt("followers_count") + "");
            
            String bio = user.getString("bio");
            // The bio row is shown only for a non-empty bio; otherwise it keeps its layout
            // visibility.
            if (!bio.equals("")) {
                layoutBio = (ViewGroup) findViewById(R.id.person_layout_bio);
                layoutBio.setVisibility(View.VISIBLE);
                txtBio = (TextView) findViewById(R.id.person_txt_bio);
                txtBio.setText(bio);
            }
            this.txtFullName = (TextView) findViewById(R.id.person_fullname);
            txtFullName.setText(user.getString("fullname"));

            // Final so the click handlers below can capture it; for username "dj" the titles
            // become "dj's recent posts", "dj liked", "dj's followers" and "dj follows".
            final String userName = user.getString("username");
            layoutRecent = (ViewGroup) findViewById(R.id.person_layout_recent);
            layoutRecent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent recent = new Intent(ProfileActivity.this, UserFeedActivity.class);
                    String title = userName + "'s recent posts";
                    recent.putExtra("feed_title", title);
                    recent.putExtra("user_id", userId);
                    // The screen opens inside the parent activity's child stack instead of with
                    // startActivity.
                    getParentActivity().startChildActivity("", recent);
                }
            });
            layoutFav = (ViewGroup) findViewById(R.id.person_layout_favorites);
            layoutFav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent recent = new Intent(ProfileActivity.this, FavoriteTabsActivity.class);
                    String title = userName + " liked";
                    recent.putExtra("feed_title", title);
                    recent.putExtra("user_id", userId);
                    getParentActivity().startChildActivity("", recent);
                }
            });
            layoutFollowers = (ViewGroup) findViewById(R.id.person_layout_followers);
            layoutFollowers.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent recent = new Intent(ProfileActivity.this, FollowsActivity.class);
                    String title = userName + "'s followers";
                    recent.putExtra("feed_title", title);
                    recent.putExtra("user_id", userId);
                    getParentActivity().startChildActivity("", recent);
                }
            });
            layoutFollowing = (ViewGroup) findViewById(R.id.person_layout_following);
            layoutFollowing.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent recent = new Intent(ProfileActivity.this, FollowingActivity.class);
                    String title = userName + " follows";
                    recent.putExtra("feed_title", title);
                    recent.putExtra("user_id", userId);
                    getParentActivity().startChildActivity("", recent);
                }
            });
            layoutPopular = (ViewGroup) findViewById(R.id.person_layout_popular);
            layoutPopular.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other rows, Popular receives only the user id and no feed title.
                    Intent popular = new Intent(ProfileActivity.this, PopularActivity.class);
                    popular.putExtra("user_id", userId);
                    getParentActivity().startChildActivity("", popular);
                }
            });
            txtUrl = (TextView) findViewById(R.id.person_txt_url);
            layoutUrl = (ViewGroup) findViewById(R.id.person_layout_url);
            final String url = user.getString("url");
            // An empty URL keeps the row at its layout visibility with no click handler.
            if (!url.equals("")) {
                txtUrl.setText(url);
                layoutUrl.setVisibility(View.VISIBLE);
                layoutUrl.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
    	                    Intent i = new Intent();
    	                    i.setAction(Intent.ACTION_VIEW);
    	                    i.setData(Uri.parse("http://" + url));
	                        startActivity(i);
                    }
                });
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { 
        // The menu is rebuilt on every opening, so it reflects the current myProfile and
        // isFollowing instead of the state when it first opened.
        menu.clear();
        menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(
                R.drawable.options_settings);
        if (myProfile) {
            menu.add(0, MENU_LOGOUT, 0, "Logout").setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            // Only Follow is offered; there is no Unfollow item, so once following, the menu has
            // no follow entry at all.
            if (!isFollowing) {
                menu.add(0, MENU_FOLLOW, 0, "Follow").setIcon(
                        R.drawable.options_follow);
            }
        }
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        // Returning true lets the menu show; its items come only from onPrepareOptionsMenu.
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int sel = item.getItemId();
        if (sel == MENU_SETTINGS) {
            Intent i = new Intent(this, MoreSettingsActivity.class);
            getParentActivity().startChildActivity("", i);
        } else if (sel == MENU_LOGOUT) {
            Intent i = new Intent(this, SettingsActivity.class);
            // Logout opens the same kind of child screen as settings, told apart only by this
            // action string.
            i.setAction("ACTION_LOGOUT");
            getParentActivity().startChildActivity("", i);
        } else if (sel == MENU_FOLLOW) {
            SongCheckRequest.followUser(this, userId, new OnFinishListener() {
                @Override
                public void onFinish(String resp) {
                    stopProgress();
                    // The buttons are looked up again here instead of relying on the fields set in
                    // updateUI.
                    btnFollow = (Button) findViewById(R.id.person_btn_follow);
                    btnUnFollow = (Button) findViewById(R.id.person_btn_unfollow);
                    btnFollow.setVisibility(View.GONE);
                    btnUnFollow.setVisibility(View.VISIBLE);
                    isFollowing = true;
                }
            }).execute();
        }
        return true;
    }
    

	/**
	 * Child-screen results are not used by this screen.
	 */
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
}
