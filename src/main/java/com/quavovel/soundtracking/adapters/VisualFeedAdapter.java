/*
 * Binds each post of a FeedResponse to a list row and drives the row's actions: audio playback
 * through the hosting STPlayerFragment, like and love reactions, a comment preview with
 * swipe-to-delete, sharing, and an inline YouTube player. getView looks up the post's user, song
 * and place in the response's id-keyed maps and fills the row through PostFragment helpers. It
 * then attaches listeners that close over that row's post, song and holder. Playback state lives
 * on each Song's song_state and in mLastPlayedSongPosition, so starting a song in one row resets
 * the song in the row played before it. Reactions and comment deletions change the model and views
 * first, then call the server and adjust when the STRequest callback fires. One YouTube child
 * fragment at a time is created by initializeYouTubePlayer, completed by onInitializationSuccess
 * and torn down by removeYTFragment.
 */
package com.quavovel.soundtracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.DeviceSingleton;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.YouTubePlayerFullscreen;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.dialogs.CommentListDialog;
import com.quavovel.soundtracking.dialogs.SmartPlayDialog;
import com.quavovel.soundtracking.dialogs.YouTubeResultsDialog;
import com.quavovel.soundtracking.fragments.HashtagFeedFragment;
import com.quavovel.soundtracking.fragments.MapViewFeedFragment;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.PostFragment.PostHolder;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.fragments.ReactionsFragment;
import com.quavovel.soundtracking.fragments.STPlayerFragment;
import com.quavovel.soundtracking.fragments.VisualFeedFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STRequest.OnFinishListener;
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
import com.quavovel.soundtracking.ui.STReactionButton;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Linkifier;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.DismissViewAnimationListener;
import com.quavovel.soundtracking.util.callbacks.DoubleTapTouchListener;
import com.quavovel.soundtracking.util.callbacks.Listeners;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;
import com.quavovel.soundtracking.util.interfaces.PostDeleter;
import com.quavovel.soundtracking.util.sharedialog.ShareHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VisualFeedAdapter extends BaseAdapter implements OnInitializedListener, PostDeleter{
	/**
	 * Holds the posts list plus users, songs and places maps keyed by id. getView reads song
	 * fields without a null check, so each post's song_id must resolve in songs.
	 */
	public FeedResponse mFeedResponse;
	private final ImageLoader mImageLoader;
	private final LayoutInflater mInflater;
	private final String mSelfUserId;
	private int mScrollState = 0;
	/**
	 * Row index of the song last started or resumed. It starts at 0, so onPause and the play
	 * handler treat post 0 as the last played row until another row is played.
	 */
	private int mLastPlayedSongPosition = 0;
	/**
	 * Set by the smart-play and comment click handlers before their dialogs open.
	 * showSmartPlayDialog reads the post at this index, and the YouTube results dialog receives
	 * it.
	 */
	private int mLastClickedPosition = 0;
	/**
	 * Row where the player fragment was last attached. getView keeps the player only for recycled
	 * rows within one position of it.
	 */
	private int mVideoLoadedAtPos = 0;
	/**
	 * Index into the current video search results. The navigator's next and prev handlers wrap it
	 * around the array length.
	 */
	private int mPlaybackIndex = 0;
	private String mVideoId = "";
	/**
	 * True from onInitializationSuccess until removeYTFragment finishes without its early return.
	 */
	private Boolean playerIsLoaded = false;
	public STPlayerFragment mFragment;
	public Context mContext;
	private Handler mHandler;
	public Boolean TIMER_PAUSED = true;	
	public Timer playbackProgress;
	// vars for youtube fullscreen business
	private Boolean mIsFullscreen = false;
	/**
	 * Set when the fullscreen activity is launched. initializeYouTubePlayer's else branch then
	 * reloads the video at the persisted playback position and clears it.
	 */
	private Boolean mComingBackFromFullscreen = false;
	/**
	 * Not assigned anywhere in this class, so it keeps its default of 0 when passed to loadVideo.
	 */
	private int millis;
	long last_touch =  0;
	private YouTubePlayerSupportFragment youTubePlayerSupportFragment;
	private YouTubePlayer ytp;
	private static final String TAG = "VisualFeedAdapter";
	
	/**
	 * Takes the Context, inflater and a Handler from the fragment's activity and the current
	 * thread. The fragment must therefore be attached when the adapter is built. The user id
	 * persisted under "id" is later compared against reaction authors.
	 */
	public VisualFeedAdapter(final VisualFeedFragment frag, FeedResponse feedResponse) {
		mFragment = frag;
		mContext = mFragment.getActivity();
		mInflater = (LayoutInflater) frag.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		mFeedResponse = feedResponse;
		mSelfUserId = Persist.getString(mContext, "id");
		mHandler = new Handler();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Marks the last played song as idle and redraws, so rows no longer show it as playing after
	 * the host pauses. The size check guards against the feed having shrunk since the song was
	 * played.
	 */
	public void onPause(){
		if(mFeedResponse.posts !=null && mFeedResponse.posts.size()>0 && mLastPlayedSongPosition < mFeedResponse.posts.size()){
			if(mLastPlayedSongPosition >= 0){ // if a song is loaded
				String song_id = mFeedResponse.posts.get(mLastPlayedSongPosition).song_id;
				mFeedResponse.songs.get(song_id).song_state = Song.SongState.NULL;
				notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PostHolder holder;
		if (convertView == null) {
			try {
				// On OutOfMemoryError a collection is requested and inflation is tried once more.
				// A second failure propagates to the caller.
				convertView = mInflater.inflate(R.layout.post, null);
			} catch (OutOfMemoryError oome) {
				System.gc();
				convertView = mInflater.inflate(R.layout.post, null);
			}
			holder = PostFragment.getViewHolder(convertView);
			// Only rows inflated in this branch get txtGeo disabled inside a map feed.
			if (mFragment instanceof MapViewFeedFragment)
				holder.txtGeo.setEnabled(false);
			convertView.setTag(holder);
		} else {
			// While a player is loaded, a recycled view is kept only for the player's row and its
			// two neighbours. For example, with the video at 5, rows 4, 5 and 6 reuse their view.
			// A view recycled for row 8 unloads the player and is replaced by a freshly inflated
			// row.
			if (playerIsLoaded){
				int posfudge = 1;
				if(position == (mVideoLoadedAtPos - posfudge) || position == (mVideoLoadedAtPos + posfudge) || position == mVideoLoadedAtPos){
					// this is the correct contentFrameLayout, reuse it
					holder = (PostHolder) convertView.getTag();
					holder.youtube_result_navigator.setVisibility(View.GONE);
				}else{
					removeYTFragment();
					convertView = mInflater.inflate(R.layout.post, null);
					holder = PostFragment.getViewHolder(convertView);
					convertView.setTag(holder);
				}
			}else{
				holder = (PostHolder) convertView.getTag();
				holder.youtube_result_navigator.setVisibility(View.GONE);
			}
		}
		// Each related object is found by the id the post carries. Any missing user, song or place
		// comes back null from its map.
		final Post post = mFeedResponse.posts.get(position);
		final User user = mFeedResponse.users.get(post.user_id);
		final Song song = mFeedResponse.songs.get(post.song_id);
		final Place place = mFeedResponse.places.get(post.place_id);
		
		PostFragment.equalizeHeightOfTrack(holder);
		
		//setup player button state
		PostFragment.updateContent(post, user, song, place, mFeedResponse.at_mentions, holder, mHandler);
		// Sets the media button from the model state, so a recycled view does not keep the
		// previous post's button look.
		holder.btnMedia.changeState(song.song_state);
		
		//------------------------------------------------------
		//LISTENERS
		//-----------------------------------------------------
		OnClickListener profileListener = new OnClickListener() {
			public void onClick(View arg0) {
				// Does nothing inside ProfileFragment, so tapping a name there does not stack
				// another profile.
				if (!(mFragment instanceof ProfileFragment)) {
					Bundle bundle = new Bundle();
					bundle.putString("user_id", user.id);
					bundle.putString("username", user.username);
					bundle.putString("name", user.name);
					bundle.putString("user_image", user.profile_image_urls.small);
					mFragment.startFragment(ProfileFragment.class, bundle);
		            Instrumentation.fireSimple("user clicked profile from visual feed");
				}
			}
		};
		
		OnClickListener reactionsListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.e(TAG, post.reactions.toString());
				Bundle bundle = new Bundle();
				bundle.putString("POST_ID", post.id);
				mFragment.startFragment(ReactionsFragment.class, bundle);
	            Instrumentation.fireSimple("user clicked likers & lovers row from visual feed");
			}
		};
		
		final PostHolder holder1 = holder;
		// A selected button triggers an unreact only once it holds the server's reaction id. A
		// reaction whose request is still pending therefore cannot be undone.
		final View.OnClickListener reactionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				STReactionButton button = (STReactionButton) v;
				if (!button.isSelected())
					reactPost(post, holder1, button);
				else 
					if (button.getReactionId() != null)
						unReactPost(post, holder1, button);
			}
		};
		
		OnClickListener smartPlayButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stupid scrolling hack
				if ((mFragment instanceof ProfileFragment)
						|| (mFragment instanceof MapViewFeedFragment)
					    || (mFragment instanceof HashtagFeedFragment))
					((VisualFeedFragment) mFragment).mListView.setSelection(position + 1);
				else
					((VisualFeedFragment) mFragment).mListView.setSelection(position);

				// Must be set before showSmartPlayDialog, which reads the post at
				// mLastClickedPosition, not at position.
				mLastClickedPosition = position;
				showSmartPlayDialog(holder1);
	            Instrumentation.fireSimple("user clicked smart play from visual feed");

			}
		};
		
		OnClickListener shareButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            Instrumentation.fireSimple("user clicked share button from visual feed");

				// Passes this adapter as the PostDeleter, so a confirmed delete ends in
				// removePostById and the row leaves the list.
				DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PostFragment.deletePost(mFragment, post, VisualFeedAdapter.this);
						}
					};
				
				ShareHelper helper = new ShareHelper(mFragment, post, song, holder1.layout_track, deleteClickListener);
				helper.share();
			}
		};
		
		OnClickListener commentListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLastClickedPosition = position;
				showCommentDialog(post);
	            Instrumentation.fireSimple("user clicked a comment from visual feed");
			}
		};
		
		// define something to do after playback finishes
		MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Returns the song to idle and stops the player fragment when playback reaches its
				// end.
				song.song_state = Song.SongState.NULL;
				mFragment.stop();
				holder1.btnMedia.changeState(song.song_state);			
			}
		};
		// define something to do after music is prepped
		STPlayerFragment.OnMusicPreppedListener onMusicPreppedListener = mFragment. new OnMusicPreppedListener() {
			@Override
			public void onMusicPrepped() {	
				// Redraws the whole list rather than a single button, so whichever row currently
				// shows this song picks up PLAYING.
				song.song_state = Song.SongState.PLAYING;
				notifyDataSetChanged();	
			}
		};
		// define what to do do when the play button is clicked
		OnClickListener mediaControlListener = new OnClickListener(){
			@Override
			public void onClick(final View v) {
				// Switching rows resets the previously played song to idle and stops the player
				// before this row's song is handled. The size check covers a feed that has shrunk
				// since.
				if(mLastPlayedSongPosition != position){
					if(mLastPlayedSongPosition < mFeedResponse.posts.size()){
						String last_song_id = mFeedResponse.posts.get(mLastPlayedSongPosition).song_id;
						mFeedResponse.songs.get(last_song_id).song_state = Song.SongState.NULL;
					}
					mFragment.stop();
					notifyDataSetChanged();
				}
				// Clicks during BUFFERING are ignored. Otherwise NULL moves to BUFFERING and
				// starts playback, PLAYING moves to PAUSED, and PAUSED moves back to PLAYING. For
				// example, a first tap gives BUFFERING, then onMusicPrepped sets PLAYING, and a
				// second tap sets PAUSED.
				if (song.song_state != Song.SongState.BUFFERING) {
					if (song.song_state == Song.SongState.NULL) {
						STRequest.userClickedPlay(mContext, post.id, null).execute();
						song.song_state = Song.SongState.BUFFERING;
						mLastPlayedSongPosition = position;
						mFragment.play(onCompletionListener, onMusicPreppedListener, song);
			            Instrumentation.fireSimple("user played a post from visual feed");
					} else if (song.song_state == Song.SongState.PLAYING) {
						// pause media
						song.song_state = Song.SongState.PAUSED;
						mFragment.pause();
			            
					} else if (song.song_state == Song.SongState.PAUSED) {
						song.song_state = Song.SongState.PLAYING;
						mLastPlayedSongPosition = position;
						mFragment.resume();
					} else
						song.song_state = Song.SongState.ERROR;
					holder1.btnMedia.changeState(song.song_state);	
				}
			}
		};
		
		
		holder.imgUser.setOnClickListener(profileListener);
		holder.txtUserName.setOnClickListener(profileListener);
		holder.layout_reactions.setOnClickListener(reactionsListener);
		holder.btnLike.setOnClickListener(reactionListener);
		holder.btnLove.setOnClickListener(reactionListener);
		holder.btnComment.setOnClickListener(commentListener);
		holder.layout_more_comments.setOnClickListener(commentListener);
		holder.btnMedia.setOnClickListener(mediaControlListener);
		holder.btnSmartPlay.setOnClickListener(smartPlayButtonListener);
		holder.btnShare.setOnClickListener(shareButtonListener);
		holder.btnLike.setOnLongClickListener(Listeners.longClickTipsListener);
		holder.btnLove.setOnLongClickListener(Listeners.longClickTipsListener);
		holder.btnComment.setOnLongClickListener(Listeners.longClickTipsListener);
		holder.btnShare.setOnLongClickListener(Listeners.longClickTipsListener);
		// The inner handler returns true for each event it gets, so the track image consumes the
		// touches passed to it.
		holder.imgTrack.setOnTouchListener(DoubleTapTouchListener.create(new View.OnTouchListener() {
            
			@Override
            public boolean onTouch(View v, MotionEvent event) {
				// custom single / double tap actions: single tap likes, double tap loves
				if (event.getAction() == 124076833) {
					if (!holder1.btnLike.isSelected())
						reactPost(post, holder1, holder1.btnLike);
					else if (holder1.btnLike.getReactionId() != null)
						unReactPost(post, holder1, holder1.btnLike);
						
				}
				else if (event.getAction() == 124076834) {
					if (!holder1.btnLove.isSelected())
						reactPost(post, holder1, holder1.btnLove);
					else if (holder1.btnLove.getReactionId() != null)
						unReactPost(post, holder1, holder1.btnLove);
				}
				return true;
            }
        }));
		
				
		//------------------------------------------------------
		//UPDATES
		//-----------------------------------------------------
		//BUTTONS
		PostFragment.updateShareState(holder);
		// Reactions, tagged friends, buttons, content and place listeners are refreshed on every
		// bind, because the holder may come from another post.
		PostFragment.updateReactions(post, holder, mFeedResponse, mContext);
		PostFragment.updateTaggedFriends(post, holder, mFeedResponse, mFragment);
		PostFragment.updateButtons(post, holder, mFeedResponse, mContext);
		PostFragment.updateContent(post, user, song, place, mFeedResponse.at_mentions, holder, mHandler);	
		PostFragment.updateListeners(place, holder, mFragment);
		//Comments
		updateComments(post, holder);
		//Separator
		updateSeparator(position, holder);
		return convertView;
	}
	
	/**
	 * Only the last row hides its separator. With 10 posts, position 9 hides it and positions 0 to
	 * 8 show it.
	 */
	private void updateSeparator(int position, PostHolder holder){
		if(position == mFeedResponse.posts.size()-1){
			holder.layout_separator.setVisibility(View.GONE);
		}else{
			holder.layout_separator.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills the fixed comment rows in layout_comments. The number of rows comes from the layout's
	 * child count, and the total comes from post.count.comments. For example, 5 comments with 3
	 * rows show the last three comments and a "show 2 more" line.
	 */
	private void updateComments(final Post post, final PostHolder holder) {
		CopyOnWriteArrayList<Comment> comments = post.comments;
		int comment_count = post.count.comments;
		int max_comment_count = holder.layout_comments.getChildCount();
		
		if (comment_count == 0) {
			// clean up view comments
			holder.layout_comments.setVisibility(View.GONE);
			holder.layout_more_comments.setVisibility(View.GONE);			
		} else {
			holder.layout_comments.setVisibility(View.VISIBLE);
			// Only the surplus beyond the available rows is announced. A surplus of 1 uses the
			// singular string, and larger values are formatted into the plural one.
			int more_comments_count = comment_count - max_comment_count;
			if (more_comments_count > 0) {
				if (more_comments_count == 1)
					holder.txtMoreComments.setText(mContext.getString(R.string.show_1_more_comment));
				else {
					String text = String.format(
							mContext.getString(R.string.show_more_comments), more_comments_count);
					holder.txtMoreComments.setText(text);
				}
				holder.layout_more_comments.setVisibility(View.VISIBLE);
			}else{
				holder.layout_more_comments.setVisibility(View.GONE);
			}
			for (int i = 0; i < max_comment_count; i++) {
				View v = holder.layout_comments.getChildAt(i);
				if (i >= comment_count) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
					int comment_position;
					// When the list holds more than three comments, row i shows comments[size - 3
					// + i]. For example, size 5 gives indices 2, 3 and 4, oldest first.
					if (comments.size() > 3)
						comment_position = comments.size() - 3 + i;
					else
						comment_position = i;
					
					Comment comment;
					if (comments.size() > comment_position)
						comment = comments.get(comment_position);
					else
						comment = null;
					
					if(comment != null) {
						User user = mFeedResponse.users.get(comment.user_id);
						
						final CommentViewHolder commentsHolder;
						// Each comment row caches its views in its tag the first time it is bound,
						// and reuses them on later binds.
						if (v.getTag() == null) {
							commentsHolder = new CommentViewHolder();
							commentsHolder.imgUser = (ImageView) v.findViewById(R.id.comment_img);
							commentsHolder.txtUserName = (TextView) v.findViewById(R.id.comment_username);
							commentsHolder.txtComment = (TextView) v.findViewById(R.id.comment_comment);
							commentsHolder.txtTimeStamp = (TextView) v.findViewById(R.id.comment_time);
							v.setTag(commentsHolder);
						} else {
							commentsHolder = (CommentViewHolder) v.getTag();
						}
						
						// Swipe-to-delete is attached only when the viewer wrote the post or the
						// comment.
						if (post.user_id.equals(UserSingleton.getUserId(mContext))
								|| comment.user_id.equals(UserSingleton.getUserId(mContext))) {
							final Comment comment1 = comment;
							v.setOnTouchListener(new SwipeDismissTouchListener(
									mContext, v, null,
									new SwipeDismissTouchListener.OnDismissCallback() {
									@Override
									public void onDismiss(View view, Object token) {
										// The comment is removed from the model and the list is
										// redrawn before the server call. The request is then sent
										// with the post and comment ids.
										final Comment comment = comment1;
										if (comment != null) {
											removeCommentById(post.id, comment.id);
											Instrumentation.fireKeyValue("user is deleting a comment", "initiate deleting comment", comment.id);
											STRequest.deleteComment(mFragment.getActivity(), post.id, comment.id,
													new OnFinishListener() {								
												@Override
												public void onFinish(STResponse resp) {
													// A body containing "error" or equal to "NET_ERR"
													// counts as failure. Only success restores the row's
													// layout size and flags feeds and profile for
													// refresh.
													if (!resp.body.contains("error") && !"NET_ERR".equals(resp.body)) {
														Instrumentation.fireKeyValue("user is deleting a comment", "success deleting comment", comment.id);
														v.setLayoutParams(new LinearLayout.LayoutParams(
																LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
														STApplication app = (STApplication) mContext.getApplicationContext();
														app.UPDATE_FEEDS = true;
														app.UPDATE_PROFILE = true;
													} else {
														// there was an error
														Instrumentation.fireKeyValue("user is deleting a comment", "error deleting comment", resp.body);
													}
												}
											}).execute();
										}
									}
							}));
						} else {
							// Cleared explicitly because rows are reused, and a row that once
							// allowed swiping would keep its old handler.
							v.setOnTouchListener(null);
						}
						
						String user_name;
						String user_image;
						// When the comment's author is not in the response's users map, the name
						// and picture stored in preferences under USERNAME and USER_PICTURE are
						// shown instead.
						if (user != null) {
							user_name = user.username;
							user_image = user.profile_image_urls.small;
						}
						else {
							user_name = Persist.getString(mContext, "USERNAME");
							user_image = Persist.getString(mContext, "USER_PICTURE");
						}
							
						commentsHolder.txtUserName.setText(user_name);
						commentsHolder.txtComment.setText(STUtils.removeEndingBackLines(comment.body));
						final CommentViewHolder holder1 = commentsHolder;
						final Comment comment1 = comment;
						
						Runnable r = new Runnable() {
							@Override
							public void run() {
								holder1.txtTimeStamp.setText(STUtils.fuzzyDateShort(comment1.created_at, false));
							}
						};
						// The timestamp text is set later, on the thread of the Handler created in
						// the constructor, not during this bind.
						mHandler.post(r);

						Linkifier.get().linkify(commentsHolder.txtComment);
						Linkifier.get().linkifyMentions(commentsHolder.txtComment, mFeedResponse.at_mentions);
						mImageLoader.displayImage(user_image, commentsHolder.imgUser, new OnLoadCircleImage());
						View.OnClickListener commentListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("user_id", comment1.user_id);
								mFragment.startFragment(ProfileFragment.class, bundle);
							}
						};
						commentsHolder.txtUserName.setOnClickListener(commentListener);
						commentsHolder.imgUser.setOnClickListener(commentListener);
					}
				}
			}
		}
	}
	
	/**
	 * Adds a like or love, updating counts, animation and button state before the request. The
	 * server's answer then either swaps in the real reaction or undoes every local change.
	 */
	private void reactPost(final Post post, final PostHolder holder, final STReactionButton button) {
		// A post may carry only one reaction from the viewer. If either button is already
		// selected, only a toast is shown.
		if (!(holder.btnLike.isSelected() || holder.btnLove.isSelected())) {
			String reaction_type;
			if (button.getId() == R.id.button_like)
				reaction_type = "like";
			else 
				reaction_type = "love";
			
			if (button.getId() == R.id.button_like) {
				post.count.likes++;
				holder.imgReaction.setImageResource(R.drawable.like_white);
	            Instrumentation.fireSimple("user liked a post from visual feed");

			} else if (button.getId() == R.id.button_love) {
				post.count.loves++;
				holder.imgReaction.setImageResource(R.drawable.love_white);
	            Instrumentation.fireSimple("user loved a post from visual feed");

			} 
			
			holder.imgReaction.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.react_post_animation);
			animation.setAnimationListener(new DismissViewAnimationListener(holder.imgReaction));
			holder.imgReaction.startAnimation(animation);
				
			button.select(true);
			// Clicks stay blocked until the server answers. An error re-enables them; success
			// does only if the button is still selected.
			button.setClickable(false);
			// A placeholder reaction keeps the reactions row current until the server replies. On
			// failure it is removed by identity.
			final Reaction tmpReaction = Reaction.getTemporaryReaction(post.id, reaction_type, mSelfUserId);
			post.reactions.add(tmpReaction);
			PostFragment.updateReactions(post, holder, mFeedResponse, mContext);
			mFragment.initProgress();
			STRequest.reactPost(mFragment.getActivity(), post.id, reaction_type, 
					new OnFinishListener() {								
				@Override
				public void onFinish(STResponse resp) {
					mFragment.stopProgress();
					// A non-null response with a code outside STResponse.ErrorCodes takes the
					// success branch.
					if (resp != null && !STResponse.ErrorCodes.contains(resp.code)) {
						if (button.isSelected())
							button.setClickable(true);
						// On success the last entry in post.reactions is dropped as the
						// placeholder, then the parsed reaction is added and stored in
						// current_user.reactions under its post id.
						Reaction reaction = Reaction.getFromJson(resp.body);
						if (post.reactions.size() > 0)
							post.reactions.remove(post.reactions.size() - 1);
						if (reaction != null) {
							post.reactions.add(reaction);
							mFeedResponse.current_user.reactions.put(reaction.post_id, reaction);
							PostFragment.updateReactions(post, holder, mFeedResponse, mContext);
						}
						if (reaction != null)
							button.setReactionId(reaction.id);
					} else {
						boolean notFound = false;
						// A 404 means the post is gone: the feed is refreshed and the "deleted"
						// toast replaces the cannot-like or cannot-love toast. The counts are
						// still rolled back.
						if (resp != null && 404 == resp.code) {
							notFound = true;
							mFragment.onRefresh();
							Toast.makeText(mContext, mContext.getString(R.string.post_is_deleted), Toast.LENGTH_SHORT).show();
						}
						
						if (button.getId() == R.id.button_like) {
							if (!notFound)
								Toast.makeText(mContext, mContext.getString(R.string.cant_like), Toast.LENGTH_SHORT).show();
							post.count.likes--;
						} else if (button.getId() == R.id.button_love) {
							if (!notFound)
								Toast.makeText(mContext, mContext.getString(R.string.cant_love), Toast.LENGTH_SHORT).show(); 
							post.count.loves--;
						} 
						button.select(false);
						button.setClickable(true);
						post.reactions.remove(tmpReaction);
						PostFragment.updateReactions(post, holder, mFeedResponse, mContext);
					}
				}
			}).execute();
		} else {
			// otherwise issue with feedback that one cannot double like a post
			Toast.makeText(mContext, mContext.getString(R.string.you_cannot_love_and_like),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes the viewer's reaction locally before the request is sent. The reply is not checked,
	 * so a failed request leaves the local removal in place.
	 */
	private void unReactPost(final Post post, final PostHolder holder, final STReactionButton button) {
		if (button.getId() == R.id.button_like)
			post.count.likes--;
		else if (button.getId() == R.id.button_love)
			post.count.loves--;
		
		button.select(false);
		button.setClickable(false);
		if (!(mFeedResponse.current_user.reactions == null) && (mFeedResponse.current_user.reactions.containsKey(post.id)))
			mFeedResponse.current_user.reactions.remove(post.id);
		
		// Removes every reaction whose user_id is the viewer's. The i-- keeps the index on the
		// element that slides into the freed slot. For example, [self, self, other] becomes
		// [other].
		for (int i = 0; i < post.reactions.size(); i++) {
			Reaction reaction = post.reactions.get(i);
			if (reaction != null && reaction.user_id != null && reaction.user_id.equals(mSelfUserId))
				post.reactions.remove(i--);
		}
		
		PostFragment.updateReactions(post, holder, mFeedResponse, mContext);	
		mFragment.initProgress();
		STRequest.unReactPost(mContext, post.id, 
				button.getReactionId(), new OnFinishListener() {								
			@Override
			public void onFinish(STResponse resp) {
				mFragment.stopProgress();
				// The reaction id is cleared whatever the outcome. The button becomes clickable
				// again only if it was not reselected meanwhile.
				button.setReactionId(null);
				if (!button.isSelected())
					button.setClickable(true);
			}
		}).execute();
	}
	
	/**
	 * Replaces the whole response and redraws. Row positions then refer to the new posts list.
	 */
	public void updateFeedResponse(FeedResponse response) {
		mFeedResponse = response;
		notifyDataSetChanged();
	}
	
	public void clearAllPlaying() {
	}
	
	/**
	 * Returns 0 while the response has no posts list, so the list shows no rows instead of
	 * failing.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (mFeedResponse.posts != null)
			count = mFeedResponse.posts.size();
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		return mFeedResponse.posts.get(position);
	}

	/**
	 * Uses the position as the id, so ids shift whenever a post is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

    public static class ReactionViewHolder {
        public ImageView imgUser;
        public ImageView imgReaction;
    }
	
	public static class CommentViewHolder {
		public ImageView imgUser;
		public TextView txtUserName;
		public TextView txtTimeStamp;
		public TextView txtComment;
	}
	
	/**
	 * Stops at the first match and resets the comment count to the list size. updateComments then
	 * works from the remaining list.
	 */
	public void removeCommentById(String postId, String commentId) {
		Post post = mFeedResponse.getPostById(postId);
		for (Comment comment : post.comments) {
			if (comment.id.equals(commentId)) {
				post.comments.remove(comment);
				post.count.comments = post.comments.size();
				notifyDataSetChanged();
				break;
			}
		}
	}
				
	@Override
	public void removePostById(String postId) {
		ArrayList<Post> postList = mFeedResponse.posts;
		for(Post post : postList) {
			if(post.id.equals(postId)) {
				postList.remove(post);
				updateFeedResponse(mFeedResponse);
				break;
			}
		}
	}
	
	
	/**
	 * Uses the same one-row shift for profile, map and hashtag feeds as the smart-play handler and
	 * the YouTube navigator. All three must stay in step.
	 */
	protected void scrollToPosition(int position) {
		// stupid scrolling hack
		if ((mFragment instanceof ProfileFragment)
				|| (mFragment instanceof MapViewFeedFragment)
			    || (mFragment instanceof HashtagFeedFragment))
			((VisualFeedFragment) mFragment).mListView.smoothScrollToPosition(position + 1);
		else
			((VisualFeedFragment) mFragment).mListView.smoothScrollToPosition(position);
	}
	
	/**
	 * Looks the post up by mLastClickedPosition, so that index must be set first. The post's song
	 * is passed along, or null if the post is missing.
	 */
	private void showSmartPlayDialog(PostHolder ph) {
		final Post post = mFeedResponse.posts.get(mLastClickedPosition);
		Song song = null;
		if (post != null) {
			song = mFeedResponse.songs.get(post.song_id);
		}
		
		SmartPlayDialog smartplay_dialog = new SmartPlayDialog(VisualFeedAdapter.this, song, post, mLastClickedPosition, ph);
		smartplay_dialog.show(mFragment.getFragmentManager(), SmartPlayDialog.class.getCanonicalName());
	}
	
	
	private void switchMoreWindow(final int position, final PostHolder holder) {
		// The share button's selected state is the open/closed flag for the more window, and each
		// call flips it.
		boolean isShown = !holder.btnShare.isSelected();
		holder.btnShare.setSelected(isShown);
		final Post post = mFeedResponse.posts.get(position);
		final Song song = mFeedResponse.songs.get(post.song_id);
		
		
    	if (isShown) {
    		int[] location={0,0};
    		holder.layout_track.getLocationOnScreen(location);
    		int y = location[1];
    		// If the track's top on screen is above the action bar's bottom edge, the list is
    		// scrolled so the row is brought back into view.
    		int extra = DeviceSingleton.get().getActionBarHeight((STActivity) mFragment.getActivity());
    		if (y < extra){
    			scrollToPosition(position);
    		}
    		// Any running player is torn down before the more window is drawn.
    		removeYTFragment();
    		PostFragment.displayMoreWindow(post, song, holder, mFragment, mInflater);
    		Button btn_delete = (Button) holder.layout_more_content.findViewById(R.id.btn_delete);
	    	// Only the post's author gets the delete action. Other users see the button relabelled
	    	// with an empty click handler.
	    	if (post.user_id.equals(UserSingleton.getUserId(mContext))) {
    			btn_delete.setVisibility(View.VISIBLE);
    			btn_delete.setText("Delete Post");
    			btn_delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PostFragment.deletePost(mFragment, post, VisualFeedAdapter.this);
					}
				});
    		} else {
    			btn_delete.setVisibility(View.GONE);
    			btn_delete.setText("Flag as Inappropriate");
    			btn_delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
    		}
    	} else {
    		PostFragment.hideMoreWindow(holder);
		
    	}
	}
	
	private void showCommentDialog(Post post) {
		CommentListDialog comment_list_fragment = new CommentListDialog(mFragment, this, mFeedResponse, post);
		comment_list_fragment.show(mFragment.getActivity().getSupportFragmentManager(), CommentListDialog.class.getCanonicalName());
	}
	
	
	/**
	 * Searches for videos matching the song's artist and title, with null fields sent as empty
	 * strings. The modal progress shown here is hidden in the callback.
	 */
	public void playYouTubeClip(Song song, int pos, PostHolder ph) {
		mFragment.showModalProgress();
		String artist = "";
		String track = "";
		if (song.artist_display_name != null){
			artist = song.artist_display_name;
		}
		if (song.name != null){
			track = song.name;
		}
		YouTubeSearchRequest.getVideoId((Activity) mContext, artist, track, 15, new YouTubeSearchRequest.OnFinishListener() {
			@Override
			public void onFinish(JSONArray videos, String id) {
				mFragment.hideModalProgress();
				// With a null id the search ends after hiding the progress, and no player is
				// created. Otherwise the results start at index 0.
				if (id != null){
					mVideoId = id;
					mPlaybackIndex = 0;
					Logger.d(TAG, "Got id " + id + " and an array of " + videos.length() + " videos");
					initializeYouTubePlayer(pos, videos, ph);
				}
			}
		}).execute();
		Instrumentation.fireSimple("user clicked youtube button");
	}

	/**
	 * Entry point for picking a specific result. It sets the video and index that
	 * initializeYouTubePlayer and showYouTubeNavigator read.
	 */
	public void playYouTubeClip(String videoId, int pos, JSONArray vids, PostHolder ph, int newPlaybackindex) {
		mVideoId = videoId;
		mPlaybackIndex = newPlaybackindex;
		try {
			initializeYouTubePlayer(pos, vids, ph);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void initializeYouTubePlayer(int pos, JSONArray videos, PostHolder holder) {
		Logger.d(TAG, "Position = " + pos);
		// removeYTFragment resets playerIsLoaded unless its fragment removal threw. So the else
		// branch below runs only after that early return.
		removeYTFragment();
		showYouTubeNavigator(videos, holder, pos);
		if (!playerIsLoaded){
			youTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
			// The adapter itself receives the initialization callbacks. The video is loaded in
			// onInitializationSuccess, not here.
			youTubePlayerSupportFragment.initialize(Constants.getC(mContext, "YOUTUBE_API_KEY"), this);
			
		    FragmentManager fragmentManager = mFragment.getChildFragmentManager();
		    FragmentTransaction ft = fragmentManager.beginTransaction();
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    // The container is found by id in the host fragment's own view hierarchy, not through
		    // the holder passed in.
		    ft.replace(R.id.fl_more_content, youTubePlayerSupportFragment).commit();
		    // Recorded so getView knows which recycled rows may keep the player.
		    mVideoLoadedAtPos = pos;
		    STApplication.isWithinYouTubePlayback = true;
		    Logger.d(TAG, "properFrame is NOT null");
		}else{
			if (mComingBackFromFullscreen && ytp != null) {
				// Resumes the video at the time persisted when the fullscreen activity was
				// launched, and stops any audio.
				int millis = Persist.getInt(mContext, "YOUTUBE_LAST_PLAYBACK_MILLIS");
				ytp.loadVideo(mVideoId, millis);
				mFragment.stop();
				Logger.e(TAG, "setting fullscreen back to false, seeking to millis " + millis);
				mComingBackFromFullscreen = false;
			}
		}
	}
	
	/**
	 * Shows "(index/total) title" for the current result and wires the title and arrow buttons. If
	 * the title cannot be read, it returns before anything is shown or wired.
	 */
	public void showYouTubeNavigator(final JSONArray videos, final PostHolder ph, final int lastPos){
		LinearLayout ll = ph.youtube_result_navigator;
		final TextView title = ph.youtube_track_title;
		ImageButton prev = ph.youtube_prev;
		ImageButton next = ph.youtube_next;
		String ytTitle;
		try {
			// Each result is expected to hold its title as a "title" object with a "$t" string.
			ytTitle = videos.getJSONObject(mPlaybackIndex).getJSONObject("title").getString("$t");
		} catch (JSONException e1) {
			return;
		}
		// The label is 1-based. For example, index 0 of 15 results reads "(1/15) …".
		title.setText("(" + (mPlaybackIndex + 1) + "/" + videos.length() + ") " + ytTitle);
		title.setSelected(true);
		ll.setVisibility(View.VISIBLE);
		// A single result hides both arrows.
		if (videos.length() == 1){
			prev.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
		}
		title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				YouTubeResultsDialog yt_results_dialog = new YouTubeResultsDialog(VisualFeedAdapter.this, videos, mLastClickedPosition, ph);
				yt_results_dialog.show(mFragment.getFragmentManager(), YouTubeResultsDialog.class.getCanonicalName());
			}
		});	
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlaybackIndex++;
				String ytTitle;
				// Wraps past the end. For example, with 15 results, index 14 plus one reaches 15
				// and becomes 0.
				if (mPlaybackIndex == videos.length())
					mPlaybackIndex = 0;
				Logger.d(TAG, "playback index is now: " + mPlaybackIndex);
				mVideoId = YouTubeSearchRequest.getNextVideoId(mContext, videos, mPlaybackIndex);
				try {
					ytTitle = videos.getJSONObject(mPlaybackIndex).getJSONObject("title").getString("$t");
				} catch (JSONException e) {
					return;
				}
				title.setText("(" + (mPlaybackIndex + 1) + "/" + videos.length() + ") " + ytTitle);
				title.setSelected(true);
				boolean isProfile = mFragment instanceof ProfileFragment;
				boolean isMap = mFragment instanceof MapViewFeedFragment;
				boolean isHashtag = mFragment instanceof HashtagFeedFragment;
				if (isProfile || isMap || isHashtag)
					((VisualFeedFragment) mFragment).mListView.setSelection(lastPos + 1);
				else
					((VisualFeedFragment) mFragment).mListView.setSelection(lastPos);
				// Replays through playYouTubeClip, which tears down and rebuilds the player for
				// the new video.
				playYouTubeClip(mVideoId, lastPos, videos, ph, mPlaybackIndex);
			}
		});
		
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlaybackIndex--;
				String ytTitle;
				// Wraps before the start. For example, index 0 minus one becomes -1, which is then
				// set to length - 1.
				if (mPlaybackIndex == -1)
					mPlaybackIndex = videos.length() - 1;
				Logger.d(TAG, "playback index is now: " + mPlaybackIndex);
				mVideoId = YouTubeSearchRequest.getNextVideoId(mContext, videos, mPlaybackIndex);
				try {
					ytTitle = videos.getJSONObject(mPlaybackIndex).getJSONObject("title").getString("$t");
				} catch (JSONException e) {
					return;
				}
				title.setText("(" + (mPlaybackIndex + 1) + "/" + videos.length() + ") " + ytTitle);
				title.setSelected(true);
				boolean isProfile = mFragment instanceof ProfileFragment;
				boolean isMap = mFragment instanceof MapViewFeedFragment;
				boolean isHashtag = mFragment instanceof HashtagFeedFragment;
				if (isProfile || isMap || isHashtag)
					((VisualFeedFragment) mFragment).mListView.setSelection(lastPos + 1);
				else
					((VisualFeedFragment) mFragment).mListView.setSelection(lastPos);
				playYouTubeClip(mVideoId, lastPos, videos, ph, mPlaybackIndex);
			}
		});
	}
	
	/**
	 * Pauses and releases the player, clears the playback flag, and removes the fragment if it is
	 * attached. It then resets playerIsLoaded.
	 */
	public void removeYTFragment() {
		try {
			if (ytp != null) {
				Logger.v(TAG, "ytp is not null");
				ytp.pause();
				ytp.release();
				ytp = null;
			}
		}catch (IllegalStateException e) {
			e.printStackTrace();
			ytp = null;
		}
		STApplication.isWithinYouTubePlayback = false;
		Logger.e(TAG, "removing YouTube fragment");
		if (this.youTubePlayerSupportFragment != null
				&& this.youTubePlayerSupportFragment.isAdded()) {
			Logger.i(TAG, "youTubePlayerSupportFragment != null, removing");
		    FragmentManager fragmentManager = mFragment.getChildFragmentManager();
		    FragmentTransaction ft = fragmentManager.beginTransaction();
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    try {
		    	ft.remove(this.youTubePlayerSupportFragment).commit();
		    }catch (IllegalStateException e) {
				// If the removal cannot be committed, the method returns early and playerIsLoaded
				// keeps its value.
				return;
			}
		}
		playerIsLoaded = false;
		System.gc();
	}
	
	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
		playerIsLoaded = true;
		ytp = player;
		mFragment.hideModalProgress();
		Logger.d(TAG, "Player has been initialized!");
		ytp.setPlayerStateChangeListener(new PlayerStateChangeListener() {
			@Override
			public void onVideoStarted() {
			}
			@Override
			public void onVideoEnded() {
			}
			@Override
			public void onLoading() {
			}
			@Override
			public void onAdStarted() {
			}
			@Override
			public void onError(ErrorReason e) {
				Logger.e(TAG, "Youtube Error");
				// Only UNAUTHORIZED_OVERLAY tears the player down. Other error reasons are only
				// logged.
				if (e == ErrorReason.UNAUTHORIZED_OVERLAY){
					removeYTFragment();
					if (mScrollState != OnScrollListener.SCROLL_STATE_FLING){
					}
				}
			}
			@Override
			public void onLoaded(String arg0) {
				int height = mFragment.getView().getHeight();
				// Switches to fullscreen when the host fragment's view is shorter than 400 pixels
				// but not zero. A zero height, which a view that has not been laid out reports, is
				// skipped.
				if (height > 0 && height < 400) {
					ytp.setFullscreen(true);
				}
			}
		});
		ytp.setOnFullscreenListener(new OnFullscreenListener() {
			@Override
			public void onFullscreen(boolean isFullscreen) {
				Logger.d(TAG, "inside onFullscreen with isFulscreen = " + isFullscreen + " and mIsFullscreen = " + String.valueOf(mIsFullscreen));
				try {
					// The first fullscreen request leaves the inline fullscreen, pauses, persists
					// the current time and launches YouTubePlayerFullscreen. A later request while
					// mIsFullscreen is set only clears the flag.
					if (isFullscreen) {
						if (mIsFullscreen) {
							mIsFullscreen = false;
					    } else {
					    	mIsFullscreen = true;
					    	ytp.setFullscreen(false);
							ytp.pause();
							Persist.setInt(mContext, "YOUTUBE_LAST_PLAYBACK_MILLIS", ytp.getCurrentTimeMillis());
							Intent i = new Intent(mContext, YouTubePlayerFullscreen.class);
							i.putExtra("videoId", mVideoId);
							mComingBackFromFullscreen = true;
					    	STApplication.isWithinYouTubePlayback = false;
							mContext.startActivity(i);    		
					    }
					} else {
				    	// Leaving fullscreen resumes inline playback at the persisted time.
				    	STApplication.isWithinYouTubePlayback = true;
						ytp.seekToMillis(Persist.getInt(mContext, "YOUTUBE_LAST_PLAYBACK_MILLIS"));
				    	ytp.play();
				    	Logger.e(TAG, "setting fullscreen back to false, seeking to millis " + Persist.getInt(mContext, "YOUTUBE_LAST_PLAYBACK_MILLIS"));
				    }
				}catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		Logger.d(TAG, " millis is set at: " + millis + " and videoId is " + mVideoId);
		ytp.loadVideo(mVideoId, millis);
		mFragment.stop();
	}

    @Override
    public void onInitializationFailure(Provider provider, YouTubeInitializationResult result) {
    	Logger.d(TAG, "onInitializationFailure error " + result.name());
		mFragment.hideModalProgress();
		playerIsLoaded = false;
        // An outdated YouTube service gets a toast and the store page for the YouTube app. Errors
        // the library marks as user-recoverable show its own dialog, and any other failure shows
        // the result as a toast.
        if(result.equals(YouTubeInitializationResult.SERVICE_INVALID)){
			// show toast to immediately update
        	Toast.makeText(mContext, mContext.getString(R.string.upgrade_youtube), Toast.LENGTH_LONG).show();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube"));
			mContext.startActivity(i);
        }
        else if (result.isUserRecoverableError()){
            result.getErrorDialog((Activity) mContext, 0).show();
        }
        else {
            String errorMessage = result.toString();
    		Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Stores the list's scroll state, which the player's error listener compares against
	 * SCROLL_STATE_FLING.
	 */
	public void setScrollState(int scrollState) {
		mScrollState = scrollState;
	}
}
