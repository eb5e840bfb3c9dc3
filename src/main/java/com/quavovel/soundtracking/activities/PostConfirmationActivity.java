/*
 * Shows a confirmation screen for a post the user just made, built from the post, song, place and
 * optional nudge user passed as intent extras. onCreate reads the extras, initUI binds the view
 * fields, and updateUI fills in text and starts network requests; updateUI and every request
 * callback use those view fields, so initUI must run first. Each request's OnFinishListener fills
 * its own row: fans of the song, other tracks from the same venue or region, and the artist's
 * Twitter handle. The post is shared to the enabled services only on first creation. The Done menu
 * action sets a result, returns to the tabs activity and finishes.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.dialogs.InstagramShareDialog;
import com.quavovel.soundtracking.fragments.MapViewFeedFragment;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STRequest.OnFinishListener;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Place;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PostConfirmationActivity is for providing information related to the post that the user just added.
 */
public class PostConfirmationActivity extends STPlayerActivity {

    public static final String TAG = "PostConfirmationActivity";

    /**
     * Result code handed to setResult when the user taps Done in bye().
     */
    public static final int RES_SWEET = 1;

    private ViewGroup post_bubble;

    /**
     * Filled from intent extras in onCreate; updateUI reads mSong's fields without a null check,
     * so the song extra must be present.
     */
    private Post mPost;
    private Song mSong;
    private Place mPlace;
    /**
     * User a nudge refers to, either someone whose request was answered or someone a post was
     * dedicated to; when null, the nudge block stays hidden and the profile links do nothing.
     */
    private User mNudgeUser;

    private ViewGroup layout_nudge;
    private ViewGroup ll_alsoTracked;
    private ViewGroup ll_twitterBlock;
    private ViewGroup rowAlsoTrackedBy;
    private ViewGroup rowOtherPostsFromLocation;
    private ViewGroup rowAlsoTrackedFrom;
    
    private ImageView imgMainSmall;
    private ImageView imgMain;
    private ImageView imgHeart;
    private ImageView imgNudgeUser;
    
    private STTextView txtNudgeTitle;
    private STTextView txtAlsoTrackedBy;
    private STTextView txtOtherPostsFromLocation;
    private STTextView txtArtistSmall;
    private STTextView txtArtistLarge;
    private STTextView txtTrackTitle;
    private STTextView txtLocation;
    private STTextView txtFans;
    private STTextView txtNumListens;
    private STTextView txtPostConfirmationHeader;
    private STTextView txtNudgeText;
    
    private Button btnFollowTwitter;

    private ImageLoader mImageLoader;

    static final int IMAGE_NOT_FOUND = R.drawable.clear;

	/**
	 * Both set only by equalizeHeightOfPostPhoto, and read inside its pre-draw listener.
	 */
	private ViewGroup image_fl;

	private ViewGroup root_rl;

	/**
	 * Application object whose UPDATE_FEEDS and UPDATE_PROFILE flags are raised after a successful
	 * share.
	 */
	private STApplication appClass;

	/**
	 * Shared by the nudge avatar and, for a dedication, the nudge text; it opens the nudge user's
	 * profile fragment by id and ignores taps when there is no nudge user.
	 */
	private OnClickListener profileClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mNudgeUser != null) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", mNudgeUser.id);
				startFragment(ProfileFragment.class, bundle);
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_confirmation);

        // Song and place are read only when the post extra exists, so without it all three stay
        // null.
        if(getIntent().hasExtra("com.quavovel.soundtracking.models.POST")) {
            mPost = (Post)getIntent().getParcelableExtra("com.quavovel.soundtracking.models.POST");
            mSong = (Song)getIntent().getParcelableExtra("com.quavovel.soundtracking.models.SONG");
            mPlace = (Place)getIntent().getParcelableExtra("com.quavovel.soundtracking.models.PLACE");
        }
        if(getIntent().hasExtra("com.quavovel.soundtracking.nudge_USER")){
        	mNudgeUser = (User)getIntent().getParcelableExtra("com.quavovel.soundtracking.nudge_USER");
        }

        appClass = (STApplication)this.getApplication();
        mImageLoader = ImageLoader.getInstance();
        
        // clear the last queried place
        Persist.setString(this, "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY", null);

        // Order matters: updateUI dereferences the views found by initUI, and its async callbacks
        // keep writing to them after onCreate returns.
        initUI();
        initViewUtils();
        updateUI(); 
        
        // Shared once; a screen rebuilt after turning has shared already.
        if (savedInstanceState == null) {
            postToThirdPartyApps();
        }
        
        Instrumentation.fireSimple("user hit post confirmation screen");
    }

    /**
     * Shares the new post to each service the user has enabled sharing for.
     */
    private void postToThirdPartyApps() {
        // Without a post nothing is shared, since every share request needs mPost.id.
        if(mPost != null) {
            // One listener is reused for the Facebook, Twitter and Foursquare shares; a null
            // response, a null body or a body containing "error" is treated as failure, and any
            // success marks the feeds and profile for reload.
            STRequest.OnFinishListener ofl = new STRequest.OnFinishListener() {
                @Override
                public void onFinish(STResponse resp) {
                    if(resp != null && resp.body != null &&
                    		resp.body != "NET_ERR" && !resp.body.contains("error")) {
		                //update profile and feed
		                appClass.UPDATE_FEEDS = true;
		                appClass.UPDATE_PROFILE = true;
		            }
                }
            };

            // Each service is gated by its own persisted preference, so any mix of them may fire,
            // each as a separate request.
            if (Persist.getBoolean(this, "FBShare")) {
            	STRequest.sharePost(this, mPost.id, "facebook", UserSingleton.getFbPageId(this), true, ofl).execute();
            }
            if (Persist.getBoolean(this, "TWShare")) {
            	STRequest.sharePost(this, mPost.id, "twitter", null, true, ofl).execute();
            }
            // Foursquare also needs a place that is a venue, so region posts are never shared
            // there.
            if (Persist.getBoolean(this, "4SqShare") && mPlace != null && mPlace.is_venue) {
            	STRequest.sharePost(this, mPost.id, "foursquare", null, true, ofl).execute();
            }
            if (Persist.getBoolean(this, "instagramShare")) {
            	// This request passes no listener, so an Instagram share never raises the reload
            	// flags; the dialog then needs mSong and mPost.image_urls to be non-null.
            	STRequest.sharePost(this, mPost.id, "instagram", null, "", null, true, null).execute();
            	InstagramShareDialog isd = new InstagramShareDialog(mSong.name, mSong.artist_display_name, mPost.image_urls.large);
            	isd.show(getSupportFragmentManager(), InstagramShareDialog.class.getCanonicalName());
            }
        }
    }

    /**
     * Only looks up views and stores them in fields; no data is shown yet.
     */
    public void initUI() {
        post_bubble = (ViewGroup)findViewById(R.id.post_bubble);

        txtArtistLarge = (STTextView) findViewById(R.id.tv_artistName_bold);
        txtArtistSmall = (STTextView) findViewById(R.id.tvArtistName);
        txtTrackTitle = (STTextView) findViewById(R.id.tvTrackTitle);
        txtLocation = (STTextView) findViewById(R.id.tvLocationName);
        txtPostConfirmationHeader = (STTextView) findViewById(R.id.txt_post_confirmation_header);
        txtNudgeTitle = (STTextView) findViewById(R.id.txt_nudge_title);
        txtNudgeText = (STTextView) findViewById(R.id.txt_nudge_text);

        imgMainSmall = (ImageView) findViewById(R.id.some_image);
        imgNudgeUser = (ImageView) findViewById(R.id.img_nudge_user);

        txtNumListens = (STTextView) findViewById(R.id.feed_views);
        txtFans = (STTextView) findViewById(R.id.feed_fans);

        imgMain = (ImageView) findViewById(R.id.preview_image);

        imgHeart = (ImageView) findViewById(R.id.feed_img_heart);

        ll_alsoTracked = (ViewGroup) findViewById(R.id.linearLayout9);
        layout_nudge = (ViewGroup) findViewById(R.id.layout_nudge);
        ll_twitterBlock = (ViewGroup) findViewById(R.id.llIsOnTwitter);
        btnFollowTwitter = (Button) findViewById(R.id.follow_twitterer);

        txtAlsoTrackedBy = (STTextView) findViewById(R.id.tvAlsoTrackedBy);
        rowAlsoTrackedBy = (ViewGroup) findViewById(R.id.rlstuff);
        rowAlsoTrackedFrom = (ViewGroup) findViewById(R.id.rlstuff2);
        txtOtherPostsFromLocation = (STTextView) findViewById(R.id.tvAlsoTrackedFrom);
        rowOtherPostsFromLocation = (ViewGroup) findViewById(R.id.linearLayout91);

    }

    /**
     * Set up the UI with information from the post
     */
    public void updateUI() {
        // hack to equalize photo height on the 7" kindle
        if ("Kindle Fire".equals(Build.MODEL)) {
        	// On that one device model the photo frame is made square just before drawing; see
        	// equalizeHeightOfPostPhoto.
        	equalizeHeightOfPostPhoto();
    	}
        
        // Tapping the post bubble opens the full post fragment by the post id.
        post_bubble.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("com.quavovel.soundtracking.POST_ID", mPost.id);
                startFragment(PostFragment.class, bundle);
			}
		});
        
        // The nudge block needs a nudge action extra and a nudge user; if both action extras are
        // set, the request branch wins because it is checked first.
        if ((getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST") || getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) && mNudgeUser != null) {

            if (getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST")) {
                txtPostConfirmationHeader.setText(getString(R.string.great_response));
                // The format string takes the nudge user's username.
                txtNudgeTitle.setText(String.format(getString(R.string.you_answered_user_request), mNudgeUser.username));
                txtNudgeText.setText(getString(R.string.what_are_you_listening_to_lately));
                txtNudgeText.setTypeface(null, Typeface.ITALIC);
            }

            else if (getIntent().hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) {
                txtPostConfirmationHeader.setText(getString(R.string.you_dedicated_a_post));
                txtNudgeTitle.setText(getString(R.string.dedicated_to));
                // For a dedication the username itself is shown in bold and links to the profile,
                // like the avatar.
                txtNudgeText.setText(mNudgeUser.username);
                txtNudgeText.setTypeface(null, Typeface.BOLD);
                txtNudgeText.setOnClickListener(profileClickListener);
            }

            layout_nudge.setVisibility(View.VISIBLE);
            // The avatar is drawn through the OnLoadCircleImage callback.
            mImageLoader.displayImage(mNudgeUser.profile_image_urls.small, imgNudgeUser, new OnLoadCircleImage());
            imgNudgeUser.setOnClickListener(profileClickListener);
        }

        txtTrackTitle.setText(mSong.name);
        txtArtistSmall.setText(mSong.artist_display_name);
        txtArtistLarge.setText(mSong.artist_display_name);

        // We have no listeners or fans in the case where they just posted the song
        txtNumListens.setVisibility(View.GONE);
        txtFans.setVisibility(View.GONE);
        imgHeart.setVisibility(View.GONE);

        // Location stays empty unless the post has a place
        txtLocation.setText("");

        if (mPlace != null) {
            String s = String.format(getString(R.string.from_location), mPlace.name);
            txtLocation.setText(s);
            
            // pid ends up as the id the map fragment opens when the location text is tapped.
            String pid = mPlace.id;
            
            if (mPlace.is_venue) {
            	String trackId = mPlace.id;
                // The place id's first character is dropped for the venue feed request, and the
                // map gets "f" plus the rest. For example, place id "f42" requests venue "42" and
                // opens place "f42". An empty id would throw here.
                String truncatedTrackId = trackId.substring(1, trackId.length());
                pid = "f" + truncatedTrackId;
                getVenueFeed(truncatedTrackId);
            } else {
            	// A region id also loses its first character for the region feed request, but pid
            	// keeps the full id, so the map opens the place id as received.
            	String truncatedPlaceId = pid.substring(1, pid.length());
                getRegionFeed(truncatedPlaceId);
            }

            // Copied into a final local so the click listener below can capture it.
            final String frag_place_id = pid;

            txtLocation.setOnClickListener(new OnClickListener(){
            	public void onClick(View v) {
            		Bundle bundle = new Bundle();
            		bundle.putString("place_id", frag_place_id);
                    Instrumentation.fireSimple("user clicked region or venue from post");
                    startFragment(MapViewFeedFragment.class, bundle);
    			}
            });
        } else {
            // With no place, the other-posts row is hidden and no location feed is requested.
            rowOtherPostsFromLocation.setVisibility(View.GONE);
        }

        // Fans are requested one page at a time, ten users per page, first page only.
        final int page = 1, limit = 10;

        // check if the artist is on twitter
        final OnFinishListener checkArtistOnTwitterListener = new OnFinishListener(){
        	public void onFinish(STResponse resp){
        		// A null response leaves the block in its laid-out state.
        		if(resp != null) {
        			try {
        				JSONObject jo = new JSONObject(resp.body);
            		    if (jo.has("artist")) {
                			final String twitterName = jo.getJSONObject("artist").getString("twitter_screen_name");
                
                			ll_twitterBlock.setVisibility(View.VISIBLE);
                
                			Logger.d(TAG, "Setting twitter artist name to "+ twitterName);
                        	btnFollowTwitter.setText("@" + twitterName);
                        	btnFollowTwitter.setOnClickListener(new View.OnClickListener() {
                        		public void onClick(View v) {
                        			// The app URI is tried first; startActivity throws when no
                        			// activity handles it, and the catch opens the web profile
                        			// instead.
                        			try {
                        				// Open the profile in the twitter app
                        				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("twitter://user?screen_name="+twitterName)));
                        			} catch (Exception e) {
                        				// Twitter app not found, so go to mobile site
                        				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/#!/"+ twitterName)));
            			            }    		
                        		}
                        	});
                		}
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
        		}
        	}
        };

        STRequest.isArtistOnTwitter(this, mSong.id, checkArtistOnTwitterListener).execute();

        // Fans of the song; the callback stops the progress indicator and sets the album art
        // before looking at the response, so both happen even when the request fails.
        STRequest.songFans(this, mSong.id, limit, page, true, new OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                stopProgress();
                imgMain.setScaleType(ScaleType.CENTER_CROP);
                
                if (mSong.album_art_urls!= null) {
                    mImageLoader.displayImage(mSong.album_art_urls.large, imgMain);
                }
                // With no response, the small post image and the fans row are left untouched.
                if (resp == null) {
                    return;
                }
                try {
                    JSONObject postResp = new JSONObject(resp.body);

                    // load in what we already have
                    mImageLoader.displayImage(mPost.image_urls.small, imgMainSmall);
                    // Without a "users" key the fans row keeps its laid-out state.
                    if (postResp.has("users")) {
                    	JSONArray users = postResp.getJSONArray("users");

                        if(users != null) {
                        	// users_count is the total fan count, used for the label rather than
                        	// the number of avatars drawn.
                        	populateAlsoTrackedRow(users, postResp.getInt("users_count"));
                        
	                        // Tapping the fans row opens the full fan list for this song.
	                        rowAlsoTrackedBy.setOnClickListener(new OnClickListener() {
	
	                            @Override
	                            public void onClick(View v) {
	                                Intent i = new Intent(PostConfirmationActivity.this, AlsoTrackedActivity.class);
	                                i.putExtra("kSTSongID", mSong.id);
	                                i.putExtra("feed_title", "Fans of this song");
	                                startActivity(i);
	                            }
	                        });
                        } else {
                        	rowAlsoTrackedBy.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged; any avatars already added stay on screen.
                    Logger.v(TAG, e.getMessage(), e);
                }
            }
        }).execute();
    }
    
    /**
     * Requests the first page of the venue's feed; on success it fills the other-posts row from
     * "tracks" and makes the row open the map at "f" plus the venue id, so venue "42" opens "f42".
     * An "error" key hides the row, while a null response or unparsable body leaves it unchanged.
     */
    private void getVenueFeed(String venueId){
    	final String frag_venue_id = venueId;
    	STRequest.getVenueFeed(this, venueId, 1 ,new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
            	if(resp != null) {
	            	try {
	            		JSONObject jo = new JSONObject(resp.body);
	            		if(!jo.has("error")) {
		            		rowOtherPostsFromLocation(jo.getJSONArray("tracks"));
	
		            		final Bundle bundle = new Bundle();
		                    Intent i = new Intent();
		                    bundle.putString("place_id", "f" + frag_venue_id);
		                    Logger.d("MapViewFeedFragment", "Sending venue_id = f" + frag_venue_id);
		                    
		                    rowAlsoTrackedFrom.setOnClickListener(new OnClickListener() {
	
		                        @Override
		                        public void onClick(View v) {
		                            Instrumentation.fireSimple("user clicked region or venue from post");
		                            startFragment(MapViewFeedFragment.class, bundle);
		                        }
		                        
		                    });
	            		} else {
	            			rowOtherPostsFromLocation.setVisibility(View.GONE);
	            		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            }
    	}).execute();
    }
    
    /**
     * Same flow as getVenueFeed for a region, except the map id is prefixed with "g": region "7"
     * opens place "g7".
     */
    private void getRegionFeed(String regionId){
    	final String frag_region_id = regionId;
    	STRequest.getRegionFeed(this, regionId, 1, new STRequest.OnFinishListener() {
            @Override
                public void onFinish(STResponse resp) {
            	if(resp != null) {
	            	try {
	            		JSONObject jo = new JSONObject(resp.body);
	            		if(!jo.has("error")) {
		            		rowOtherPostsFromLocation(jo.getJSONArray("tracks"));
		            		
		            		final Bundle bundle = new Bundle();
		                    Intent i = new Intent();
		                    bundle.putString("place_id", "g" + frag_region_id);
		                    Logger.d("MapViewFeedFragment", "Sending regionId = g" + frag_region_id);
		                    
		                    rowAlsoTrackedFrom.setOnClickListener(new OnClickListener() {
	
		                        @Override
		                        public void onClick(View v) {
		                            Instrumentation.fireSimple("user clicked region or venue from post");
		                            startFragment(MapViewFeedFragment.class, bundle);
		                        }
		                    });
	            		} else {
	            			rowOtherPostsFromLocation.setVisibility(View.GONE);
	            		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            }
    	}).execute();
    }

    /**
     * Draws one round avatar per fan that fits across the screen and sets the count label; an
     * empty list hides the row, as does a list whose only entry is the poster.
     */
    private void populateAlsoTrackedRow(JSONArray ja, int num_results) {
        if (ja.length() == 0) {
            rowAlsoTrackedBy.setVisibility(View.GONE);
            ll_alsoTracked.setVisibility(View.GONE);
        } else {
            if (ja.length() == 1) {
                // if the only other person who posted it is you, hide the row
                String ar_user_id, my_user_id;
				// If the single entry has no id, the exception is swallowed and the row is drawn
				// as usual.
				try {
					ar_user_id = ja.getJSONObject(0).getString("id");
					my_user_id = mPost.user_id;
	                Logger.d(TAG, "Ar id = " + ar_user_id);
	                Logger.d(TAG, "My id = " + my_user_id);
	
	                if (ar_user_id.equals(my_user_id)) {
	                    rowAlsoTrackedBy.setVisibility(View.GONE);
	                    ll_alsoTracked.setVisibility(View.GONE);
	                    return;
	                }
				} catch (JSONException e) {}
            }

            LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout2);
            Resources r = getResources();

            // Dimensions come back as floats and are cut to whole pixels.
            int imageWidth = (int) r.getDimension(R.dimen.also_posted_avatar_size);
            int sideMargin = (int) r.getDimension(R.dimen.base_margin);

            // Slots that fit after one avatar's width, e.g. a width of 720 with a 96 avatar and 24
            // margin gives 624 / 120 = 5.2, so five avatars.
            int max_viewable = Math.round((Constants.DEVICE_WIDTH - imageWidth)
                    / (imageWidth + sideMargin));
            Logger.d(TAG, "We can fit " + max_viewable
                    + " images in the user row");

            // TODO Maybe we should store this on the Post model so we don't have to check for poster on this screen again
            String poster_user_id = mPost.user_id;

            // The poster is skipped without using a slot: max_viewable grows so one more index is
            // scanned, and num_results drops so the label leaves the poster out. With five slots
            // and the poster at index 2, indexes 0 to 5 are read and five avatars are drawn.
            for (int i = 0; i < ja.length() && i < max_viewable; i++) {
                Logger.d(TAG, "inside also_tracked for loop with i = " + i
                        + " and ja.length = " + ja.length());
                
				try {
					String artist_id = ja.getJSONObject(i).getString("id");
					if (poster_user_id.equals(artist_id)) {
					    // skip the poster and leave room for one more
					    max_viewable++;
					    num_results--;
					    continue;
					}
					Logger.d(TAG, "i = "+i);
	                // The view is added before the URL is read, so an entry without
	                // profile_image_urls leaves a blank view in the row.
	                ImageView rv = new ImageView(this);
	                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
	                lp.setMargins(0, 0, sideMargin , 0);
	                rv.setLayoutParams(lp);
	                ll.addView(rv);
	                String imageURL = ja.getJSONObject(i).getJSONObject("profile_image_urls")
	                        .getString("small");
	
	                mImageLoader.displayImage(imageURL, rv, new OnLoadCircleImage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            // The singular label is used when the container holds exactly one view; otherwise the
            // format string gets num_results.
            if (ll.getChildCount() == 1) {
                txtAlsoTrackedBy.setText(getString(R.string.fan_of_song));
            } else {
                txtAlsoTrackedBy.setText(String.format(getString(R.string.many_fans_of_song),
                        num_results));
            }
            rowAlsoTrackedBy.invalidate();
        }
    }

    /**
     * Fills the other-posts row with a thumbnail per track that fits; one track or none hides the
     * row instead.
     */
    private void rowOtherPostsFromLocation(JSONArray ja) {

        if (ja.length() <= 1) {
            rowOtherPostsFromLocation.setVisibility(View.GONE);
        } else {


            // mPlace is non-null here because only the feed requests started for a place call this
            // method.
            txtOtherPostsFromLocation.setText(String.format(getString(R.string.from_location),
                    mPlace.name));

            LinearLayout ll = (LinearLayout) findViewById(R.id.also_posted_from_ll);

            Resources r = getResources();
            int imageWidth = (int) r.getDimension(R.dimen.also_posted_track_thumb_size);
            int sideMargin = (int) r.getDimension(R.dimen.base_margin);

            // Unlike the fans row, the margin is left out of the divisor, so margins can push the
            // last thumbnails past the screen edge.
            int max_viewable = Math.round((Constants.DEVICE_WIDTH - imageWidth)
                    / imageWidth);
            Logger.d(TAG, "We can fit " + max_viewable
                    + " images in the places row");

            for (int i = 0; i < ja.length() && i < max_viewable; i++) {
                ImageView rv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                lp.setMargins(0, 0, sideMargin , 0);
                rv.setLayoutParams(lp);
                ll.addView(rv);
                
                try {
					// A track without an image URL leaves its blank view in the row, since the
					// exception is swallowed after the view was added.
					String imageURL = ja.getJSONObject(i).getJSONObject("track").getString("image_small");
					mImageLoader.displayImage(imageURL, rv);
				} catch (JSONException e) {}
                
            }
            rowOtherPostsFromLocation.invalidate();
        }

    }

    /**
     * Makes the image frame as tall as it is wide once layout has run, using a one-time pre-draw
     * listener on the root layout.
     */
    private void equalizeHeightOfPostPhoto() {
    	root_rl = (RelativeLayout) findViewById(R.id.root_rl);
        image_fl = (FrameLayout) findViewById(R.id.image_fl);
    	ViewTreeObserver vto = root_rl.getViewTreeObserver();
        if (vto != null) {
        	vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // New LinearLayout params replace the old ones, keeping the width and setting
                    // the height to the measured width.
                    image_fl.setLayoutParams(new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, image_fl.getWidth()));
                    Logger.d(TAG, "Set trackImage to: " + image_fl.getWidth() + ", " + image_fl.getHeight());
                    // The listener removes itself and returns false, cancelling this draw so the
                    // next pass uses the new height.
                    root_rl.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                } 
            });
        }
    }

    /**
     * Sets the result, brings the tabs activity to the front with CLEAR_TOP and NEW_TASK so
     * activities above it are cleared, and finishes this screen.
     */
    private void bye() {
        Instrumentation.fireCustom("user submitted a post");
        setResult(RES_SWEET);

        Intent parentActivityIntent = new Intent(this, TabsActivity.class);
        parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(parentActivityIntent);

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from piling up if the menu is rebuilt.
        menu.clear();

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.post_done_menu_action_bar, menu);

        // The first item in the menu resource has a Button as its action view; that button is the
        // Done control.
        final MenuItem done = (MenuItem)menu.getItem(0);
        final Button doneButton = (Button)done.getActionView();

        done.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Both the item and its button are disabled before bye(), so a second tap cannot
            	// run it again.
            	done.setEnabled(false);
            	doneButton.setEnabled(false);
            	bye();
            }
        });

        // Returning true shows the menu.
        return true;
    }
}
