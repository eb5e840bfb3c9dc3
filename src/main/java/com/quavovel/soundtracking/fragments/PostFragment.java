/*
 * Shows one post in full. refreshSong fetches the post by id into mFeedResponse, and onRefresh
 * reads its first post and draws the song, user, place, counts, reactions, tagged friends and
 * comments into a PostHolder, then wires the playback, reaction, comment, share and delete
 * handlers. Reactions and comments change the shared response and the view first and then call the
 * server, undoing only where a callback handles failure. The public static helpers take a
 * PostHolder, so they work on any view built by getViewHolder. A separate path searches for a
 * YouTube clip of the song, hosts the player inside layout_more_content and removes it on a player
 * error, a broadcast or when the more window opens.
 */
package com.quavovel.soundtracking.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.YouTubePlayerFullscreen;
import com.quavovel.soundtracking.adapters.SwipeDismissTouchListener;
import com.quavovel.soundtracking.adapters.VisualFeedAdapter;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.dialogs.SmartPlayDialog;
import com.quavovel.soundtracking.dialogs.YouTubeResultsDialog;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.io.YouTubeSearchRequest;
import com.quavovel.soundtracking.models.v2.Comment;
import com.quavovel.soundtracking.models.v2.Place;
import com.quavovel.soundtracking.models.v2.Reaction;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.ImageButton;
import com.quavovel.soundtracking.ui.STAutoCompleteTextView;
import com.quavovel.soundtracking.ui.STEditText;
import com.quavovel.soundtracking.ui.STMediaButton;
import com.quavovel.soundtracking.ui.STReactionButton;
import com.quavovel.soundtracking.ui.animations.WidthResizeAnimation;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Linkifier;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.AutoHideAnimationListener;
import com.quavovel.soundtracking.util.callbacks.DismissViewAnimationListener;
import com.quavovel.soundtracking.util.callbacks.DoubleTapTouchListener;
import com.quavovel.soundtracking.util.callbacks.Listeners;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;
import com.quavovel.soundtracking.util.interfaces.PostDeleter;
import com.quavovel.soundtracking.util.sharedialog.ShareHelper;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Inherits audio playback (mp, rdioPlayer, play, pause, resume, stop) from STPlayerFragment. The
 * animation callbacks finish opening or closing the comment bar, the YouTube initializer callbacks
 * receive the player, and the pull-to-refresh callback fetches the post again.
 */
public class PostFragment extends STPlayerFragment implements Animation.AnimationListener, YouTubePlayer.OnInitializedListener, OnRefreshListener {
	/**
	 * Id of the clip the YouTube player loads next. It is set from a search result, from the
	 * result navigator or through the playYouTubeClip overload.
	 */
	private String mVideoId;
	/**
	 * Holds the post id used for every server call, despite its name. It comes from the POST_ID
	 * argument, and a deep link replaces it.
	 */
	private String trackId;
	private PostHolder mHolder;
	private ViewGroup mLayout;
	private Button btnSend, btnCommentBottom;
	/**
	 * mCommentButtonWidth is taken in openComment just before the button expands, so closeComment
	 * can shrink it back; until the first open it is 0. mCommentFieldMaxWidth is computed once in
	 * onActivityCreated.
	 */
	private int mCommentButtonWidth,mCommentFieldMaxWidth;
	private STAutoCompleteTextView editTextComment;
	private ScrollView mScrollView;
	/**
	 * Index into the YouTube result array that is shown and played. The next and prev buttons wrap
	 * it at both ends.
	 */
	private int mPlaybackIndex = 0;
	/**
	 * Set once a player fragment has been added. onPause and removeYTFragment clear it so that the
	 * next initializeYouTubePlayer builds a fresh player instead of reusing one.
	 */
	private Boolean playerIsLoaded = false;
	private YouTubePlayer mYoutubePlayer;
	public static final int COMMENT_EDIT_REQ = 1;
	private YouTubePlayerSupportFragment mYouTubePlayerSupportFragment;
	private YouTubeEventReceiver mYouTubeEventReceiver;
	/**
	 * mIsFullscreen flips across the fullscreen callbacks described in onInitializationSuccess.
	 * mComingBackFromFullscreen is set when the fullscreen activity starts, so the next
	 * initializeYouTubePlayer on a loaded player resumes at the saved position.
	 */
	private Boolean mIsFullscreen = false,mComingBackFromFullscreen = false;
	/**
	 * Parsed server response. posts.get(0) is the post on screen, while users, songs and places
	 * are looked up by id. It outlives the view, so a recreated view is redrawn from it without a
	 * new fetch.
	 */
	private FeedResponse mFeedResponse;
	private Handler mHandler;
	/**
	 * Set only in onAnimationEnd after the expand animation, and cleared after the collapse
	 * animation or in onPause. onAnimationEnd reads it to tell which of the two animations just
	 * finished.
	 */
	private boolean mIsCommentOpen =false;
	/**
	 * mSelfId is the stored id of the signed-in user. It is compared with reaction.user_id to find
	 * the user's own reactions and passed into temporary reactions.
	 */
	private String userId, mSelfId;
	public static final String TAG = "PostFragment";
	public static final int MENU_GEO = 0, MENU_FOLLOW = 1, MENU_LL = 2, MENU_FEED = 3;

	/**
	 * Opens ProfileFragment for whatever userId holds at click time and logs the click first.
	 */
	View.OnClickListener goToUserProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Instrumentation.fireSimple("user clicked user icon from post details");
			Bundle bundle = new Bundle();
			bundle.putString("user_id", userId);
			mActivity.startFragment(ProfileFragment.class, bundle);
		}
	};

	/**
	 * Looks up each view of a post layout once, so the static update helpers never search the tree
	 * again. Any view missing from the inflated layout stays null in the holder.
	 */
	public static PostHolder getViewHolder(View v) {
		PostHolder holder = new PostHolder();

		holder.txtTrackName = (TextView) v.findViewById(R.id.track_title);
		holder.txtTrackArtist = (TextView) v.findViewById(R.id.track_artist);
		holder.txtUserName = (TextView) v.findViewById(R.id.track_username);
		holder.txtGeo = (TextView) v.findViewById(R.id.track_geotext);
		holder.txtDescription = (TextView) v.findViewById(R.id.track_description);
		holder.txtTimestamp = (TextView) v.findViewById(R.id.track_timestamp);
		holder.txtLikeMore = (TextView) v.findViewById(R.id.track_txt_likermore);
		holder.txtMoreComments = (TextView) v.findViewById(R.id.txt_more_comments);
		holder.txtSongNotAvailable = (TextView) v.findViewById(R.id.track_not_available);

		holder.txtCountViews = (TextView) v.findViewById(R.id.txt_views);
		holder.txtCountComments = (TextView) v.findViewById(R.id.txt_comments);
		holder.txtCountLoves = (TextView) v.findViewById(R.id.txt_loves);
		holder.txtCountLikes = (TextView) v.findViewById(R.id.txt_likes);

		holder.imgTrack = (ImageView) v.findViewById(R.id.track_image);
		holder.imgBloom = (ImageView) v.findViewById(R.id.track_bloom);
		holder.imgUser = (ImageView) v.findViewById(R.id.track_img_user);
		holder.imgReaction = (ImageView) v.findViewById(R.id.img_like_love);

		holder.layout_more_content = (FrameLayout) v.findViewById(R.id.fl_more_content);
		holder.youtube_result_navigator = (LinearLayout) v.findViewById(R.id.youtube_result_navigator);
		holder.youtube_track_title= (TextView) v.findViewById(R.id.youtube_track_title);
		holder.youtube_prev=(ImageButton) v.findViewById(R.id.youtube_prev);
		holder.youtube_next = (ImageButton) v.findViewById(R.id.youtube_next);

		holder.btnMedia = (STMediaButton) v.findViewById(R.id.btn_media);
		holder.btnComment = (STReactionButton) v.findViewById(R.id.button_comment);
		holder.btnLike = (STReactionButton) v.findViewById(R.id.button_like);
		holder.btnLove = (STReactionButton) v.findViewById(R.id.button_love);
		holder.btnShare = (STReactionButton) v.findViewById(R.id.button_share);
		holder.btnSmartPlay = (ImageView) v.findViewById(R.id.img_btn_smart_play);

		holder.layout_reactions = (LinearLayout) v.findViewById(R.id.layout_reactions);
		holder.layout_comments = (LinearLayout) v.findViewById(R.id.layout_comments);
		holder.layout_more_comments = (LinearLayout) v.findViewById(R.id.layout_more_comments);
		holder.layout_counts = (LinearLayout) v.findViewById(R.id.layout_counts);
		holder.layout_track = (RelativeLayout) v.findViewById(R.id.layout_track);
		holder.layout_tagged_friends = (LinearLayout) v.findViewById(R.id.layout_tagged_friends);
		holder.layout_separator = v.findViewById(R.id.separator);

		return holder;
	}

	//////////////////////// LIFECYCLE ///////////////////////////////////////////////////////
	@Override
	public void onStart() {
		// Runs on every start. It resizes the layout to sit below the action bar and pads the
		// scroll view so the soft button bar does not cover its bottom.
		super.onStart();

		ViewUtils viewUtils = new ViewUtils(mActivity);
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(mScrollView);
	}

	/**
	 * If the comment bar is open it is collapsed at once, without animation: the keyboard is
	 * hidden, the button gets its saved width back and is shown, and the field and send button are
	 * hidden. This way the screen is closed when the user returns and nothing depends on an
	 * animation callback.
	 */
	@Override
	public void onPause() {
		if(mIsCommentOpen){
			closeKeyboard();
			btnCommentBottom.getLayoutParams().width = mCommentButtonWidth;
			btnCommentBottom.setVisibility(View.VISIBLE);
			mHolder.btnComment.setSelected(false);
			btnSend.setVisibility(View.INVISIBLE);
			editTextComment.setVisibility(View.GONE);
			mIsCommentOpen = false;
		}

		// Both players are stopped, and IllegalStateException is swallowed because a player in a
		// state that cannot be stopped throws it.
		if (mp != null) {
			try {
				mp.stop();
			} catch (IllegalStateException e) { }
		}
		if (rdioPlayer != null)  {
			try {
				rdioPlayer.stop();
			} catch (IllegalStateException e) { }
		}
		// The media button is made clickable again so that play works after returning to the
		// screen.
		if (mHolder.btnMedia != null) mHolder.btnMedia.setClickable(true);

		super.onPause();

		// Clears the YouTube flags so the next play builds a new player. unregisterReceiver throws
		// IllegalArgumentException when the receiver is not registered, and that exception is only
		// printed.
		STApplication.isWithinYouTubePlayback=false;
		playerIsLoaded=false;
		try{
			Logger.e(TAG,"unregistering YOUTUBE receiver");
			this.getActivity().unregisterReceiver(mYouTubeEventReceiver);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
	}

	/**
	 * View references are dropped so the destroyed hierarchy is not held. mFeedResponse is kept,
	 * and onActivityCreated redraws a recreated view from it.
	 */
	@Override
	public void onDestroyView() {
		btnSend = null;
		btnCommentBottom = null;
		editTextComment = null;
		mScrollView = null;
		mHolder = null;
		mYouTubePlayerSupportFragment = null;
		mYoutubePlayer = null;

		super.onDestroyView();
	}

	/**
	 * The receiver listens for the ACTION_KILL action with this app's youtube MIME type; onReceive
	 * removes the player.
	 */
	@Override
	public void onResume() {
		mActivity.getSupportActionBar().setTitle(getString(R.string.post));
		super.onResume();
		Logger.d(TAG,"registering YOUTUBE receiver");
		getActivity().registerReceiver(mYouTubeEventReceiver,IntentFilter.create("com.quavovel.soundtracking.ACTION_KILL","com.quavovel.soundtracking/youtube"));
	}

	/**
	 * Makes the track area square, then takes one of two paths. If a response is already held (the
	 * view was recreated), it only redraws. Otherwise it shows the preview values passed in the
	 * arguments, computes the comment field width, reads the user's id, lets a deep link replace
	 * the post id and starts the fetch.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity.stopProgress();
		initPullToRefresh();
		mHandler = new Handler();
		mYouTubeEventReceiver = new YouTubeEventReceiver();
		getActivity().registerReceiver(mYouTubeEventReceiver,IntentFilter.create("com.quavovel.soundtracking.ACTION_KILL","com.quavovel.soundtracking/youtube"));
		equalizeHeightOfTrack(mHolder);

		if (mFeedResponse != null && mFeedResponse.posts != null) {
			onRefresh();
		} else {
			initProgress();
			initArgumentsData();

			// Width left for the expanded comment field: display width minus the send-button
			// dimension minus 65 pixels. For example, a 1080-pixel display with a 200-pixel button
			// gives 1080 - 200 - 65 = 815.
			mCommentFieldMaxWidth = (mActivity.getWindowManager().getDefaultDisplay().getWidth() 
					- getResources().getDimensionPixelSize(R.dimen.comment_post_btn))-65;
			mSelfId = Persist.getString(mActivity, "id");

			// handle deep link
			Intent intent = mActivity.getIntent();
			// For a view intent, the last path segment of the URI becomes the post id, replacing
			// the argument value. A URI ending in posts/abc gives abc. Because split with limit 0
			// drops trailing empty strings, a URI ending in posts/abc/ also gives abc.
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
				Uri data = intent.getData();
				String[] separated = data.toString().split("/",0);

				if (separated[separated.length -1].equals("/")) {
					trackId = separated[separated.length -2];
				} else {
					trackId = separated[separated.length -1];
				}
				Logger.d(TAG,"Extracted trackId: " +trackId);
			}// end deep link flow

			refreshSong();
		}
	}
	/**
	 * Fills the view from values the caller placed in the arguments, so the post appears before
	 * the fetch returns. Each value is applied only if present, and onRefresh later overwrites
	 * them with server data.
	 */
	private void initArgumentsData(){
		trackId = getArguments().getString("com.quavovel.soundtracking.POST_ID");

		String post_image = getArguments().getString("image");
		if (post_image != null) {
			mImageLoader.displayImage(post_image, mHolder.imgTrack);
		}

		String user_image = getArguments().getString("user_image");
		if (user_image != null) {
			mImageLoader.displayImage(user_image, mHolder.imgUser,new OnLoadCircleImage());
		}

		String user_name = getArguments().getString("username");
		if (user_name != null) {
			mHolder.txtUserName.setText(user_name);
		}

		String post_description = getArguments().getString("description");
		if (post_description != null) {
			mHolder.txtDescription.setText(post_description);
			Linkifier.get().linkify(mHolder.txtDescription);
		}

		String song_name = getArguments().getString("track_name");
		if (song_name != null) {
			mHolder.txtTrackName.setText(song_name);
		}
		String song_artist = getArguments().getString("artist_name");
		if (song_artist != null) {
			mHolder.txtTrackArtist.setText(song_artist);
		}
		final String post_timestamp = getArguments().getString("timestamp");
		if (post_timestamp != null) {
			// The timestamp is set through the handler. The runnable checks mHolder because the
			// view may be destroyed before it runs.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (mHolder != null && mHolder.txtTimestamp != null) {// check if detached
						mHolder.txtTimestamp.setText(STUtils.fuzzyDateShort(post_timestamp,true));
					}
					
				}
			};
			mHandler.post(r);
		}
	}

	/**
	 * The callback is ignored once the fragment has lost its activity or is detached. A not_found
	 * error shows a dialog whose OK button and cancel both finish the activity. Any other body is
	 * parsed into mFeedResponse and drawn by onRefresh.
	 */
	private void refreshSong() {
		initProgress();
		STRequest.getPostV2(mActivity, trackId, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				if(mActivity != null && !PostFragment.this.isDetached()){
					com.quavovel.soundtracking.models.v2.Error error = com.quavovel.soundtracking.models.v2.Error.getFromJson(resp.body);

					if (error != null && error.type != null && error.type.equals("not_found")) {
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
						dialogBuilder.setMessage(R.string.post_was_deleted_and_is_no_longer_available);
						dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}
						});
						dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {						
							@Override
							public void onCancel(DialogInterface dialog) {
								mActivity.finish();
							}
						});
						dialogBuilder.create().show();
					} else {
						stopProgress();

						// An existing response is cleared before parsing, so posts, users and
						// songs from an earlier fetch are not mixed with the new ones.
						if (mFeedResponse == null) {
							mFeedResponse = new FeedResponse();
						} else {
							mFeedResponse.clearFeedResponse();
						}
						mFeedResponse.getFromJson(resp.body);

						onRefresh();
					}
				}
			}
		}).execute();
	}

	/**
	 * Sets the height of layout_track to its width just before its first draw, when the width is
	 * known, which makes it square. The listener removes itself so this runs once. Returning false
	 * cancels that draw, so the next layout pass uses the new height.
	 */
	public static void equalizeHeightOfTrack(final PostHolder holder) {
		final ViewTreeObserver vto = holder.layout_track.getViewTreeObserver();
		if (vto != null) {
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					ViewGroup.LayoutParams params = holder.layout_track.getLayoutParams();
					params.height = holder.layout_track.getWidth();
					holder.layout_track.setLayoutParams(params);
					holder.layout_track.getViewTreeObserver().removeOnPreDrawListener(this);
					return false;
				}
			});
		}
	}

	/**
	 * Builds the hierarchy in code: a PullToRefreshLayout holding a ScrollView, which holds the
	 * post layout with the inline comment bar appended. The comment bar is added before
	 * getViewHolder runs, and its buttons and field are found through the scroll view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = new PullToRefreshLayout(container.getContext());

		// Stored in the inherited field that initPullToRefresh uses.
		mPullToRefreshLayout = (PullToRefreshLayout) mLayout;

		mScrollView = new ScrollView(container.getContext());
		mScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mScrollView.setVerticalScrollBarEnabled(false);
		mScrollView.setFillViewport(true);

		ViewGroup track_view = (ViewGroup) inflater.inflate(R.layout.post,mScrollView, false);
		View comment_inline = inflater.inflate(R.layout.comment_inline,track_view, false);
		track_view.addView(comment_inline);
		mHolder = getViewHolder(track_view);
		mScrollView.addView(track_view);
		mLayout.addView(mScrollView);
		mHolder.layout_separator.setVisibility(View.GONE);
		btnCommentBottom = (Button) mScrollView.findViewById(R.id.btn_add_comment);
		btnSend = (Button) mScrollView.findViewById(R.id.btn_send_comment);
		editTextComment = (STAutoCompleteTextView) mScrollView.findViewById(R.id.et_comment);

		return mLayout;

	}

	/////////////////////// Post Fragment Notifications ////////////////////
	@Override
	public void onRefresh() {

		// Does nothing until the activity, view and a parsed post list all exist. An empty list
		// closes the fragment. Otherwise everything is redrawn from the first post in this order:
		// share toggle, reaction buttons, content, reaction avatars, tagged friends, comments. The
		// listeners are then rebuilt around this post.
		if (mActivity != null && mHolder != null && mFeedResponse != null && mFeedResponse.posts != null) {
			if (mFeedResponse.posts.size() <= 0) {
				finish();
			} else {

				final Post post = mFeedResponse.posts.get(0);
				// Any of these lookups may return null. A null user or song makes updateContent
				// return early, and a null song makes media clicks do nothing.
				final User user = mFeedResponse.users.get(post.user_id); 
				final Song song = mFeedResponse.songs.get(post.song_id); 
				final Place place = mFeedResponse.places.get(post.place_id); 

				ArrayList<String> list = new ArrayList<String>();
				list.addAll(UserSingleton.blockedUserList);
				list.addAll(UserSingleton.blockedByuserList);

				updateShareState(mHolder);
				updateButtons(post, mHolder, mFeedResponse, getActivity());
				updateContent(post, user, song, place, mFeedResponse.at_mentions, mHolder, mHandler);
				updateReactions(post, mHolder, mFeedResponse, getActivity());
				updateTaggedFriends(post,mHolder,mFeedResponse,this);
				updateCommentsList();

				// Set-up click listeners
				View.OnClickListener profileListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						if (user == null) return;
						bundle.putString("user_id", user.id);
						bundle.putString("username", user.username);
						bundle.putString("name", user.name);
						bundle.putString("user_image", user.profile_image_urls.small);

						startFragment(ProfileFragment.class, bundle);
					}
				};

				View.OnClickListener reactionsListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("POST_ID", post.id);

						startFragment(ReactionsFragment.class, bundle);
					}
				};

				// An unselected button adds that reaction. A selected button removes it only when
				// its reaction id is known. A selected button still waiting for the server's id
				// ignores the click.
				View.OnClickListener reactionListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						STReactionButton button = (STReactionButton) v;
						if (!button.isSelected()) {
							reactPost(post, mHolder, button);
						} else if (button.getReactionId() != null) {
							unReactPost(post, mHolder, button);
						}
					}
				};
				View.OnClickListener smartPlayButtonListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSmartPlayDialog();
					}
				};

				View.OnClickListener shareButtonListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Instrumentation.fireSimple("user clicked share button");
						
						DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deletePost(PostFragment.this, post);
							}
						};

						ShareHelper helper = new ShareHelper(PostFragment.this, post, song,
								mHolder.layout_track, deleteClickListener);
						helper.share();
					}
				};

				// When a track finishes, the song state returns to NULL and playback stops. The
				// button is redrawn only if the view still exists.
				final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						song.song_state = Song.SongState.NULL;
						stop();

						if (mHolder != null) {
							mHolder.btnMedia.changeState(song.song_state);
						}
					}

				};

				final OnMusicPreppedListener onMusicPreppedListener = new OnMusicPreppedListener() {

					@Override
					public void onMusicPrepped() {
						song.song_state = Song.SongState.PLAYING;

						if (mHolder != null) {
							mHolder.btnMedia.changeState(song.song_state);
						}
					}
				};		

				// Toggles the song through its states. NULL starts playback, records the play on
				// the server and shows BUFFERING until the prepped listener switches to PLAYING.
				// PLAYING and PAUSED toggle. In BUFFERING or ERROR, a click only redraws the
				// button.
				View.OnClickListener mediaControlListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (song == null) return;
						if (song.song_state == Song.SongState.NULL) {
							STRequest.userClickedPlay(mActivity, post.id, null).execute();
							song.song_state = Song.SongState.BUFFERING;
							play(onCompletionListener, onMusicPreppedListener, song);
						} else if (song.song_state == Song.SongState.PLAYING) {
							song.song_state = Song.SongState.PAUSED;
							pause();
						} else if (song.song_state == Song.SongState.PAUSED) {
							song.song_state = Song.SongState.PLAYING;
							resume();
						}
						mHolder.btnMedia.changeState(song.song_state);
					}
				};

				// The upper comment button and the bottom bar button both toggle the comment bar.
				// Opening scrolls to the bottom so the bar is on screen. The send button submits.
				View.OnClickListener commentsListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_add_comment:
							if (mIsCommentOpen) {			
								closeComment();
								closeKeyboard();
							} else {
								openComment();
								mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}

							break;
						case R.id.btn_send_comment:
							submitComment();
							break;
						case R.id.button_comment:
							if (mIsCommentOpen) {
								closeComment();
								closeKeyboard();
							} else {
								openComment();
								mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

							}
							break;
						}						
					}
				};

				mHolder.imgUser.setOnClickListener(profileListener);
				mHolder.txtUserName.setOnClickListener(profileListener);
				mHolder.layout_reactions.setOnClickListener(reactionsListener);

				mHolder.btnLike.setOnClickListener(reactionListener);
				mHolder.btnLove.setOnClickListener(reactionListener);

				mHolder.btnMedia.setOnClickListener(mediaControlListener);
				mHolder.btnSmartPlay.setOnClickListener(smartPlayButtonListener);

				mHolder.btnComment.setOnClickListener(commentsListener);
				btnCommentBottom.setOnClickListener(commentsListener);
				btnSend.setOnClickListener(commentsListener);

				mHolder.btnShare.setOnClickListener(shareButtonListener);


				mHolder.btnLike.setOnLongClickListener(Listeners.longClickTipsListener);
				mHolder.btnLove.setOnLongClickListener(Listeners.longClickTipsListener);
				mHolder.btnComment.setOnLongClickListener(Listeners.longClickTipsListener);
				mHolder.btnShare.setOnLongClickListener(Listeners.longClickTipsListener);

				// The wrapped listener receives action codes from DoubleTapTouchListener. One code
				// toggles like and the other toggles love, following the same rules as
				// reactionListener. Returning true consumes every touch on the image.
				mHolder.imgTrack.setOnTouchListener(DoubleTapTouchListener.create(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// gesture action codes delivered by DoubleTapTouchListener
						if (event.getAction() == 124076833) {
							if (!mHolder.btnLike.isSelected()) reactPost(post, mHolder, mHolder.btnLike);
							else if (mHolder.btnLike.getReactionId() != null) unReactPost(post, mHolder, mHolder.btnLike);
						} else if (event.getAction() == 124076834) {
							if (!mHolder.btnLove.isSelected()) reactPost(post, mHolder, mHolder.btnLove);
							else if (mHolder.btnLove.getReactionId() != null) unReactPost(post, mHolder, mHolder.btnLove);
						}

						return true;
					}
				}));

				updateContent(post, user, song, place, mFeedResponse.at_mentions, mHolder, mHandler);

				// A click on the place text opens the map feed for that place.
				updateListeners(place, mHolder, this);

			}
		}

	}
	/**
	 * Rebuilds the comment list from the first post's comments. Inflation and binding run in
	 * doInBackground, and the finished views are added and their avatars loaded in onPostExecute.
	 * Submitting, swipe deletion and onRefresh all call it again.
	 */
	private void updateCommentsList(){
		final CopyOnWriteArrayList<Comment> comments= mFeedResponse.posts.get(0).comments;
		mHolder.layout_comments.removeAllViews();
		mHolder.layout_comments.setVisibility(View.VISIBLE);
		if (comments.size() >= 1) {
			final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final LinearLayout commentsLayout = mHolder.layout_comments;
			new AsyncTask<Void, Void, ArrayList<View>>() {

				@Override
				protected ArrayList<View> doInBackground(Void... params) {

					ArrayList<View> viewArray= new ArrayList<View>();
					for (int i = 0; i < comments.size(); i++) {

						// If the fragment loses its activity during the loop, the result becomes
						// null and the loop stops.
						if (mActivity == null) { viewArray = null; break; }
						
						View v = inflater.inflate(R.layout.comment_item, commentsLayout,false);
						final Comment comment = comments.get(i);
						final Post post = mFeedResponse.posts.get(0);
						final User user = mFeedResponse.users.get(comment.user_id); 
						
						// Swipe to delete is set only when the signed-in user owns the post or the
						// comment. Any other row gets no touch listener.
						if(post.user_id.equals(UserSingleton.getUserId(mActivity)) || comment.user_id.equals(UserSingleton.getUserId(mActivity))){//If user is mine

							v.setTag(R.string.delete_comment,comment);

							v.setOnTouchListener(
									new SwipeDismissTouchListener(
											mActivity,
											v,
											null,
											new SwipeDismissTouchListener.OnDismissCallback() {
												@Override
												public void onDismiss(View view, Object token) {
													if(comment!=null){
														Post post = mFeedResponse.getPostById(trackId);
														post.removeCommentWithId(comment.id);
														updateCommentsList();
														Instrumentation.fireKeyValue("user is deleting a comment", "initiate deleting comment", comment.id);
														
														//Delete comment on the server
														STRequest.deleteComment(getActivity(),trackId,comment.id, new STRequest.OnFinishListener() {
															@Override
															public void onFinish(STResponse resp) {
																//Ensure that deletion of comment was successful
																if (resp.body.contains("error")||resp.body=="NET_ERR") {
																	Instrumentation.fireKeyValue("user is deleting a comment", "error deleting comment", resp.body);
																} else {//Notify all feeds and profile
																	Instrumentation.fireKeyValue("user is deleting a comment", "success deleting comment", comment.id);
																	STApplication app = (STApplication) getActivity().getApplicationContext();
																	app.UPDATE_FEEDS = true;
																	app.UPDATE_PROFILE = true;
																}
															}
														}).execute();
													}
												}
											}
											));

						}else{
							v.setOnTouchListener(null);//If user is NOT mine
						}

						ImageView imgUser = (ImageView) v.findViewById(R.id.comment_img);
						final TextView txtUserName = (TextView) v.findViewById(R.id.comment_username);
						TextView txtComment = (TextView) v.findViewById(R.id.comment_comment);
						TextView txtTimeStamp = (TextView) v.findViewById(R.id.comment_time);

						String username, user_image;
						// When the author is not in the response's user map, the row uses the
						// stored name and picture of the signed-in user.
						if (user != null) {
							username = user.username;
							user_image = user.profile_image_urls.small;
						} else {
							username = Persist.getString(mActivity, "USERNAME");
							user_image = Persist.getString(mActivity, "USER_PICTURE");
						}
						
						txtUserName.setText(username);
						txtComment.setText(comment.body);
						txtTimeStamp.setText(STUtils.fuzzyDateShort(comment.created_at,false));

						// Linkify errors are caught so that one comment does not stop the rest of
						// the list from being built.
						try {
							Linkifier.get().linkify(txtComment);
							Linkifier.get().linkifyMentions(txtComment, mFeedResponse.at_mentions);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						View.OnClickListener commentListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("user_id",comment.user_id);
								startFragment(ProfileFragment.class, bundle);
							}
						};

						txtUserName.setOnClickListener(commentListener);
						imgUser.setOnClickListener(commentListener);
						// The avatar URL and its ImageView are kept as tags so onPostExecute can
						// start loading the image on the UI thread.
						v.setTag(R.id.username,user_image);
						v.setTag(R.id.img_user,imgUser);
						viewArray.add(v);
					}

					return viewArray;
				} 

				@Override
				protected void onPostExecute(ArrayList<View> viewArray) {
					if (mActivity != null && mHolder != null) {

						for (int i = 0; i < viewArray.size(); i++) {
							View v=viewArray.get(i);

							String user_image = (String) v.getTag(R.id.username);
							ImageView imgUser = (ImageView) v.getTag(R.id.img_user);
							mImageLoader.displayImage(user_image, imgUser,new OnLoadCircleImage());

							mHolder.layout_comments.addView(v);
						}
					}

				}					

			}.execute();
			mHolder.layout_comments.postInvalidate();
		} 

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		// The refresh action fetches the post again. The item is still passed to super, and its
		// result is returned.
		switch (item.getItemId()) {
		case R.id.item_refresh_actionbar:
			refreshSong();
			break;
		}

		return super.onOptionsItemSelected(item); 
	}

	/**
	 * Opens the smart-play dialog for the current post and its song. If the post is null the song
	 * stays null.
	 */
	public void showSmartPlayDialog() {
		Post post = mFeedResponse.posts.get(0);
		Song song = null;
		if (post != null) {
			song = mFeedResponse.songs.get(post.song_id);
		}
		Instrumentation.fireSimple("user clicked smart play from a post");

		SmartPlayDialog smartPlayDialog = new SmartPlayDialog(this, song, post);
		smartPlayDialog.show(getFragmentManager(),SmartPlayDialog.class.getCanonicalName());
	}

	/**
	 * The selected state of the share button is the toggle. Opening first removes any YouTube
	 * player, because both use layout_more_content, and then shows the more window. The delete
	 * button confirms and deletes for the post's owner and is hidden for other users.
	 */
	public void switchMoreWindow() {
		boolean isShown = (!(mHolder.btnShare.isSelected()));
		mHolder.btnShare.setSelected(isShown);

		final Post post = mFeedResponse.posts.get(0);
		final Song song = mFeedResponse.songs.get(post.song_id);

		if (isShown) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			// remove the YouTube player if one is shown
			this.removeYTFragment();

			// display the more window
			displayMoreWindow(post, song, mHolder, this, inflater);
			Button btn_delete = (Button) mHolder.layout_more_content.findViewById(R.id.btn_delete);
			if (post.user_id.equals(UserSingleton.getUserId(mActivity))) {
				btn_delete.setText("Delete Post");
				btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deletePost(PostFragment.this, post);
					}
				});
			} else {
				btn_delete.setVisibility(View.GONE);
				btn_delete.setText("Flag as Inappropriate");	
				btn_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

		} else {
			hideMoreWindow(mHolder);
		}
	}

	/**
	 * Collapses the comment bar when the comment field reports that the keyboard was closed.
	 */
	private final STEditText.KeyboardCloseListener mKeyboardCloseListener = new STEditText.KeyboardCloseListener() {
		@Override
		public void keyboardClose() {
			closeComment();
		}
	};

	/**
	 * Hides the soft keyboard using the comment field's window token.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextComment.getWindowToken(), 0);

	}
	/**
	 * Saves the current button width, then widens the button to mCommentFieldMaxWidth over 300 ms
	 * and slides the send button in. The field is shown and the keyboard opened only in
	 * onAnimationEnd, which sees mIsCommentOpen still false.
	 */
	private void openComment() {
		mCommentButtonWidth = btnCommentBottom.getWidth();
		mHolder.btnComment.setSelected(true);		
		Animation expandAnimation = (Animation) new WidthResizeAnimation(btnCommentBottom,mCommentFieldMaxWidth,false);
		expandAnimation.setDuration(300);
		expandAnimation.setAnimationListener(this);
		btnCommentBottom.startAnimation(expandAnimation);		
		btnSend.setVisibility(View.VISIBLE);
		btnSend.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.translate_in_right_to_left));
	}
	/**
	 * Hides the field and animates the button back to the width saved by openComment. When the
	 * animation ends, onAnimationEnd finds mIsCommentOpen true, hides the send button and clears
	 * the flag.
	 */
	private void closeComment() {

		btnCommentBottom.setVisibility(View.VISIBLE);
		editTextComment.setVisibility(View.GONE);
		mHolder.btnComment.setSelected(false);
		Animation collapseAnimation = (Animation) new WidthResizeAnimation(btnCommentBottom,mCommentButtonWidth,false);
		collapseAnimation.setDuration(300);
		collapseAnimation.setAnimationListener(this);
		btnCommentBottom.startAnimation(collapseAnimation);				
		btnSend.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.translate_out_left_to_right));
	}

	/**
	 * Runs only for non-empty text. The field is cleared and the bar collapsed straight away,
	 * without waiting for the server. An error code shows a deleted-post toast for 404 and a
	 * cannot-comment toast for any other code. On success the returned comment is appended, any
	 * at_mentions are merged and the list is rebuilt.
	 */
	private void submitComment() {

		if (!editTextComment.getEditableText().equals("") && editTextComment.getText().length() > 0) {
			initProgress();
			String comment_text = editTextComment.getEditableText().toString();
			editTextComment.setText("");
			STRequest.comment(mActivity, trackId, comment_text, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					if (resp != null && STResponse.ErrorCodes.contains(resp.code)) {
						// there is an error
						stopProgress();
						boolean notFound = false;
						if (404 == resp.code) {
							notFound = true;
							Toast.makeText(mActivity,mActivity.getString(R.string.post_is_deleted), Toast.LENGTH_SHORT).show();
						}
						if (!notFound) {
							Toast.makeText(mActivity, getString(R.string.cant_comment), Toast.LENGTH_SHORT).show();
						}
					} else {		
						if (mActivity != null) {
							try {
								JSONObject commentsResp = new JSONObject(resp.body);
								stopProgress();
								mFeedResponse.posts.get(0).comments.add(Comment.getFromJson(commentsResp.getJSONObject("comment")));
								if (commentsResp.has("at_mentions")) {
									mFeedResponse.parseAtMentions(commentsResp.getJSONObject("at_mentions"));
								}
								if (mHolder != null) updateCommentsList();
								Toast.makeText(mActivity, getString(R.string.comment_added), Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								Toast.makeText(mActivity, getString(R.string.error_adding_comment), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				}				
			}).execute();
			closeKeyboard();
			closeComment();
		}
	}

	/**
	 * Shared by the expand and collapse animations, and mIsCommentOpen tells them apart. After an
	 * expand it hides the button, focuses the field, forces the keyboard open, attaches the close
	 * listener, shows the field and scrolls to the bottom. After a collapse it hides the send
	 * button.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(!mIsCommentOpen){

			if(btnCommentBottom!=null)btnCommentBottom.setVisibility(View.GONE);
			if(editTextComment!=null){
				editTextComment.requestFocus();
				((InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(
						InputMethodManager.SHOW_FORCED, 0);
				editTextComment.setKeyboardCloseListener(mKeyboardCloseListener);
				editTextComment.setVisibility(View.VISIBLE);
			}

			mIsCommentOpen = true;
			if(mScrollView!=null)mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

		}else{
			btnSend.setVisibility(View.INVISIBLE);
			mIsCommentOpen = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationStart(Animation animation) {	}

	// Post Modification Actions ///////////////
	private void reactPost(final Post post, final PostHolder holder, final STReactionButton button) {
		// Only one reaction per user is allowed. If either button is already selected, a toast is
		// shown instead. Otherwise the change is applied before the request: the count goes up, a
		// pop-up icon animates, the button is selected and locked, and a temporary reaction is
		// added so the avatars update at once. For example, 3 likes show 4 right away and drop
		// back to 3 if the server fails.
		if (!holder.btnLike.isSelected() && !holder.btnLove.isSelected()) {
			final String reaction_type = (button.getId() == R.id.button_like) ? "like" : "love";

			//Pop up Like or Love the image

			if (button.getId() == R.id.button_like) {
				post.count.likes += 1;
				holder.imgReaction.setImageResource(R.drawable.like_white);
			} else if (button.getId() == R.id.button_love) {
				post.count.loves += 1;
				holder.imgReaction.setImageResource(R.drawable.love_white);
			}
			holder.imgReaction.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(mActivity,R.anim.react_post_animation);
			animation.setAnimationListener(new DismissViewAnimationListener(holder.imgReaction));
			holder.imgReaction.startAnimation(animation);

			button.select(true);
			button.setClickable(false);

			final Reaction tmpReaction = Reaction.getTemporaryReaction(post.id, reaction_type, mSelfId);
			post.reactions.add(tmpReaction);
			updateReactions(post, holder, mFeedResponse, getActivity());

			initProgress();
			STRequest.reactPost(mActivity, post.id, reaction_type, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					stopProgress();
					// A null response or an error code undoes every local change: the count, the
					// selection, the lock and the temporary reaction. For 404 it shows the
					// deleted-post toast in place of the cannot-like or cannot-love toast.
					if (resp == null || STResponse.ErrorCodes.contains(resp.code)) {
						boolean notFound = false;
						if (resp != null && 404 == resp.code) {
							notFound = true;
							Toast.makeText(mActivity,mActivity.getString(R.string.post_is_deleted), Toast.LENGTH_SHORT).show();
						}
						if (button.getId() == R.id.button_like) {
							if (!notFound) {
								Toast.makeText(mActivity,mActivity.getString(R.string.cant_like), Toast.LENGTH_SHORT).show();
							}
							post.count.likes -= 1;
						} else if (button.getId() == R.id.button_love) {
							if (!notFound) {
								Toast.makeText(mActivity,mActivity.getString(R.string.cant_love), Toast.LENGTH_SHORT).show();
							}
							post.count.loves -= 1;
						}

						button.select(false);

						button.setClickable(true);
						post.reactions.remove(tmpReaction);
						updateReactions(post, holder, mFeedResponse, mActivity);

					} else {
						//  remove the temporary reaction
						if (mActivity != null) {
							// The button stays locked until the server answers and is unlocked
							// only if still selected. The server's reaction replaces the last list
							// entry, where the temporary one was appended. It is recorded under
							// the post id in the user's reactions, and its id goes on the button
							// so a later tap can remove it.
							if (button.isSelected()) button.setClickable(true);
							Reaction reaction = Reaction.getFromJson(resp.body);

							if (post.reactions.size() > 0) post.reactions.remove(post.reactions.size() - 1); 
							if (reaction != null) {
								post.reactions.add(reaction);

								mFeedResponse.current_user.reactions.put(reaction.post_id, reaction);
								updateReactions(post, holder, mFeedResponse, getActivity());

								// update the reaction button with the correct reaction id
								if (reaction != null) button.setReactionId(reaction.id);
							}
						}
					}
				}
			}).execute();
		}
		else {
			Toast.makeText(mActivity,getString(R.string.you_cannot_love_and_like), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the reaction before the request: it lowers the count, deselects and locks the
	 * button, drops the post from the user's reaction map and removes every reaction by mSelfId
	 * from the list. The response is not inspected. The callback clears the button's reaction id
	 * and unlocks it if it is not selected.
	 */
	private void unReactPost(final Post post, final PostHolder holder, final STReactionButton button) {
		if (button.getId() == R.id.button_like) {
			post.count.likes -= 1;
		} else if (button.getId() == R.id.button_love) {
			post.count.loves -= 1;
		}

		button.select(false);
		button.setClickable(false);

		if (mFeedResponse.current_user.reactions != null && mFeedResponse.current_user.reactions.containsKey(post.id)) {
			mFeedResponse.current_user.reactions.remove(post.id);
		}

		for (int i=0; i<post.reactions.size(); i++) {
			Reaction reaction = post.reactions.get(i);
			if (reaction != null && reaction.user_id != null) {
				if (reaction.user_id.equals(mSelfId)) {
					// i-- keeps the loop from skipping the element that shifts into the removed
					// slot. For example, with [own, other], index 0 is removed and i returns to 0,
					// so other is checked next.
					post.reactions.remove(i--);
				}
			}
		}
		updateReactions(post, holder, mFeedResponse, getActivity());

		initProgress();
		STRequest.unReactPost(mActivity, post.id, button.getReactionId(), new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				if (mActivity != null) {
					stopProgress();

					button.setReactionId(null);
					if (!button.isSelected()) button.setClickable(true);
				}
			}
		}).execute();

	}

	// Asks for confirmation, then deletes the post
	public static void deletePost(final STPlayerFragment fragment, final Post post) {
		// Same as the three-argument form with no PostDeleter, so no list is told about the
		// removal.
		deletePost(fragment, post, null);
	}

	/**
	 * The confirmation dialog cannot be cancelled. Yes stops playback, shows modal progress and
	 * sends the delete request. A body containing error, the NET_ERR body or an error code hides
	 * the progress only. On success the deleter removes the post, the feed, profile and trends
	 * flags are set, and a toast is shown. When the caller is a PostFragment, TabsActivity is
	 * started with CLEAR_TOP.
	 */
	public static void deletePost(final STPlayerFragment fragment, final Post post, final PostDeleter deleter) {

		final Context ctx = fragment.getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		builder.setMessage(ctx.getString(R.string.delete_post_dialog_message));
		builder.setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (fragment instanceof STPlayerFragment) fragment.stop();
				
				//Show progress to signal deletion
				fragment.showModalProgress();
				Instrumentation.fireKeyValue("user is deleting a post", "initiate deleting post", post.id);
				STRequest.deletePost((Activity) ctx, post.id, new STRequest.OnFinishListener() {
					@Override
					public void onFinish(STResponse resp) {

						//Ensure that deletion of post was successful
						if(resp.body.contains("error")||resp.body=="NET_ERR"||STResponse.ErrorCodes.contains(resp.code)) {
							Instrumentation.fireKeyValue("user is deleting a post", "error deleting post", resp.body);
							fragment.hideModalProgress();
						} else {//Remove progress dialog and notify all feeds and profile
							Instrumentation.fireKeyValue("user is deleting a post", "success deleting post", post.id);
							
							if (deleter != null) deleter.removePostById(post.id);

							fragment.hideModalProgress();//removing progressdialog		
							STApplication app = (STApplication) ctx.getApplicationContext();
							app.UPDATE_FEEDS = true;
							app.UPDATE_PROFILE = true;
							app.UPDATE_TRENDS = true;
							Toast.makeText(fragment.getActivity(),fragment.getResources().getString(R.string.post_deleted_toast),Toast.LENGTH_SHORT).show();
							if(fragment instanceof PostFragment){
								Intent intent = new Intent(fragment.getActivity(),TabsActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								fragment.getActivity().startActivity(intent);
							}
						}
					}
				}).execute();
			}
		});
		builder.setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Deselects both buttons, then selects the one matching the signed-in user's reaction to this
	 * post and stores its reaction id so a second tap can remove it. A reaction type other than
	 * like or love selects neither.
	 */
	public static void updateButtons(Post post, PostHolder holder, FeedResponse feed_response, Context context) {

		holder.btnLike.select(false);
		holder.btnLove.select(false);

		if (feed_response.current_user != null && feed_response.current_user.reactions != null) {
			if (feed_response.current_user.reactions.containsKey(post.id)) {

				Reaction reaction = feed_response.current_user.reactions.get(post.id);
				STReactionButton button = null;
				if (reaction.reaction_type.equals("like")) {
					button = holder.btnLike;
				} else if (reaction.reaction_type.equals("love")) {
					button = holder.btnLove;
				}
				if (button != null) {
					button.select(true);
					button.setReactionId(reaction.id);
				}
			}
		}
	}

	/**
	 * Resets the share toggle and hides the more view of the more container, if there is one.
	 */
	public static void updateShareState(PostHolder holder) {
		holder.btnShare.setSelected(false);
		View shareView = holder.layout_more_content.findViewById(R.id.post_more_content);
		if (shareView != null) shareView.setVisibility(View.GONE);
	}

	/**
	 * The layout holds a fixed set of ImageView children. The first n show the tagged users'
	 * avatars and open their profiles when clicked, and the rest are hidden. For example, 5
	 * children and 2 tags leave children 0 and 1 visible and hide 2 to 4. A tagged user missing
	 * from the map keeps the slot visible, but no image is loaded and clicks do nothing.
	 */
	public static void updateTaggedFriends(Post post, PostHolder holder, final FeedResponse feed_response, final STFragment fragment) {
		if (post.tagged_user_ids == null) {
			holder.layout_tagged_friends.setVisibility(View.GONE);
		} else {
			holder.layout_tagged_friends.setVisibility(View.VISIBLE);
			int tagged_friends_count = post.tagged_user_ids.size();

			for (int i=0; i<holder.layout_tagged_friends.getChildCount(); i++) {
				final ImageView v = (ImageView) holder.layout_tagged_friends.getChildAt(i);
				if (i<tagged_friends_count) {
					final User user = feed_response.users.get(post.tagged_user_ids.get(i));
					
					View.OnClickListener profileListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							if (user == null) return;
							bundle.putString("user_id", user.id);

							fragment.startFragment(ProfileFragment.class, bundle);
						}
					};

					if (user != null) {
						mImageLoader.displayImage(user.profile_image_urls.small, v, new OnLoadCircleImage());
					} 
					v.setOnClickListener(profileListener);
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The section is hidden when likes plus loves is zero. The loop covers every child except the
	 * last two as avatar slots, and any count above the slot total appears as an overflow label: 8
	 * children give 6 slots, so 10 reactions show +4. Slots are filled from the reactions list,
	 * and slots beyond its size become invisible.
	 */
	public static void updateReactions(Post post, PostHolder holder, final FeedResponse feed_response, Context context) {
		int reactions_count = 0;
		if (post.count != null) reactions_count = (post.count.likes + post.count.loves);
		if (reactions_count == 0) {
			holder.layout_reactions.setVisibility(View.GONE);
		} else {
			holder.layout_reactions.setVisibility(View.VISIBLE);
		}

		int reaction_child_count = holder.layout_reactions.getChildCount() - 2;

		if (reactions_count > reaction_child_count) {
			holder.txtLikeMore.setVisibility(View.VISIBLE);
			holder.txtLikeMore.setText("+" + (reactions_count - reaction_child_count));
		} else {
			holder.txtLikeMore.setVisibility(View.INVISIBLE);
		}

		for (int i=0; i<reaction_child_count; i++) {
			final View v = holder.layout_reactions.getChildAt(i);
			VisualFeedAdapter.ReactionViewHolder reactionsHolder;
			Reaction reaction = null;

			// Each slot gets its ReactionViewHolder on first use and keeps it as a tag, so later
			// redraws skip the view lookups.
			if (v.getTag() == null) { // creating view
				reactionsHolder = new VisualFeedAdapter.ReactionViewHolder();
				reactionsHolder.imgUser = (ImageView) v.findViewById(R.id.img_user_profile);
				reactionsHolder.imgReaction = (ImageView) v.findViewById(R.id.img_reaction_icon);
				v.setTag(reactionsHolder);
			} else { // reusing view
				reactionsHolder = (VisualFeedAdapter.ReactionViewHolder) v.getTag();
			}

			// From here on, reactions_count means the size of the list, not the sum of the counts
			// used for the overflow label.
			reactions_count = post.reactions.size();
			if (i < reactions_count) reaction = post.reactions.get(i);
			if (reaction != null) {
				User user = feed_response.users.get(reaction.user_id);

				v.setVisibility(View.VISIBLE);
				if (user != null) {
					mImageLoader.displayImage(user.profile_image_urls.small, reactionsHolder.imgUser, new OnLoadCircleImage());
				} else {
					// If the reacting user is not in the map, the stored picture of the signed-in
					// user is used, and if there is none, a bundled drawable.
					String user_image = Persist.getString(v.getContext(), "USER_PICTURE");
					if (user_image != null) {
						mImageLoader.displayImage(user_image, reactionsHolder.imgUser, new OnLoadCircleImage());
					} else {
						// fall back to a bundled drawable
						mImageLoader.displayImage("drawable://2130837719", reactionsHolder.imgUser);
					}
				}
				// Type like gets the liker icon and any other type gets the lover icon.
				if (reaction.reaction_type!=null){
					int drawable_url = (reaction.reaction_type.equals("like")) ? R.drawable.icon_liker : R.drawable.icon_lover;
					mImageLoader.displayImage("drawable://" + drawable_url, reactionsHolder.imgReaction);
				}
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Returns without drawing unless the post, user, song and holder are all present, and place is
	 * optional. The timestamp is set through the handler. The media button appears only when the
	 * song has a non-empty preview URL or key. Otherwise the song is marked ERROR and the
	 * not-available text is shown. The large image is used on high-density screens.
	 */
	public static void updateContent(final Post post, final User user, final Song song, final Place place, final LinkedHashMap<String,String> at_mentions, 
			final PostHolder holder, final Handler handler) {
		if (post == null || user == null || song == null || holder == null) {
			return;
		} else {
			holder.txtTrackName.setText(song.name);
			holder.txtTrackArtist.setText(song.artist_display_name);
			holder.txtUserName.setText(user.username);

			Runnable r = new Runnable() {
				@Override
				public void run() {
					holder.txtTimestamp.setText(STUtils.fuzzyDateShort(post.created_at,true));
				}
			};
			handler.post(r);

			if (place != null) {
				holder.txtGeo.setVisibility(View.VISIBLE);
				holder.txtGeo.setText("@"+ place.name);
			} else {
				holder.txtGeo.setVisibility(View.INVISIBLE);
			}

			// The description is shown and linkified only when non-empty, and post.description
			// must not be null.
			if (post.description.length() > 0) {
				holder.txtDescription.setText(post.description);
				holder.txtDescription.setVisibility(View.VISIBLE);

				// linkify description and at_mentions
				Linkifier.get().linkify(holder.txtDescription);
				Linkifier.get().linkifyMentions(holder.txtDescription, at_mentions);
			} else {
				holder.txtDescription.setVisibility(View.GONE);
			}

			if ((song.itunes != null && song.itunes.preview_url != null && song.itunes.preview_url.length() > 0) || 
					(song.rdio != null && song.rdio.key != null && song.rdio.key.length() > 0)) {
				holder.btnMedia.setVisibility(View.VISIBLE);
				holder.txtSongNotAvailable.setVisibility(View.GONE);
			} else {
				song.song_state = Song.SongState.ERROR;
				holder.btnMedia.setVisibility(View.GONE);
				holder.txtSongNotAvailable.setVisibility(View.VISIBLE);
			}

			holder.btnMedia.changeState(song.song_state);

			mImageLoader.displayImage((STApplication.isHighDensityScreen ? post.image_urls.large : post.image_urls.medium), holder.imgTrack);
			mImageLoader.displayImage(user.profile_image_urls.small, holder.imgUser,new OnLoadCircleImage());

			updateCounts(post, holder);
		}
	}

	/**
	 * Hides the whole row when comments, views, likes and loves are all zero. Each count is shown
	 * only when positive. Views go through getFormattedCount, while the others are plain integers.
	 */
	public static void updateCounts(Post post, PostHolder holder) {
		int total_count = (post.count.comments + post.count.views + post.count.likes + post.count.loves);

		if (total_count == 0) {
			holder.layout_counts.setVisibility(View.GONE);
		} else {
			holder.layout_counts.setVisibility(View.VISIBLE);

			if (post.count.views > 0) {
				holder.txtCountViews.setVisibility(View.VISIBLE);
				holder.txtCountViews.setText(STUtils.getFormattedCount(post.count.views));
			} else {
				holder.txtCountViews.setVisibility(View.GONE);
			}
			if (post.count.comments > 0) {
				holder.txtCountComments.setVisibility(View.VISIBLE);
				holder.txtCountComments.setText(Integer.toString(post.count.comments));
			} else {
				holder.txtCountComments.setVisibility(View.GONE);
			}
			if (post.count.loves > 0) {
				holder.txtCountLoves.setVisibility(View.VISIBLE);
				holder.txtCountLoves.setText(Integer.toString(post.count.loves));
			} else {
				holder.txtCountLoves.setVisibility(View.GONE);
			}
			if (post.count.likes > 0) {
				holder.txtCountLikes.setVisibility(View.VISIBLE);
				holder.txtCountLikes.setText(Integer.toString(post.count.likes));
			} else {
				holder.txtCountLikes.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The place text opens the map feed for that place, unless there is no place or the host is
	 * already a MapViewFeedFragment.
	 */
	public static void updateListeners(final Place place, final PostHolder holder, final STFragment fragment) {
		holder.txtGeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(fragment instanceof MapViewFeedFragment) && place != null) {
					Bundle bundle = new Bundle();
					bundle.putString("place_id", place.id);

					fragment.startFragment(MapViewFeedFragment.class, bundle);
				}
			}
		});
	}

	/**
	 * The more view is inflated on first use and reused after that. A boolean tag marks it as
	 * shown, and it displays the view count. A new ShareFragment replaces whatever is in
	 * fragment_share through the host's child fragment manager. The view then fades from alpha 0
	 * to 1.
	 */
	public static void displayMoreWindow(Post post, Song song, PostHolder holder, STFragment fragment, LayoutInflater inflater) {
		View shareView = holder.layout_more_content.findViewById(R.id.post_more_content);
		if (shareView== null) {
			shareView= inflater.inflate(R.layout.post_more_content, holder.layout_more_content, false);
			holder.layout_more_content.addView(shareView);
		}

		//Show layout, set
		shareView.setTag(R.id.abs__icon, Boolean.valueOf(true));
		TextView txtCount = (TextView) holder.layout_more_content.findViewById(R.id.txt_post_count);
		txtCount.setText("Views: "+STUtils.getFormattedCount(post.count.views));

		//Add ShareFragment to ShareView
		Fragment shareFragment = new ShareFragment(fragment, post, song, holder.layout_track);
		FragmentManager fm = fragment.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_share, shareFragment);
		ft.commit();
		shareView.setVisibility(View.VISIBLE);
		holder.layout_more_content.setVisibility(View.VISIBLE);
		ObjectAnimator animator = ObjectAnimator.ofFloat(shareView, "alpha", 0.0f, 1.0f);
		animator.start();
	}

	public static void hideMoreWindow(PostHolder holder) {
		// Expects displayMoreWindow to have run first, so that the more view exists.
		View shareView = holder.layout_more_content.findViewById(R.id.post_more_content);
		// The tag is set to false before the fade-out, and AutoHideAnimationListener is given the
		// view for the end of the animation.
		shareView.setTag(R.id.abs__icon, Boolean.valueOf(false));
		ObjectAnimator animator = ObjectAnimator.ofFloat(shareView, "alpha", 1.0f, 0.0f);
		animator.addListener(new AutoHideAnimationListener(shareView));
		animator.start();
	}

	/**
	 * Filled by getViewHolder and read by the static update helpers. A field whose view is absent
	 * from the layout stays null.
	 */
	public static class PostHolder {
		public TextView txtTrackName, txtTrackArtist, txtUserName, txtGeo;
		public TextView txtDescription, txtTimestamp, txtLikeMore, txtMoreComments;
		public TextView txtCountViews, txtCountComments, txtCountLikes, txtCountLoves;
		public TextView txtSongNotAvailable;
		public ImageView imgTrack, imgUser, imgReaction,imgBloom;
		public ImageView btnSmartPlay;
		public STReactionButton btnComment, btnLike, btnLove, btnShare;
		public STMediaButton btnMedia;
		public FrameLayout layout_more_content;
		public LinearLayout layout_comments, layout_reactions, layout_more_comments, layout_counts, layout_tagged_friends;
		public RelativeLayout layout_track;
		public TextView youtube_track_title;
		public ImageButton youtube_next,youtube_prev;
		public LinearLayout youtube_result_navigator;
		public View layout_separator;
	}

	///////////// youtube playback ////////
	public void playYouTubeClip(Song song) {

		// Searches by artist and track name, using empty strings when either is missing. The
		// result is applied only if the fragment still has its activity and view. A null id stores
		// null and starts nothing.
		String artist = "";
		String track = "";

		if (song.artist_display_name != null) {
			artist = song.artist_display_name;
		}
		if (song.name != null) {
			track = song.name;
		}

		YouTubeSearchRequest.getVideoId(getActivity(), artist, track, 15, new YouTubeSearchRequest.OnFinishListener() {
			@Override
			public void onFinish(JSONArray vA, String id) {
				if (PostFragment.this.mActivity != null && mHolder != null) {
					mVideoId = id;
					if (id != null) {
						initializeYouTubePlayer(vA);
					}
				}
			}
		}).execute();

		Instrumentation.fireSimple("user clicked youtube button");
	}

	/**
	 * Switches to another result. playerIsLoaded is cleared so initializeYouTubePlayer builds a
	 * new player for the chosen clip.
	 */
	public void playYouTubeClip(String videoId, JSONArray vA, int newPlaybackIndex) {
		mVideoId = videoId;
		playerIsLoaded = false;
		mPlaybackIndex = newPlaybackIndex;
		initializeYouTubePlayer(vA);
	}

	/**
	 * Always updates the navigator first. Without a loaded player, it removes any old player
	 * fragment, creates one initialized with the API key and this fragment as listener, and adds
	 * it into layout_more_content. Initialization is asynchronous, and onInitializationSuccess
	 * loads the clip. With a loaded player, only the return from fullscreen is handled: the clip
	 * reloads at the saved position and audio playback stops.
	 */
	public void initializeYouTubePlayer(final JSONArray vA) {

		showYouTubeNavigator(vA);

		if (!playerIsLoaded) {
			if (mYouTubePlayerSupportFragment != null) {
				getFragmentManager().beginTransaction().remove(mYouTubePlayerSupportFragment).commit();
			}
			mYouTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
			mYouTubePlayerSupportFragment.initialize(Constants.getC(getActivity(), "YOUTUBE_API_KEY"), this);

			STApplication.isWithinYouTubePlayback=true;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(mHolder.layout_more_content.getId(), mYouTubePlayerSupportFragment).commit();

			playerIsLoaded = true;

		} else {
			if (mComingBackFromFullscreen && mYoutubePlayer != null) {
				int millis=Persist.getInt(getActivity(), "YOUTUBE_LAST_PLAYBACK_MILLIS");
				mYoutubePlayer.loadVideo(mVideoId, millis);
				this.stop();
				Logger.e(TAG, "setting fullscreen back to false, seeking to millis " 
						+ millis);
				mComingBackFromFullscreen = false;
			}
		}

	}

	/**
	 * The title shows the position and the total, so index 2 of 15 results reads (3/15) followed
	 * by the title. If the entry has no title, the method returns before the navigator is shown.
	 * Prev and next are hidden when there is a single result. Tapping the title opens the results
	 * dialog.
	 */
	public void showYouTubeNavigator(final JSONArray vA) {

		String ytTitle;
		try {
			JSONObject entry = vA.getJSONObject(mPlaybackIndex);
			ytTitle = entry.getJSONObject("title").getString("$t");
		} catch (JSONException e1) {
			return;
		}

		mHolder.youtube_track_title.setText("(" + (mPlaybackIndex+1) + "/" + vA.length() + ") " + ytTitle);
		mHolder.youtube_track_title.setSelected(true);

		mHolder.youtube_result_navigator.setVisibility(View.VISIBLE);
		if (vA.length() == 1) {
			mHolder.youtube_prev.setVisibility(View.GONE);
			mHolder.youtube_next.setVisibility(View.GONE);
		} else {
			mHolder.youtube_prev.setVisibility(View.VISIBLE);
			mHolder.youtube_next.setVisibility(View.VISIBLE);
		}

		mHolder.youtube_track_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YouTubeResultsDialog yt_results_dialog = new YouTubeResultsDialog(PostFragment.this, vA);
				yt_results_dialog.show(getFragmentManager(),YouTubeResultsDialog.class.getCanonicalName());
			}
		});

		// Moves to the next result and wraps from the last to the first: index 14 of 15 becomes
		// 15, which equals the length, so it resets to 0. Then it updates the title and plays that
		// clip.
		mHolder.youtube_next.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				mPlaybackIndex++;
				if (mPlaybackIndex == vA.length()) mPlaybackIndex = 0;
				Logger.d(TAG,"playback index is now: " +mPlaybackIndex);

				mVideoId = YouTubeSearchRequest.getNextVideoId(getActivity(), vA, mPlaybackIndex);
				Logger.d(TAG, "Video id is now: ");

				String ytTitle;
				try {
					JSONObject entry = vA.getJSONObject(mPlaybackIndex);
					ytTitle = entry.getJSONObject("title").getString("$t");
				} catch (JSONException e1) {
					return;
				}

				mHolder.youtube_track_title.setText("(" + (mPlaybackIndex + 1) + "/" + vA.length() + ") " + ytTitle);
				mHolder.youtube_track_title.setSelected(true);
				playYouTubeClip(mVideoId, vA, mPlaybackIndex );				
			}
		});

		// Moves to the previous result and wraps from the first to the last: index 0 becomes -1
		// and is reset to length - 1, so 14 of 15. Then it updates the title and plays that clip.
		mHolder.youtube_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlaybackIndex--;
				if (mPlaybackIndex == -1) mPlaybackIndex = vA.length()-1;
				Logger.d(TAG,"playback index is now: " +mPlaybackIndex);
				mVideoId = YouTubeSearchRequest.getNextVideoId(getActivity(), vA, mPlaybackIndex);
				Logger.d(TAG, "Video id is now: ");

				String ytTitle;
				try {
					JSONObject entry = vA.getJSONObject(mPlaybackIndex);
					ytTitle = entry.getJSONObject("title").getString("$t");
				} catch (JSONException e1) {
					return;
				}

				mHolder.youtube_track_title.setText("(" + (mPlaybackIndex + 1) + "/" + vA.length() + ") " + ytTitle);
				mHolder.youtube_track_title.setSelected(true);
				playYouTubeClip(mVideoId, vA, mPlaybackIndex );				
			}
		});
	}

	/**
	 * Keeps the player, hides the progress, installs the fullscreen and state listeners, loads
	 * mVideoId from the start and stops audio playback so the two do not play together.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider arg0, YouTubePlayer player,
			boolean arg2) {

		mYoutubePlayer = player;
		hideModalProgress();

		mYoutubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
			@Override
			public void onFullscreen(boolean isFullscreen) {
				Logger.d(TAG, "inside onFullscreen with isFulscreen = " + isFullscreen + " and mIsFullscreen = " + String.valueOf(mIsFullscreen));
				try {
					if (PostFragment.this.mActivity != null) {
						// The player's own fullscreen is not used. On the first fullscreen event,
						// the position is saved, fullscreen is cancelled, the player pauses and
						// YouTubePlayerFullscreen starts with the video id. A later fullscreen
						// event while mIsFullscreen is set only clears the flag. A non-fullscreen
						// event seeks to the saved position and plays.
						if (isFullscreen) {
							if (mIsFullscreen) {
								mIsFullscreen = false;
							}else {
								mIsFullscreen = true;
								mYoutubePlayer.setFullscreen(false);
								mYoutubePlayer.pause();
								Persist.setInt(mActivity, "YOUTUBE_LAST_PLAYBACK_MILLIS",
										mYoutubePlayer.getCurrentTimeMillis());
								Intent i = new Intent(getActivity(), YouTubePlayerFullscreen.class);
								i.putExtra("videoId",mVideoId);
								mComingBackFromFullscreen = true;
								getActivity().startActivity(i);	

							}
						} else {
							mYoutubePlayer.seekToMillis(Persist.getInt(mActivity,"YOUTUBE_LAST_PLAYBACK_MILLIS"));
							mYoutubePlayer.play();
							Logger.e(TAG, "setting fullscreen back to false, seeking to millis " 
									+ Persist.getInt(getActivity(), "YOUTUBE_LAST_PLAYBACK_MILLIS"));
						}
					}

				}catch (IllegalStateException e) { 
					e.printStackTrace();
				}

			}

		});


		mYoutubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onAdStarted() { }
			@Override
			public void onError(YouTubePlayer.ErrorReason e) {

				// An overlay error removes the player, and any other error is ignored.
				if (e == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY) {
					removeYTFragment();
				}
			}
			@Override
			public void onLoading() { }
			@Override
			public void onLoaded(String arg0) {

				// Once a clip loads, a fragment view shorter than 400 pixels switches the player
				// to fullscreen, which goes through the fullscreen listener above.
				int viewHeight = 0;
				if (PostFragment.this.getView() != null) {
					viewHeight = PostFragment.this.getView().getHeight();
				}

				if (viewHeight > 0) {
					if (viewHeight < 400) {
						mYoutubePlayer.setFullscreen(true);
					}
				}
			}

			@Override
			public void onVideoEnded() { }
			@Override
			public void onVideoStarted() { }
		});

		mYoutubePlayer.loadVideo(mVideoId, 0);

		this.stop();
	}

	/**
	 * SERVICE_INVALID shows an upgrade toast and opens a market link to the YouTube app. A
	 * recoverable error shows the library's own dialog. Any other error shows its name in a toast.
	 */
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider arg0,YouTubeInitializationResult arg1) {
		Logger.d(TAG,"error " + arg1.name());

		if (arg1.equals(YouTubeInitializationResult.SERVICE_INVALID)) {
			Toast.makeText(getActivity(),getString(R.string.upgrade_youtube),Toast.LENGTH_LONG).show();
			Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.youtube"));
			getActivity().startActivity(i);
		} else if (arg1.isUserRecoverableError()) {
			arg1.getErrorDialog(getActivity(), 0).show();
		} else {
			String errorMessage = arg1.toString();
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any broadcast matching the registered filter removes the YouTube player.
	 */
	private class YouTubeEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Received broadcast for YouTube");
			removeYTFragment();
		}

	}

	/**
	 * Resets the playback flags first, so the next play always builds a new player. The fragment
	 * is removed and the player released only when both exist. IllegalStateException from the
	 * transaction is caught.
	 */
	public void removeYTFragment() {

		STApplication.isWithinYouTubePlayback = false;
		playerIsLoaded = false;

		Logger.e(TAG,"removing YouTube fragment");
		try{
			if (mYouTubePlayerSupportFragment != null && mYoutubePlayer != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(mYouTubePlayerSupportFragment).commit();
				if (mYoutubePlayer != null) {
					mYoutubePlayer.release();
				}
				mYouTubePlayerSupportFragment = null;
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
		System.gc();
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshSong();
	}



}
