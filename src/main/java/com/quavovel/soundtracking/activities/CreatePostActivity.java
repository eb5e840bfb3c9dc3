/*
 * Drives the screen where a user composes a post about one song. The song comes from the launch
 * intent, from a song search or from a broadcast lookup, and the user can then attach a cropped
 * photo, a place, tagged users and a caption before the post is sent to the server. Most pickers
 * run as child activities started with one of the request codes, and onActivityResult routes each
 * result into the shared fields mSong, mPost, mPlace, mTaggedUsers and mImageSource. Photo choices
 * pass through genCropIntent and the cropper, and setImage then shows the cropper's static
 * croppedImage. Location comes from a Play Services client whose callbacks fill the UserSingleton
 * coordinates and render a static map; postTrack reads all shared fields through getPostBundle,
 * and a timer polls the players to drive the playback ring.
 */
package com.quavovel.soundtracking.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.dialogs.InstagramLoginDialog;
import com.quavovel.soundtracking.fragments.InstagramGridFragment;
import com.quavovel.soundtracking.io.MusicAPIRequest;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STRequest.OnFinishListener;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.io.VenueSearchRequest;
import com.quavovel.soundtracking.models.v1.SongGN;
import com.quavovel.soundtracking.models.v1.SongST;
import com.quavovel.soundtracking.models.v1.SongSTList;
import com.quavovel.soundtracking.models.v2.NewPostUrl;
import com.quavovel.soundtracking.models.v2.Place;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.Song.SongState;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.ui.ProgressCircle;
import com.quavovel.soundtracking.ui.STAutoCompleteTextView;
import com.quavovel.soundtracking.ui.STMediaButton;
import com.quavovel.soundtracking.ui.popupmenu.PopupMenu;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;
import com.quavovel.soundtracking.util.cropper.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play Services connection callbacks so getLocation can pass this activity as both
 * listeners. onConnected and onConnectionFailed then decide whether a place is derived from the
 * device position.
 */
public class CreatePostActivity extends STPlayerActivity implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    public static final String TAG = "CreatePostActivity";

    // REQUEST CODES
    public static final int REQ_PHOTO = 1;
    /**
     * Request codes for startActivityForResult, compared against requestCode in onActivityResult,
     * so each value must stay distinct. The four REQ_CROP codes all end in one branch. REQ_PHOTO,
     * REQ_CHOOSE, REQ_ARTIST and REQ_INSTAGRAM each start the cropper with their own crop code.
     */
    public static final int REQ_PLACE = 2;
    public static final int REQ_SONG = 3;
    public static final int RES_SWEET = 11;
    public static final int REQ_ARTIST = 5;
    public static final int REQ_CHOOSE = 6;
    public static final int REQ_PREVIEW = 7;
    public static final int REQ_CROP_ARTIST = 8;
    public static final int REQ_CROP_PHOTO = 9;
    public static final int REQ_CROP_GALLERY = 10;
    public static final int REQ_TAG = 12;
    public static final int REQ_INSTAGRAM = 13;
    public static final int REQ_CROP_INSTAGRAM = 14;

    /**
     * Edge length in pixels sent to the cropper as both outputX and outputY, so every attached
     * photo is requested as a 640 by 640 square.
     */
    public static final int CROP_SIZE = 640;
    /**
     * Intent actions checked in handleIntents. The first two start a server lookup of the
     * broadcast artist and track. The third expects the matching song to be attached already as a
     * parcelable extra.
     */
    public static final String ACTION_FINDSONG = "ACTION_FINDSONG";
    public static final String ACTION_FINDSONG_GRACE = "ACTION_FINDSONG_GRACE";
    public static final String ACTION_FOUNDSONG_FROM_OUR_DB_VIA_GRACE = "ACTION_FOUNDSONG_FROM_OUR_DB_VIA_GRACE";

    /**
     * Period of the playback timer. Every 100 ms the timer thread posts Timer_Tick to the UI
     * thread, giving about ten ring updates per second.
     */
    private static final int PLAYBACK_UPDATE_TIME_MS = 100;

    private STApplication app;

    /**
     * Copy of the launch intent's action, taken in onCreate before handleIntents reads it;
     * handleIntents later reassigns it from the same intent.
     */
    private String iAction;

    private LocationClient mLocationClient;
    private ArrayList<User> mTaggedUsers;
    /**
     * Current place for the post. Null means no location, and getPostBundle then sends no lat, lng
     * or place fields. It is set by the place picker or the neighborhood lookup and cleared by
     * removeLocation.
     */
    private Place mPlace;
    /**
     * Post model that holds the caption. It is created whenever a song is first assigned, and
     * postTrack writes the description into it before getPostBundle reads it.
     */
    private Post mPost;
    /**
     * Song being posted. Its song_state also serves as the playback state machine for the media
     * button listeners.
     */
    private Song mSong;

    /**
     * User this post answers or is dedicated to. It is set only from the nudge extra and is also
     * pre-tagged, and getPostBundle sends its id as dedicated_user_id.
     */
    private User mNudgeUser;

    private ImageLoader mImageLoader;

    private Bundle songMatch;

    // BUTTONS FOR SHARING
    private ImageButton btnFb;
    private ImageButton btn4sq;
    private ImageButton btnTw;
    private ImageButton btnInstagram;
    private STMediaButton btnMedia;
    private ImageButton btnTag;
    private ImageView btnPhoto;
    private ViewGroup layoutPhoto;
    private ViewGroup layoutMap;
    private ViewGroup layoutTrackRow;
    private ViewGroup layoutContent;

    // IMAGES
    private ImageView imgArtist;
    private ImageView imgProfile;
    private ImageView imgMap;
    private ImageView imgMapIcon;
    private ImageView imgPhotoGradient;

    // TEXT
    private TextView txtLocation;
    private STAutoCompleteTextView txtDescription;
    private TextView txtCharCount;
    private TextView txtTagCount;
    private TextView txtTrack;
    private TextView txtArtist;
    private TextView txtPhoto;
    private ImageView photoIcon;
    private ProgressBar placeProg;
    /**
     * Where the attached photo came from: no_image, camera, photo_library, artist_image_search or
     * instagram. Any value other than no_image makes getPostBundle flag the post as having an
     * image, so each cancel path resets it to no_image.
     */
    private String mImageSource = "no_image";
    /**
     * Sent as song_source. onCreate starts it at search, and handleIntents replaces it for
     * broadcast launches.
     */
    private String mBroadcastSource;

    private ProgressCircle progCirc;
    public Timer playbackProgress;
    /**
     * Timer_Tick updates the ring only while this is false. It starts true, and while it stays
     * true each tick leaves the ring at its last value.
     */
    public Boolean TIMER_PAUSED = true;
    /**
     * Counts the networks the successful post was shared to. postTrack adds one per enabled share
     * flag before it opens the confirmation screen.
     */
    public int shares = 0;

    // Output uri for the camera capture
    private Uri mCameraUri;

    private Dialog diaPhoto;

    /**
     * Shared by setRegion and setVenue for the static map request. The loader fetches the map, and
     * only this callback puts it on screen. Only completion does anything; the other three
     * callbacks are empty.
     */
    final ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View image,
                Bitmap loadedImage) {
            placeProg.setVisibility(ProgressBar.GONE);
            // The URL test limits this handling to static map requests. The map is set into
            // imgMap, and the map container's height is set to the photo button's width so the two
            // tiles match. For example, a 540 px wide button gives a 540 px tall map.
            if (imageUri.contains("maps.googleapis.com/maps/api/staticmap")) {
                mImageLoader.displayImage(imageUri, imgMap);
                ViewGroup.LayoutParams lp = layoutMap.getLayoutParams();
                lp.height = btnPhoto.getWidth();
                layoutMap.setLayoutParams(lp);
                Logger.d(TAG,
                        "Inside imageLoadingListener, setting map drawable!");
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        stopProgress();
        setContentView(R.layout.create_post);
        // initUI must run before anything else touches the view fields, because the song check
        // below hides btnMedia and updateTaggedUsers writes txtTagCount.
        initUI();
        // Keeps the keyboard closed on entry even though the caption field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                iAction = getIntent().getAction();
            }
        }

        mImageLoader = ImageLoader.getInstance();

        app = (STApplication) getApplication();

        mBroadcastSource = "search";

        // Parcel check: is this a new post or one passed over intent?
        if (getIntent().hasExtra("com.quavovel.soundtracking.models.SONG")) {
            // A NEW SONG! SO A NEW POST!
            mPost = new Post();
            // Both preview sources are checked. When there is neither an iTunes preview URL nor an
            // Rdio key, there is nothing to play and the media button is hidden. An empty string
            // counts the same as null here.
            mSong = (Song) getIntent().getParcelableExtra(
                    "com.quavovel.soundtracking.models.SONG");
            if ((mSong.itunes == null || mSong.itunes.preview_url == null
                    || mSong.itunes.preview_url.length() <= 0)
                    && (mSong.rdio == null || mSong.rdio.key == null || mSong.rdio.key
                            .length() <= 0)) {
                btnMedia.setVisibility(View.GONE);
            }

            // RESPONDING TO A PRIVATE REQUEST
            if (getIntent().hasExtra("com.quavovel.soundtracking.nudge_USER")) {
                // A nudge user becomes the only initial tag, so the tag row shows that user's
                // picture before the tagging screen is ever opened.
                mNudgeUser = (User) getIntent().getParcelableExtra(
                        "com.quavovel.soundtracking.nudge_USER");
                mTaggedUsers = new ArrayList<User>();
                mTaggedUsers.add(mNudgeUser);
                updateTaggedUsers();
            }
        }
        else { // kick back to song search
            Toast.makeText(this,
                           getString(R.string.create_post_act_search_for_song),
                           Toast.LENGTH_LONG).show();
            // Without a song, mPost stays null until REQ_SONG or a matched broadcast lookup returns one.
            Intent i = new Intent(this, SongSearchActivity.class);
            i.putExtra("com.quavovel.soundtracking.REQUEST_CODE",
                       "com.quavovel.soundtracking.actions.CHANGING_SONG");
            startActivityForResult(i, REQ_SONG);
        }

        // A post URL extra only pre-fills the caption, and it is read whether or not a song was
        // supplied.
        if (getIntent().hasExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL")) {
            NewPostUrl newPostUrl = (NewPostUrl) getIntent().getParcelableExtra(
                    "com.quavovel.soundtracking.EXTRA_NEW_POST_URL");
            txtDescription.setText(newPostUrl.description);
        }

        // The hint is formatted with the username, or with an empty string when there is none, so
        // the format never receives null.
        String username = UserSingleton.getMe().username;

        txtDescription.setHint(String.format(
                getString(R.string.post_create_hint),
                TextUtils.isEmpty(username) ? "" : username));
        // The height fix is registered after initUI because it needs layoutContent, and it takes
        // effect at the first draw.
        fixHeightOfButtons();
        initViewUtils();
        // the song arrives later from the song search when none was passed
        if (mSong != null) {
            populateSongContent();
        }

        // The timer starts at once and runs until onDestroy cancels it. Its thread only posts
        // Timer_Tick, so views are touched only on the UI thread.
        playbackProgress = new Timer();
        playbackProgress.schedule(timerTask, 0, PLAYBACK_UPDATE_TIME_MS);
        // getLocation may start an asynchronous location connection, and handleIntents may start a
        // song lookup or the cropper. Their results can arrive in any order after onCreate
        // returns.
        getLocation();
        handleIntents();
    }

    /**
     * Binds every view field from the create_post layout. All other methods assume these fields
     * are non-null, so this must run right after setContentView. The playback ring starts at 0.
     */
    public void initUI() {
        // Layouts
        layoutContent = (ViewGroup) findViewById(R.id.root_rl);
        layoutTrackRow = (ViewGroup) findViewById(R.id.layout_song);
        layoutMap = (ViewGroup) findViewById(R.id.layout_map);
        layoutPhoto = (ViewGroup) findViewById(R.id.layout_photo_overlay);

        // Primary Buttons
        btnFb = (ImageButton) findViewById(R.id.btn_preview_fb);
        btn4sq = (ImageButton) findViewById(R.id.btn_preview_4sq);
        btnTw = (ImageButton) findViewById(R.id.btn_preview_tw);
        btnInstagram = (ImageButton) findViewById(R.id.btn_preview_instagram);
        btnMedia = (STMediaButton) findViewById(R.id.btn_media);
        btnTag = (ImageButton) findViewById(R.id.btn_tag_friends);
        btnPhoto = (ImageView) findViewById(R.id.btn_photo);

        imgArtist = (ImageView) findViewById(R.id.img_artist);
        imgPhotoGradient = (ImageView) findViewById(R.id.img_photo_gradient);
        imgMap = (ImageView) findViewById(R.id.img_map);
        imgMapIcon = (ImageView) findViewById(R.id.img_map_icon);
        imgProfile = (ImageView) findViewById(R.id.img_notif_action_profile);

        txtTrack = (TextView) findViewById(R.id.txt_song_name);
        txtArtist = (TextView) findViewById(R.id.txt_artist_name);
        txtLocation = (TextView) findViewById(R.id.txt_location);
        txtDescription = (STAutoCompleteTextView) findViewById(R.id.txt_description);
        txtCharCount = (TextView) findViewById(R.id.txt_char_count);
        txtPhoto = (TextView) findViewById(R.id.txt_photo);
        txtTagCount = (TextView) findViewById(R.id.txt_friend_tag_count);
        photoIcon = (ImageView) findViewById(R.id.img_photo_icon);
        progCirc = (ProgressCircle) findViewById(R.id.playback_progress_indicator);
        progCirc.setProgress(0);
        placeProg = (ProgressBar) findViewById(R.id.pb_place);
    }

    private ViewGroup mLayoutBottom;

    /**
     * Sizes the bottom half once, on the first pre-draw, when layout sizes are known. For example,
     * a screen 1080 px wide gives a bottom area 540 px tall.
     */
    @SuppressLint("NewApi")
    private void fixHeightOfButtons() {
        // size the bottom half to half the screen width
        mLayoutBottom = (LinearLayout) findViewById(R.id.layout_bottom_half);
        // We need to get the dimensions in the preDraw. If I just do it in
        // onCreate,
        // the dimensions are all zeros.
        ViewTreeObserver vto = layoutContent.getViewTreeObserver();
        if (vto != null) {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) mLayoutBottom
                            .getLayoutParams();
                    llp.height = STUtils.getScreenSize(CreatePostActivity.this)
                            .x / 2;
                    mLayoutBottom.setLayoutParams(llp);
                    layoutContent.getViewTreeObserver()
                            .removeOnPreDrawListener(this);
                    // Removing the listener keeps it from running on every later draw. Returning
                    // false cancels the pending frame, so the next frame is drawn with the new
                    // height.
                    return false;
                }
            });
        }
    }

    /**
     * Builds one PreviewStateButton per network on each resume, so the buttons show share settings
     * changed elsewhere. Each gets its view, a network name and on and off drawables, and the
     * objects are not kept.
     */
    public void updateShareButtons() {
        new PreviewStateButton(this, "facebook", btnFb,
                R.drawable.facebook_on, R.drawable.facebook_off,
                R.drawable.facebook_off, true);
        new PreviewStateButton(this, "foursquare", btn4sq,
                R.drawable.foursquare_on, R.drawable.foursquare_off,
                R.drawable.foursquare_off, true);
        new PreviewStateButton(this, "twitter", btnTw,
                R.drawable.twitter_on, R.drawable.twitter_off,
                R.drawable.twitter_off, true);
        new PreviewStateButton(this, "instagram", btnInstagram,
                R.drawable.instagram_on, R.drawable.instagram_off,
                R.drawable.instagram_off, true);

    }

    /**
     * Shows mSong's title, artist and large album art, and makes the whole track row reopen the
     * song search. It ends by setting the media button to its idle look, since a newly chosen song
     * has not started. mSong must be non-null.
     */
    public void populateSongContent() {
        txtTrack.setText(mSong.name);

        txtArtist.setText(mSong.artist_display_name);

        // Grab Album Art
        if (mSong.album_art_urls != null) {
            mImageLoader.displayImage(mSong.album_art_urls.large, imgArtist);
        }

        layoutTrackRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSong();
            }
        });
        resetPlaybackControls();
    }

    /**
     * Reopens the song search with the last cached query. The result comes back as REQ_SONG and
     * replaces mSong and the track row.
     */
    private void switchSong() {
        Intent i = new Intent(this, SongSearchActivity.class);
        i.putExtra("com.quavovel.soundtracking.USE_LAST_CACHED_QUERY",
                   true);
        i.putExtra("com.quavovel.soundtracking.REQUEST_CODE",
                   "com.quavovel.soundtracking.actions.CHANGING_SONG");
        startActivityForResult(i, REQ_SONG);
    }

    /**
     * Only the button's look changes here; mSong.song_state keeps whatever value the song carried.
     */
    private void resetPlaybackControls() {
        btnMedia.changeState(SongState.NULL);
    }

    /**
     * Marks the music source for analytics. When the feed is not running, it starts Main, so
     * leaving this screen still has a screen to return to.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Instrumentation.MUSIC_SOURCE = "currently-playing notification";
        Logger.d(TAG, "tabS are null: " + (mApp.tabLayout == null));
        if (!STApplication.FEED_IS_RUNNING) {
            Intent restartMain = new Intent(this, Main.class);
            startActivity(restartMain);
        }
        finish();
    }

    /**
     * Dismisses the photo dialog so it does not outlive the window, and flags the profile for a
     * refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause()");
        if (diaPhoto != null)
            diaPhoto.dismiss();

        ((STApplication) getApplication()).UPDATE_PROFILE = true;
    }

    /**
     * Share buttons and view listeners are rebuilt on every resume, which picks up preference
     * changes made in other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /**
         * Update UI from preferences
         */
        updateShareButtons();
        updateUI();
        getSupportActionBar().setTitle(getString(R.string.create_a_post));
    }

    /**
     * Stops the playback timer thread and clears the cropper's static image, so the bitmap is not
     * held after this screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        playbackProgress.cancel();
        CropImage.clearAndRecycle();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting here ends any pending location updates requested in onConnected.
        if (mLocationClient != null)
            mLocationClient.disconnect();
    }

    /**
     * Runs only when the auto_location preference is on. It connects the client with this activity
     * as both callbacks and shows the spinner instead of the map icon. onConnected or
     * onConnectionFailed later replaces that state with a map or with an empty location row.
     */
    private void getLocation() {
        if (Persist.getBoolean(this, "auto_location")) {
            mLocationClient = new LocationClient(this, this, this);
            mLocationClient.connect();
            imgMapIcon.setVisibility(View.GONE);
            imgMap.setImageDrawable(null);
            placeProg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apart from the logging, this wires the caption counter, the map, tag and photo buttons, and
     * the media button. Because it runs on each resume, the listeners are attached again each
     * time.
     */
    public void updateUI() {
        if (songMatch != null) {
            Logger.d(TAG, "songMatch!=null:");
            for (String key : songMatch.keySet()) {
                Logger.d(TAG, key + ": " + songMatch.getString(key));
            }
        }
        else {
            Logger.d(TAG, "songMatch==null");
            if (!txtArtist.getText().toString().equals("")) {
                Logger.d(TAG, "txtArtist not blank:[" + txtArtist.getText()
                        + "]");
            }
            else {
                Logger.d(TAG, "txtArtist blank");
            }
        }

        txtDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows how many of 350 characters remain. For example, 12 typed
                // characters show 338, and text longer than 350 shows a negative number.
                int c = s.length();
                txtCharCount.setText(String.valueOf(350 - c));
            }
        });

        txtDescription.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocused) {
                // The hint is cleared while the caption has focus and set to search_hint when
                // focus leaves. The username hint from onCreate therefore shows only until the
                // first focus change.
                if (isFocused) {
                    txtDescription.setHint("");
                }
                else {
                    txtDescription.setHint(R.string.search_hint);
                }
            }
        });

        // Bind Map Button
        layoutMap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a place already set, a dialog offers change, which opens the place picker,
                // or remove, which calls removeLocation. Without a place, the picker opens
                // directly. Either way, the picker reuses the last place query only if one is
                // stored.
                if (mPlace != null) {

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            CreatePostActivity.this);
                    alertDialogBuilder
                            .setTitle(getString(R.string.create_post_act_change_location));

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(
                                    getString(R.string.create_post_act_remove_or_change_location))
                            .setCancelable(true)
                            .setPositiveButton(
                                    getString(R.string.create_post_act_change),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            Instrumentation
                                                    .fireSimple("user clicked add-a-place");
                                            Intent i = new Intent(
                                                    CreatePostActivity.this,
                                                    PlacesActivity.class);
                                            if (Persist
                                                    .getString(
                                                            CreatePostActivity.this,
                                                            "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY") != null) {
                                                i.putExtra(
                                                        "com.quavovel.soundtracking.USE_LAST_CACHED_QUERY",
                                                        true);
                                            }
                                            startActivityForResult(i, REQ_PLACE);
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.create_post_act_remove),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            removeLocation();
                                        }
                                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();

                }
                else {
                    Instrumentation.fireSimple("user clicked add-a-place");
                    Intent i = new Intent(CreatePostActivity.this,
                            PlacesActivity.class);
                    if (Persist.getString(CreatePostActivity.this,
                            "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY") != null) {
                        i.putExtra(
                                "com.quavovel.soundtracking.USE_LAST_CACHED_QUERY",
                                true);
                    }
                    startActivityForResult(i, REQ_PLACE);
                }
            }
        });

        // Shared by the tag button and the profile picture. The current tag list, if any, is
        // passed in so the tagging screen starts with it, and the edited list comes back as
        // REQ_TAG.
        OnClickListener tagListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CreatePostActivity.this,
                        NameTaggingActivity.class);
                if (mTaggedUsers != null) {
                    i.putParcelableArrayListExtra(
                            "com.quavovel.soundtracking.models.USERLIST",
                            mTaggedUsers);
                }
                startActivityForResult(i, REQ_TAG);
            }
        };
        btnTag.setEnabled(true);
        btnTag.setClickable(true);
        btnTag.setOnClickListener(tagListener);

        imgProfile.setOnClickListener(tagListener);

        // Bind Photo Button
        layoutPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo menu is anchored to btnTag. Each item starts one photo source, and
                // every source leads to the cropper and then to setImage.
                Instrumentation.fireSimple("user clicked the add photo button");
                PopupMenu popup_menu = new PopupMenu(CreatePostActivity.this,
                        btnTag);
                Menu menu = popup_menu.getMenu();

                MenuInflater inflater = new MenuInflater(CreatePostActivity.this);
                inflater.inflate(R.menu.menu_upload_photo, menu);
                popup_menu.setMenu(menu);
                popup_menu
                        .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_take_photo:
                                        triggerTakePhoto();
                                        break;
                                    case R.id.menu_chose_picture:
                                        triggerChosePhoto();
                                        break;
                                    case R.id.menu_chose_instagram_picture:
                                        triggerChoseInstagramPhoto();
                                        break;
                                    case R.id.menu_chose_google_picture:
                                        triggerChoseGooglePhoto();
                                        break;
                                }
                                return false;
                            }
                        });
                popup_menu.show();
            }
        });

        btnMedia.setOnClickListener(mediaControlListener);
    }

    /**
     * Returns the map area to its empty state: the spinner and text are cleared, the map image is
     * removed, the place is dropped and the add-location icon is shown. It runs on every location
     * failure, and getPostBundle then sends no location.
     */
    private void removeLocation() {
        placeProg.setVisibility(View.GONE);
        txtLocation.setText("");
        imgMap.setImageBitmap(null);
        mPlace = null;
        imgMapIcon.setVisibility(View.VISIBLE);
    }

    /**
     * When the is_monkeytalk resource reads TRUE, the camera is skipped and the cropper opens
     * directly with a fixed URI. Otherwise an empty MediaStore row is inserted and its URI becomes
     * the camera's output target, and REQ_PHOTO then crops that same URI.
     */
    private void triggerTakePhoto() {
        if (getResources().getString(R.string.is_monkeytalk)
                .equalsIgnoreCase("TRUE")) {
            mImageSource = "camera";
            Intent i = genCropIntent("camera", Uri.parse("http://null.com"));
            startActivityForResult(i, REQ_CROP_PHOTO);
        }
        else {
            Instrumentation.fireSimple("user clicked the add photo from camera button");
            Instrumentation.PHOTO_SOURCE = "camera";
            // Devices reporting the Kindle Fire model get a no-camera toast instead of the capture
            // intent.
            if (!"Kindle Fire".equals(Build.MODEL)) {
                try {
                    // External storage is tried first, and internal storage is used if that insert
                    // throws IllegalStateException. mCameraUri is kept for the crop step and for
                    // deleting the row on cancel.
                    mCameraUri = getContentResolver()
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new ContentValues());
                }
                catch (IllegalStateException e) {
                    mCameraUri = getContentResolver()
                            .insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                    new ContentValues());
                }
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
                startActivityForResult(i, REQ_PHOTO);

            }
            else {
                Toast t = Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.error_device_no_camera),
                        Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER_VERTICAL, 0, -50);

                t.show();
            }
        }
    }

    /**
     * Uses the same is_monkeytalk switch as the camera path. Otherwise the system picker lists
     * external images, and the chosen URI comes back as REQ_CHOOSE.
     */
    private void triggerChosePhoto() {
        if (getResources().getString(R.string.is_monkeytalk)
                .equalsIgnoreCase("TRUE")) {
            mImageSource = "photo_library";
            Intent i = genCropIntent("photo_library",
                    Uri.parse("http://null.com"));
            startActivityForResult(i, REQ_CROP_GALLERY);
        }
        else {
            Instrumentation.fireSimple("user clicked the add photo from gallery button");
            Instrumentation.PHOTO_SOURCE = "gallery";
            // opens gallery for user to select photos.
            Intent i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, REQ_CHOOSE);
        }
    }

    /**
     * The artist name shown in the track row is the search term. The image search is refused with
     * a toast while that row is blank, for example before any song has been chosen.
     */
    private void triggerChoseGooglePhoto() {
        if (!txtArtist.getText().toString().equals("")) {
            Instrumentation
                    .fireSimple("user clicked the add photo from artist image button");
            Instrumentation.PHOTO_SOURCE = "google image search";
            Intent i = new Intent(this, GoogleImageActivity.class);
            i.putExtra("artist_name", txtArtist.getText().toString());
            startActivityForResult(i, REQ_ARTIST);
        }
        else {
            Toast.makeText(this,
                    getString(R.string.create_post_act_must_choose_artist),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A stored, non-empty OAuth token skips the login dialog. Without one, the dialog logs in
     * first and opens the Instagram grid only on success, and a failed login only shows a toast.
     * Either way, the grid reports back as REQ_INSTAGRAM.
     */
    private void triggerChoseInstagramPhoto() {
        String instagram_token = Persist.getString(this,
                "INSTAGRAM_OAUTH_TOKEN");
        if (instagram_token == null || instagram_token.length() == 0) {
            InstagramUtils.InstagramLoginListener ill = new InstagramUtils.InstagramLoginListener() {
                @Override
                public void onInstagramLoginSuccess(String oAuthToken) {
                    Instrumentation.fireSimple("user logged into Instagram");
                    Toast.makeText(
                            CreatePostActivity.this,
                            getString(R.string.create_post_act_logged_into_instagram),
                            Toast.LENGTH_SHORT).show();
                    startFragmentForResult(InstagramGridFragment.class, null,
                            REQ_INSTAGRAM);
                }

                @Override
                public void onInstagramLoginFail() {
                    Toast.makeText(
                            CreatePostActivity.this,
                            getString(R.string.create_post_act_instagram_login_error_try_again),
                            Toast.LENGTH_SHORT).show();
                }
            };
            InstagramLoginDialog ild = new InstagramLoginDialog(this, ill);
            ild.show(getSupportFragmentManager(),
                    InstagramLoginDialog.class.getCanonicalName());
        }
        else {
            // they're already logged in, all good!
            startFragmentForResult(InstagramGridFragment.class, null,
                    REQ_INSTAGRAM);
        }
    }
    
    /**
     * Shows the need-a-song error toast, the same message postTrack shows on its own.
     */
    public void failPost() {
        Toast.makeText(this, getResources().getString(R.string.error_need_song), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles two kinds of launch. Broadcast actions carry an artist and a track: either they are
     * looked up on the server and matched by setSong, or, for the database variant, the attached
     * song is shown directly. Separately, ACTION_SEND with an image stream starts the cropper, so
     * a shared picture becomes the post photo.
     */
    private void handleIntents() {
        // check for broadcasted music

         if (getIntent() != null
                 && iAction != null
                 && (iAction.equals(ACTION_FINDSONG)
                 || iAction.equals(ACTION_FINDSONG_GRACE)
                 || iAction.equals(ACTION_FOUNDSONG_FROM_OUR_DB_VIA_GRACE))) {
            Logger.d(TAG, "ACTION_FINDSONG");
            String artist = getIntent().getStringExtra("artist_name");
            String track = getIntent().getStringExtra("track_name");

            // The source is set per action here, but the lookup branch below sets now_playing
            // again. Only the database variant keeps ixdavan.
            if (iAction.equals(ACTION_FINDSONG_GRACE)
                    || iAction.equals(ACTION_FOUNDSONG_FROM_OUR_DB_VIA_GRACE)) {
                mBroadcastSource = "ixdavan";
            }
            else if (iAction.equals(ACTION_FINDSONG)) {
                mBroadcastSource = "now_playing";
            }

            // The broadcast names are shown right away, so the row is filled while the lookup
            // runs.
            txtTrack.setText(track);
            txtArtist.setText(artist);

            MusicStatusService.onNotifReceived();

            Logger.d(TAG, "FIND: artist: " + artist);
            Logger.d(TAG, "FIND: track: " + track);
            Logger.i(TAG, "***** " + iAction + " *****");

            // Determine if we have the song in our DB
            if (!iAction.equals(ACTION_FOUNDSONG_FROM_OUR_DB_VIA_GRACE)) {
                // A modal spinner blocks the screen until the request finishes, and onFinish hides
                // it first. A null response or a NET_ERR body leaves the screen open without a
                // song.
                showModalProgress();
                mBroadcastSource = "now_playing";
                SongGN song = new SongGN();
                song.setArtist(artist);
                song.setTrack(track);
                MusicAPIRequest.getSongForArtistAndTrackAndItunesID(this,
                        song, new OnFinishListener() {
                            @Override
                            public void onFinish(STResponse resp) {
                                Logger.d(TAG, "finish");
                                hideModalProgress();
                                if (resp != null) {
                                    if (!resp.body.equals("NET_ERR")) {
                                        try {
                                            // Convert Response body to Song
                                            SongSTList songSTList = Persist
                                                    .getObjectMapper()
                                                    .readValue(resp.body,
                                                            SongSTList.class);

                                            Logger.d(TAG, "Songs size = "
                                                    + songSTList.getSongs()
                                                            .size());
                                            // Any non-empty list goes to setSong, which may still
                                            // find no entry close enough; in that case nothing
                                            // further happens and mSong stays as it was.
                                            if (songSTList.getSongs().size() > 0) {
                                                setSong(songSTList, artist,
                                                        track);
                                            }
                                            else {
                                                Toast.makeText(
                                                        CreatePostActivity.this,
                                                        getString(R.string.create_post_act_cant_find_song_try_again),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                                // An empty result closes the screen after the toast,
                                                // since there is no song to post.
                                                finish();

                                            }
                                        }
                                        // A body that does not parse (JsonParseException and
                                        // JsonMappingException are IOExceptions) ends the same way.
                                        catch (IOException e1) {
                                            e1.printStackTrace();
                                            Toast.makeText(
                                                    CreatePostActivity.this,
                                                    getString(R.string.create_post_act_cant_find_song_try_again),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            finish();
                                        }
                                    }
                                }
                            }
                        }).execute();
            }
            else {
                // The database variant skips the lookup. The song comes from the intent, setImage
                // switches the photo area to its filled state, and setMatchedSong loads the album
                // art.
                mBroadcastSource = "ixdavan";
                if (getIntent().hasExtra(
                        "com.quavovel.soundtracking.models.SONG")) {
                    mSong = (Song) getIntent().getParcelableExtra(
                            "com.quavovel.soundtracking.models.SONG");
                }

                setImage();
                setMatchedSong();

            }
        }

        // Second pass over the same intent, for content shared from other apps. ACTION_VIEW data
        // is only logged.
        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                iAction = getIntent().getAction();
                Logger.d(TAG, "iAction:" + iAction);

                // Data Integration with other Apps
                if (iAction.equals(Intent.ACTION_VIEW)) {
                    Uri data = getIntent().getData();

                    if (data != null) {
                        Logger.d(TAG, "Extracted path: " + data.toString());
                    }
                }
                else if (iAction.equals(Intent.ACTION_SEND)) {
                    // Only image MIME types are accepted. The shared stream URI goes to the
                    // cropper as a gallery photo and comes back as REQ_CROP_GALLERY.
                    if (getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
                        if (getIntent().getType().startsWith("image/")) {
                            Uri imageUri = (Uri) getIntent().getParcelableExtra(
                                    Intent.EXTRA_STREAM);
                            if (imageUri != null) {
                                Logger.d(TAG,
                                        "found image with URI: "
                                                + imageUri.toString());

                                mImageSource = "photo_library";
                                Intent i = genCropIntent("photo_library",
                                        imageUri);
                                startActivityForResult(i, REQ_CROP_GALLERY);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Single dispatcher for every child screen. Photo sources form a two-step chain: the picker
     * result starts the cropper with a REQ_CROP code, and the crop result either shows the cropped
     * image or resets the photo area. Place, song and tag results are written straight into
     * mPlace, mSong and mTaggedUsers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult: req " + requestCode + ", res: "
                + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        /*
         * when take photo is called
         */
        if (requestCode == REQ_PHOTO) {
            Logger.d(TAG, "REQ_PHOTO");
            if (diaPhoto != null)
                diaPhoto.dismiss();

            // On success, the photo is already stored at mCameraUri, so that URI is what the
            // cropper edits.
            if (resultCode == Activity.RESULT_OK) {
                mImageSource = "camera";
                Intent i = genCropIntent("camera", mCameraUri);
                startActivityForResult(i, REQ_CROP_PHOTO);
            }
            else {
                // Resetting the source keeps getPostBundle from flagging an image that was never
                // taken. The empty MediaStore row made before the capture is removed.
                mImageSource = "no_image";
                if (mCameraUri != null) getContentResolver().delete(mCameraUri, null, null);
            }
        }

        /*
         * Results of the crop step:
         * 
         * REQ_CROP_PHOTO -> Camera Intent Crop REQ_CROP_GALLERY ->
         * Gallery Intent Crop REQ_CROP_INSTAGRAM -> Instagram Intent
         * Crop REQ_CROP_ARTIST -> Google Image Artist Search Intent
         * Crop
         */
        else if (requestCode == REQ_CROP_PHOTO
                || requestCode == REQ_CROP_GALLERY
                || requestCode == REQ_CROP_INSTAGRAM
                || requestCode == REQ_CROP_ARTIST) {
            // All crop results share one outcome. setImage reads the cropper's static
            // croppedImage, so nothing is taken from data.
            if (resultCode == Activity.RESULT_OK) {
                setImage();
            }
            else {
                // A cancelled crop removes the image source and clears any bitmap already shown on
                // the button.
                mImageSource = "no_image";
                btnPhoto.setImageBitmap(null);
                photoIcon.setVisibility(View.VISIBLE);
                txtPhoto.setVisibility(View.GONE);
                imgPhotoGradient.setVisibility(View.GONE);
            }
        }

        /*
         * after google active search image results
         */
        else if (requestCode == REQ_ARTIST) {

            if (diaPhoto != null)
                diaPhoto.dismiss();

            // some intent data is needed to set the ImageButton
            if (resultCode == Activity.RESULT_OK) {
                // The image search returns a string URI in image_uri, which is parsed and cropped
                // as artist_image_search. A cancel here changes nothing and leaves any earlier
                // photo in place.
                Uri uri = Uri
                        .parse(data.getStringExtra("image_uri"));
                mImageSource = "artist_image_search";
                Intent i = genCropIntent("artist_image_search", uri);
                startActivityForResult(i, REQ_CROP_ARTIST);
            }
        }

        /*
         * after instagram search results
         */
        else if (requestCode == REQ_INSTAGRAM) {

            if (diaPhoto != null)
                diaPhoto.dismiss();

            // some intent data is needed to set the ImageButton
            if (resultCode == Activity.RESULT_OK) {
                // Same shape as the artist branch, with instagram as the source and
                // REQ_CROP_INSTAGRAM as the next step.
                Uri uri = Uri
                        .parse(data.getStringExtra("image_uri"));
                mImageSource = "instagram";
                Intent i = genCropIntent("instagram", uri);
                startActivityForResult(i, REQ_CROP_INSTAGRAM);
            }
        }

        /*
         * after user gallery select results
         */
        else if (requestCode == REQ_CHOOSE) {

            // some intent data is needed to set the ImageButton
            if (resultCode == Activity.RESULT_OK) {
                if (diaPhoto != null)
                    diaPhoto.dismiss();

                // A successful pick with no data or no URI starts no crop and leaves mImageSource
                // as it was.
                if (data != null) {
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        Logger.d(TAG, "Uri: " + uri.toString());
                        mImageSource = "photo_library";
                        Intent i = genCropIntent("photo_library", uri);
                        startActivityForResult(i, REQ_CROP_GALLERY);
                    }
                }

            }
            else {
                mImageSource = "no_image";
            }
        }

        /*
         * after place selection
         */
        else if (requestCode == REQ_PLACE) {
            // The instrumentation event fires whenever data came back, before the cancel check. If
            // no PLACE extra was returned, mPlace keeps its earlier value and is drawn again by
            // the check below.
            if (data != null) {
                Instrumentation.fireSimple("user successfully added a place");
                // someone cancelled so don't bother
                if (resultCode != RESULT_CANCELED) {

                    if (data
                            .hasExtra("com.quavovel.soundtracking.actions.PLACE")) {
                        Logger.e(TAG, "Extra place: " + data.getStringExtra("com.quavovel.soundtracking.actions.PLACE"));
                        mPlace = Place.getFromJson(data
                                .getStringExtra("com.quavovel.soundtracking.actions.PLACE"));
                        
                    }
                   
                    // but this one's valid!
                    if (mPlace != null && !TextUtils.isEmpty(mPlace.name)) {
                        Logger.i(TAG,
                                "Setting new place to: "
                                        + mPlace.name);
                        imgMapIcon.setVisibility(View.GONE);
                        // The venue flag depends only on whether the IS_VENUE extra is present,
                        // not on its value. Venues get a map with a marker, and regions a plain
                        // centered map.
                        mPlace.is_venue = data
                                .hasExtra("com.quavovel.soundtracking.actions.IS_VENUE");
                        // set proper attr if venue
                        if (mPlace.is_venue) {
                            setVenue();
                        }
                        else {
                            setRegion();
                        }
                    }
                }
            }
        }

        /*
         * after song selection
         */
        else if (requestCode == REQ_SONG) {
            Logger.d(TAG, "request code was REQ_SONG");
            if (data != null) {
                Logger.d(TAG, "data was not null");
                // A song result refills the track row through populateSongContent. A result
                // carrying ACTION_CLOSE instead closes this screen.
                if (data.hasExtra("com.quavovel.soundtracking.models.SONG")) {
                    Logger.d(TAG, "had song extra");
                    mSong = (Song) data
                            .getParcelableExtra("com.quavovel.soundtracking.models.SONG");
                    // no post exists yet when the activity started without a song
                    if (mPost == null) {
                        mPost = new Post();
                    }
                    populateSongContent();
                }
                else if (data
                        .hasExtra("com.quavovel.soundtracking.ACTION_CLOSE")) {
                    finish();
                }
            }
        }

        /*
         * after user tagging
         */
        else if (requestCode == REQ_TAG) {
            // Only an OK result replaces the tag list. The new list is taken whole, so removals
            // made on the tagging screen carry over.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("com.quavovel.soundtracking.models.USERLIST")) {
                        mTaggedUsers = data
                                .getParcelableArrayListExtra("com.quavovel.soundtracking.models.USERLIST");
                        updateTaggedUsers();
                    }
                }
            }
        }

    }

    /**
     * Shows the first tagged user's picture, loaded as a circle, whenever at least one user is
     * tagged; the count label shows only for more than one. Example: three users show the first
     * picture and 3, one user shows only the picture, and an empty list hides both.
     */
    private void updateTaggedUsers() {
        if (mTaggedUsers != null && txtTagCount != null) {
            int tag_count = mTaggedUsers.size();
            if (tag_count != 0) {
                if (tag_count > 1) {
                    txtTagCount.setVisibility(View.VISIBLE);
                } else {
                    txtTagCount.setVisibility(View.GONE);
                }
                imgProfile.setVisibility(View.VISIBLE);
                mImageLoader.displayImage(mTaggedUsers.get(0).profile_image_urls.small,
                        imgProfile, new OnLoadCircleImage());
            }
            else {
                txtTagCount.setVisibility(View.GONE);
                imgProfile.setVisibility(View.GONE);
    
            }
            txtTagCount.setText(String.valueOf(mTaggedUsers.size()));
        }
    }

    /**
     * Switches the photo area to its filled state with the bitmap the cropper left in
     * CropImage.croppedImage, and shows the caption text and gradient over it. It fires the
     * photo-added event on each call.
     */
    public void setImage() {
        Instrumentation.fireCustom("user successfully added a photo");
        btnPhoto.setVisibility(View.VISIBLE);
        photoIcon.setVisibility(View.GONE);
        btnPhoto.setImageBitmap(CropImage.croppedImage);
        txtPhoto.setVisibility(View.VISIBLE);
        imgPhotoGradient.setVisibility(View.VISIBLE);
    }

    /**
     * Utility function to generate a crop intent. Call startActivityForResult
     * after this call, the result will be the cropped image.
     * 
     * @param source
     *            Options are:
     *            <ul>
     *            <li style="list-style-type:none;">camera <li
     *            style="list-style-type:none;">photo_library <li
     *            style="list-style-type:none;">artist_image_search <li
     *            style="list-style-type:none;">instagram
     *            </ul>
     * @return the intent that starts the cropper
     */
    public Intent genCropIntent(String source, Uri contentUri) {
        STUtils.clearMemory(this);
        Intent i = new Intent(this, CropImage.class);

        // for camera
        if (source.equals("camera")) {
            // Only camera crops also get EXTRA_OUTPUT, which points at the captured file.
            // contentUri must be non-null, because its string form is always sent as uri.
            i.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        }

        i.putExtra("source", source);
        i.putExtra("uri", contentUri.toString());
        // Equal outputs and a 1:1 aspect give a square result. Any source value outside the four
        // listed above gets no EXTRA_OUTPUT but is otherwise passed through unchanged.
        i.putExtra("outputX", CROP_SIZE);
        i.putExtra("outputY", CROP_SIZE);
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("scale", true);
        i.putExtra("noFaceDetection", true);
        i.putExtra("return-data", true);

        return i;
    }

    /**
     * Returns at the first entry that has both an artist and a track and matches the query: either
     * an exact case-insensitive match on both, or a bigram similarity of at least 0.65 on both.
     * Example: artist 0.9 with track 0.6 fails, because both must pass. The match is converted to
     * the v2 Song model with the shared object mapper.
     */
    private void setSong(SongSTList songSTList, String qArtist, String qTrack) {
        // Check Songsfor a match!
        for (int i = 0; i < songSTList.getSongs().size(); i++) {
            SongST songST = songSTList.getSongs().get(i);
            if (songST.hasArtistAndTrack()) {
                String artist = songST.getArtist_display_name();
                String track = songST.getName();

                double artistSimilarity = STUtils.fuzzyStringCompare(
                        STUtils.bigram(qArtist), STUtils.bigram(artist));
                double trackSimilarity = STUtils.fuzzyStringCompare(
                        STUtils.bigram(qTrack), STUtils.bigram(track));

                Logger.i(TAG, "Looking for artist: " + artist + " and track: "
                        + track + ".  Found artist: " + qArtist + " ("
                        + artistSimilarity + " confidence) and track: "
                        + qTrack + "(" + trackSimilarity + " confidence)");

                if ((qTrack.equalsIgnoreCase(track) && qArtist
                        .equalsIgnoreCase(artist))
                        || (artistSimilarity >= 0.65 && trackSimilarity >= 0.65)) {
                    mSong = Persist.getObjectMapper().convertValue(songST, Song.class);
                    // a broadcast without a song extra has no post yet
                    if (mPost == null) {
                        mPost = new Post();
                    }
                    setMatchedSong();
                    return;
                }

            }
        }
    }

    /**
     * Hides the modal spinner and loads the song's large album art into the photo button, not into
     * the artist image. The track row keeps the broadcast names set in handleIntents. mSong must
     * be non-null.
     */
    public void setMatchedSong() {
        Logger.d(TAG, "songs matched!");
        hideModalProgress();
        if (mSong.album_art_urls != null) {
            mImageLoader.displayImage(mSong.album_art_urls.large, btnPhoto);
        }
    }

    /**
     * Asks the venue service for the neighborhood at the UserSingleton coordinates, so those must
     * be set first, as onConnected does. A returned place with a name becomes mPlace and is drawn
     * as a region; anything else clears the location.
     */
    public void getNeighborhoodFromLatLon() {
        Persist.setInt(this, "LAST_LOCATION_TIME",
                (int) System.currentTimeMillis());
        VenueSearchRequest.getNeighborhood(CreatePostActivity.this,
                String.valueOf(UserSingleton.getLat()),
                String.valueOf(UserSingleton.getLon()), false, null,
                new OnFinishListener() {
                    @Override
                    public void onFinish(STResponse resp) {

                        mPlace = Place.getFromJson(resp.body);

                        if (mPlace != null
                                && !TextUtils.isEmpty(mPlace.name)) {
                            imgMapIcon.setVisibility(View.GONE);
                            setRegion();
                        }
                        else {
                            removeLocation();
                        }
                    }
                }).execute();
    }

    private void setRegion() {
        // A latitude or longitude of exactly 0 is treated as no fix, so a toast appears and the
        // location is removed. Otherwise the row reads From plus the place name, and the map is
        // centered on the device position rather than on the place.
        if ((UserSingleton.getLat() == 0 || UserSingleton.getLon() == 0)) {
            Toast.makeText(this,
                    getString(R.string.create_post_act_cant_find_location),
                    Toast.LENGTH_LONG).show();
            removeLocation();
        } else {
            placeProg.setVisibility(View.GONE);
            if (mPlace != null) {
                if (!TextUtils.isEmpty(mPlace.name)) {
                    txtLocation.setText("From " + mPlace.name);
                }
            }
    
            // Scale 2 doubles the map resolution on screens of medium density (160 dpi) or above,
            // and only lower densities keep 1. The requested size is imgMap's current pixel size,
            // taken at the moment of the call.
            int scale = 1;
            float density = this.getResources().getDisplayMetrics().densityDpi;
            Logger.i(TAG, "Display density is " + density);
            if (density >= DisplayMetrics.DENSITY_MEDIUM) {
                scale = 2;
            }
    
            // The URL is built on the EXTERNAL_API_BASE config value at zoom 14. The loaded image
            // reaches the screen only through imageLoadingListener.
            String mapURLnoKey = getC("EXTERNAL_API_BASE") + "/maps.googleapis.com/maps/api/staticmap?center="
                    + UserSingleton.getLat()
                    + ","
                    + UserSingleton.getLon()
                    + "&zoom=14&size="
                    + imgMap.getWidth()
                    + "x"
                    + imgMap.getHeight() + "&scale=" + scale + "&sensor=false";
            
            mImageLoader.loadImage(mapURLnoKey, imageLoadingListener);
        }
    }

    /**
     * Density threshold in dpi for choosing the larger marker image in setVenue; it has the same
     * value as DisplayMetrics.DENSITY_TV.
     */
    private static final int DENSITY_TV = 213;

    /**
     * Draws a venue map centered on the place's own coordinates, with index 1 read as latitude and
     * index 0 as longitude. mPlace must hold at least two coordinates.
     */
    private void setVenue() {
        placeProg.setVisibility(View.GONE);
        txtLocation.setText("@ " + mPlace.name);
        // The marker is placed 0.001 degrees south of the center. Example: a latitude of 40.0 puts
        // the marker at 39.999 while the map stays centered on 40.0.
        double latFudge = mPlace.coordinates.get(1) - .001;

        int scale = 1;
        float density = this.getResources().getDisplayMetrics().densityDpi;
        Logger.i(TAG, "Display density is " + density);
        String markerUrl = "http://www.maker.example/assets/android/marker-mdpi.png";
        // Densities of 213 dpi or more use the tvdpi marker image, and lower densities use the
        // mdpi image. Here scale stays 1 at every density.
        if (density >= DENSITY_TV) {
            markerUrl = "http://www.maker.example/assets/android/marker-tvdpi.png";
        }
        if (density >= DisplayMetrics.DENSITY_HIGH) {
            markerUrl = "http://www.maker.example/assets/android/marker-tvdpi.png";
        }
        Logger.d(TAG, "Using marker url: " + markerUrl);
        // %7C is the encoded pipe that separates the marker icon from its position in the markers
        // parameter.
        String mapURLnoKey = getC("EXTERNAL_API_BASE") + "/maps.googleapis.com/maps/api/staticmap?center="
                + String.valueOf(mPlace.coordinates.get(1))
                + ","
                + String.valueOf(mPlace.coordinates.get(0))
                + "&zoom=14&size="
                + imgMap.getWidth()
                + "x"
                + imgMap.getHeight()
                + "&scale="
                + scale
                + "&markers=icon:"
                + markerUrl
                + "%7C"
                + latFudge
                + ","
                + String.valueOf(mPlace.coordinates.get(0))
                + "&sensor=false";
        mImageLoader.loadImage(mapURLnoKey, imageLoadingListener);
    }

    /**
     * Turns all four share buttons off together.
     */
    public void disableAll() {
        btnTw.setEnabled(false);
        btnFb.setEnabled(false);
        btn4sq.setEnabled(false);
        btnInstagram.setEnabled(false);
    }

    /**
     * Turns the four share buttons back on. postTrack calls this when the response carries errors
     * or an error, and when the body cannot be parsed.
     */
    public void enableAll() {
        btnTw.setEnabled(true);
        btnFb.setEnabled(true);
        btn4sq.setEnabled(true);
        btnInstagram.setEnabled(true);
    }

    /**
     * Collects every post field as strings for STRequest.postSoundTrack; mSong and mPost must be
     * non-null. A song with an id is sent by id alone, and otherwise its name and artist are sent
     * instead.
     */
    private Bundle getPostBundle() {
        // BUILD THE BUNDLE!
        Bundle bundle = new Bundle();

        if (mSong.id != null && mSong.id.length() > 0) {
            bundle.putString("song_id", mSong.id);
        }
        else {
            bundle.putString("song_name", mSong.name);
            bundle.putString("song_artist_name", mSong.artist_display_name);
        }

        bundle.putString("image_source", mImageSource);
        bundle.putString("song_source", mBroadcastSource);
        bundle.putString("description", mPost.description);

        // Facebook needs both stored access and the FBShare preference, and a page id is added
        // when one is set. Foursquare and Twitter depend only on their own preference.
        if (Persist.hasFbAccess(this))
            if (Persist.getBoolean(this, "FBShare")) {
                bundle.putString("post_to_facebook", "true");
                if (UserSingleton.getFbPageId(this) != null) {
                    bundle.putString("facebook_page_id",
                            UserSingleton.getFbPageId(this));
                }
            }

        if (Persist.getBoolean(this, "4SqShare")) {
            bundle.putString("post_to_foursquare", "true");
        }
        if (Persist.getBoolean(this, "TWShare")) {
            bundle.putString("post_to_twitter", "true");
        }

        if (mTaggedUsers != null) {
            if (mTaggedUsers.size() > 0) {
                // Ids are joined with commas and the trailing comma is cut. Example: ids 7 and 9
                // give 7,9. The size check keeps substring from being called with lastIndexOf
                // returning -1.
                String userIds = "";
                for (User u : mTaggedUsers) {
                    userIds += u.id + ",";
                }
                userIds = userIds.substring(0, userIds.lastIndexOf(","));

                bundle.putString("tagged_user_ids", userIds);
            }
        }

        if (mPlace != null) {
            // The place's coordinates are used when present, and a place without coordinates falls
            // back to the device position in UserSingleton.
            if (mPlace.coordinates.size() > 0) {
                bundle.putString("lng", String.valueOf(mPlace.coordinates.get(0)));
                bundle.putString("lat", String.valueOf(mPlace.coordinates.get(1)));
            }
            else {
                bundle.putString("lat",
                        String.valueOf(UserSingleton.getLat()));
                bundle.putString("lng",
                        String.valueOf(UserSingleton.getLon()));
                
            }

            // Regions send their region ids, name and place id, while venues send only the
            // Foursquare venue id.
            if (mPlace.is_venue == false) {// REGION
                bundle.putString("region_ids", mPlace.region_ids);
                bundle.putString("region_name", mPlace.name);
                bundle.putString("place_id", mPlace.id);
            }
            else if (mPlace.is_venue == true) { // VENUE
                bundle.putString("foursquare_venue_id",
                        mPlace.foursquare_venue_id);
            }
        }

        // A dedication also flags the requests list for a refresh.
        if (mNudgeUser != null) {
            bundle.putString("dedicated_user_id", mNudgeUser.id);
            ((STApplication) getApplication()).UPDATE_REQUESTS = true;
        }

        if (getIntent().hasExtra(
                "com.quavovel.soundtracking.NUDGE_REQUEST_ID")) {
            bundle.putString(
                    "request_id",
                    getIntent()
                            .getStringExtra(
                                    "com.quavovel.soundtracking.NUDGE_REQUEST_ID"));
        }

        // This flag tells the server that a photo is attached, and image_source above says where
        // it came from.
        if (!mImageSource.equals("no_image")) {
            bundle.putString("com.quavovel.soundtracking.actions.IMAGE",
                    "true");
        }
        return bundle;
    }

    /**
     * Fires the nudge analytics, checks for a song, copies the caption into mPost and sends the
     * bundle. When the response holds a post, it opens the confirmation screen with the post,
     * song, place and nudge user and returns without finishing. Every other outcome finishes this
     * screen, most of them after an error toast.
     */
    public void postTrack() {
        if (getIntent()
                .hasExtra(
                        "com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST")) {
            Instrumentation.fireKeyValue(
                    "attempted to send a song in response to request",
                    "user_id", mNudgeUser.id);
        }
        else if (getIntent().hasExtra(
                "com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) {
            if (getIntent().getStringExtra(
                    "com.quavovel.soundtracking.NUDGE_REQUEST_ID") == null) {
                Instrumentation.fireSimple("attempted to dedicate a song");
            }
            else {
                Instrumentation.fireKeyValue(
                        "attempted to send a song in response to request",
                        "user_id", mNudgeUser.id);
            }
        }

        // Without a song or a track name no request is sent, and only the toast is shown.
        if(mSong == null || txtTrack.getText().length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.error_need_song), Toast.LENGTH_LONG).show();
        } else {
            // An empty caption leaves mPost.description as it was.
            if (txtDescription.getText().length() > 0) {
                mPost.description = txtDescription.getText().toString();
            }
    
            initProgress();
            // POSTS THE SONG!
            STRequest.postSoundTrack(this, getPostBundle(),
                    new OnFinishListener() {
                        @Override
                        public void onFinish(STResponse resp) {
                            try {
                                // resp.body must be JSON; a body that does not parse lands in the
                                // JSONException handler.
                                JSONObject postResp = new JSONObject(resp.body);
                                System.out.println(resp);
                                if (postResp.has("post")) {
                                    Post post = Post.getFromJson(resp.body);
        
                                    Intent i = new Intent(CreatePostActivity.this,
                                            PostConfirmationActivity.class);
                                    i.putExtra(
                                            "com.quavovel.soundtracking.models.POST",
                                            post);
                                    i.putExtra(
                                            "com.quavovel.soundtracking.models.SONG",
                                            mSong);
                                    i.putExtra(
                                            "com.quavovel.soundtracking.models.PLACE",
                                            mPlace);
                                    if (mNudgeUser != null) {
                                        i.putExtra(
                                                "com.quavovel.soundtracking.nudge_USER",
                                                mNudgeUser);
                                    }
        
                                    // shares counts the enabled networks, and Foursquare counts
                                    // only when a place is set. Example: all three flags on with
                                    // no place gives 2.
                                    if (Persist.getBoolean(CreatePostActivity.this,
                                            "FBShare")) {
                                        shares++;
                                    }
                                    if (Persist.getBoolean(CreatePostActivity.this,
                                            "TWShare")) {
                                        shares++;
                                    }
                                    if (Persist.getBoolean(CreatePostActivity.this,
                                            "4SqShare")) {
                                        if (mPlace != null) {
                                            shares++;
                                        }
        
                                    }
        
                                    if (getIntent()
                                            .hasExtra(
                                                    "com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST")) {
                                        i.putExtra(
                                                "com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST",
                                                true);
                                        // analytics
                                        Instrumentation.fireSimple("attempt to send a song in response to request succeeded");
                                    }
                                    else if (getIntent().hasExtra(
                                            "com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) {
                                        i.putExtra(
                                                "com.quavovel.soundtracking.action.NUDGE_TYPE_SEND",
                                                true);
                                        Instrumentation
                                                .fireSimple(getIntent()
                                                        .getStringExtra(
                                                                "com.quavovel.soundtracking.NUDGE_REQUEST_ID") == null ? "attempt to dedicate a song succeeded"
                                                        : "attempt to send a song in response to request succeeded");
                                    }
        
                                    stopProgress();
        
                                    // Feeds and profile are flagged stale, so other screens reload
                                    // and show the new post.
                                    app.UPDATE_FEEDS = true;
                                    app.UPDATE_PROFILE = true;
                                    startActivity(i);
                                    return;
                                }
        
                                // GUARANTEED TO BE POST FAIL
                                else if (postResp.has("errors")) {
        
                                    stopProgress();
        
                                    // HANDLE ERROR HERE PLEASE
                                    JSONArray errJA = postResp.getJSONArray("errors");
        
                                    enableAll();
        
                                    String errorString = getString(R.string.create_post_act_error);
                                    // With one error, the message follows the heading directly.
                                    // With more, a blank line follows the heading; for example,
                                    // messages A and B give the heading, a blank line, A, a blank
                                    // line, then B.
                                    if (errJA.length() > 1) {
                                        errorString = getString(R.string.create_post_act_error)
                                                + "\n\n";
                                    }
        
                                    for (int i = 0; i < errJA.length(); i++) {
                                        JSONObject errJO = errJA.getJSONObject(i);
                                        errorString += errJO.getString("message")
                                                + "\n\n";
                                    }
                                    Toast.makeText(CreatePostActivity.this, errorString, Toast.LENGTH_LONG).show();
        
                                }
                                else if (postResp.has("error")) {
                                    stopProgress();
        
                                    // HANDLE ERROR HERE PLEASE
                                    JSONObject errJO = postResp.getJSONObject("error");
                                    // The single-error form appends its description, when present,
                                    // to the apology text.
                                    String errorString = getString(R.string.create_post_act_error_apology);
                                    if (errJO.has("description")) {
                                        errorString += errJO.getString("description");
                                    }
                                    Toast.makeText(CreatePostActivity.this, errorString, Toast.LENGTH_LONG).show();
        
                                    enableAll();
                                }
                            } catch (JSONException e) {
                                Logger.d(TAG, e.getMessage(), e);
                                enableAll();
                                
                                Toast.makeText(CreatePostActivity.this, getString(R.string.create_post_act_posting_error_occured), Toast.LENGTH_SHORT).show();
                            }
        
                            // Reached on every outcome except success, which returned above. The
                            // failure analytics and finish therefore apply to errors, parse
                            // failures and responses with none of the expected keys.
                            if (getIntent()
                                    .hasExtra(
                                            "com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST")) {
                                // analytics
                                Instrumentation.fireSimple("attempt to send a song in response to request failed");
                            }
                            else if (getIntent().hasExtra(
                                    "com.quavovel.soundtracking.action.NUDGE_TYPE_SEND")) {
                                Instrumentation
                                        .fireSimple(getIntent()
                                                .getStringExtra(
                                                        "com.quavovel.soundtracking.NUDGE_REQUEST_ID") == null ? "attempt to dedicate a song failed"
                                                : "attempt to send a song in response to request failed");
                            }
        
                            finish();
                        }
                    }).execute();
        }
    }

    // PROGRESSBAR RELATED
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's background thread every 100 ms and only forwards to TimerMethod.
            TimerMethod();
        }

    };

    // PROGRESSBAR RELATED
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            // This method runs in the same thread as the UI.
            if (!TIMER_PAUSED) {
                // Position and duration come from whichever player is playing, the media player
                // first. With neither playing, both stay 0; 0/0 gives NaN and Math.round(NaN) is
                // 0, so the ring shows 0. Example: 15000 ms into a 30000 ms preview gives 50.
                float pos = 0;
                float duration = 0;
                if (mp != null && mp.isPlaying()) {
                    pos = mp.getCurrentPosition();
                    duration = mp.getDuration();
                } else if (rdioPlayer != null && rdioPlayer.isPlaying()) {
                    pos = rdioPlayer.getCurrentPosition();
                    duration = rdioPlayer.getDuration();
                }
                float progressRatio = (pos / (float) duration) * 100f;
                progCirc.setProgress(Math.round(progressRatio));
            }
        }
    };

    // PROGRESSBAR RELATED
    private void TimerMethod() {
        // This method is called directly by the timer
        // and runs in the same thread as the timer.

        // We call the method that will work with the UI
        // through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Advances mSong.song_state on each tap: NULL starts buffering and playback, PLAYING pauses,
     * PAUSED resumes, and any other state becomes ERROR. Taps during BUFFERING are ignored, so a
     * second play cannot start before onMusicPrepped.
     */
    OnClickListener mediaControlListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            STPlayerActivity act = (STPlayerActivity) (CreatePostActivity.this);
            if (mSong.song_state != SongState.BUFFERING) {
                if (mSong.song_state == SongState.NULL) {
                    mSong.song_state = SongState.BUFFERING;
                    act.play(onCompletionListener, onMusicPreppedListener,
                            mSong);
                    Instrumentation
                            .fireSimple("user played a post from visual feed");
                } else if (mSong.song_state == SongState.PLAYING) {
                    mSong.song_state = SongState.PAUSED;
                    act.pause();
                } else if (mSong.song_state == SongState.PAUSED) {
                    mSong.song_state = SongState.PLAYING;
                    act.resume();
                } else {
                    mSong.song_state = SongState.ERROR;
                }
                btnMedia.changeState(mSong.song_state);
            }
        }
    };

    /**
     * When playback ends, the player is stopped and the state returns to NULL, so the next tap
     * starts playback again.
     */
    final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stop();
            mSong.song_state = SongState.NULL;
            btnMedia.changeState(mSong.song_state);
        }
    };

    /**
     * Called when the player is ready. It moves the state from BUFFERING to PLAYING, which lets
     * taps on the media button work again.
     */
    final OnMusicPreppedListener onMusicPreppedListener = new OnMusicPreppedListener() {
        @Override
        public void onMusicPrepped() {
            mSong.song_state = SongState.PLAYING;
            btnMedia.changeState(mSong.song_state);
        }
    };

    /**
     * Inflates the action bar menu and binds a click handler to the first item's action view,
     * which acts as the post button. A fresh handler is bound each time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(
            com.actionbarsherlock.view.Menu menu) {
        Logger.e(TAG, "");
        menu.clear();
        getSupportMenuInflater().inflate(R.menu.post_menu_action_bar,
                menu);
        final com.actionbarsherlock.view.MenuItem post = menu.getItem(0);
        final View postButton = post.getActionView();
        post.getActionView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a track name postTrack only shows its toast, so nothing is disabled.
                if (txtTrack.getText().length() == 0) {
                    postTrack();
                    return;
                }
                // Progress is started and the button disabled before postTrack, so a second tap
                // cannot send the post twice. postTrack then calls initProgress again.
                initProgress();
                post.setEnabled(false);
                postButton.setEnabled(false);
                postTrack();
            }
        });

        return true;
    }

    /**
     * A connection failure only clears the location row, so the post goes out without a place.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        removeLocation();
    }

    /**
     * Uses the last known location when there is one. Otherwise it clears the location and
     * subscribes for updates with a default request. The first update that finds a last location
     * unsubscribes, stores the coordinates in UserSingleton and starts the neighborhood lookup,
     * while updates that still find none clear the location again and keep listening.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (mLocationClient.getLastLocation() == null) {
            removeLocation();
            mLocationClient.requestLocationUpdates(new LocationRequest(),
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (mLocationClient != null
                                    && mLocationClient.getLastLocation() != null) {
                                mLocationClient.removeLocationUpdates(this);
                                UserSingleton.setLat(mLocationClient.getLastLocation()
                                        .getLatitude());
                                UserSingleton.setLon(mLocationClient.getLastLocation()
                                        .getLongitude());
                                getNeighborhoodFromLatLon();
                            }
                            else {
                                removeLocation();
                            }
                        }
                    });
        }
        else {
            UserSingleton.setLat(mLocationClient.getLastLocation()
                    .getLatitude());
            UserSingleton.setLon(mLocationClient.getLastLocation()
                    .getLongitude());
            getNeighborhoodFromLatLon();
        }
    }

    /**
     * Nothing is done on disconnect, so the location row keeps whatever state it last had.
     */
    @Override
    public void onDisconnected() {

    }

}
