/*
 * Shows the detail screen for one track. onCreate reads "track_id" from the intent, caches views
 * in initUI, shows progress and asks SongCheckRequest for the track JSON. Its callback parses that
 * JSON into track and innerTrack, then calls updateUI, which binds text, images, place links, like
 * and love buttons, comments and the play and pause controls. The fields filled during loading
 * (track, innerTrack, myTrack, geoIntentId, hasVenue, hasRegion) are read later by click handlers
 * and the options menu. Child screens open through the parent activity's startChildActivity, and
 * comment editing returns through onResult.
 */
package com.quavovel.soundtracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lazylist.ImageLoader;
import com.quavovel.soundtracking.activitygroups.TabGroupActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.ui.RoundedImageView;
import com.quavovel.soundtracking.util.Util;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mp, rdioPlayer, initProgress, stopProgress, FetchItunes and playRdio from the superclass
 * chain for preview playback.
 */
public class TrackActivity extends BasePlayerActivity {

	STApplication app;
	static final String TAG = "TrackActivity";
	static final int USER_IMAGE_SIZE = 26;
	/**
	 * Integer division gives 906 / 3 = 302, the size passed to DisplayImage for the track artwork.
	 */
	static final int TRACK_IMAGE_SIZE = 906 / 3;
	/**
	 * Caps the avatar strip in layoutLikers. Both checks there use "<=" or ">", so with 5 the like
	 * loop still adds an entry when the map already holds 5, giving up to 6 like users.
	 */
	static final int LIKE_LOVE_SIZE = 5;
	ImageLoader imageLoader;
	String trackId;
	/**
	 * Holds the whole response, with "user", "likes", "loves", "comments" and flags. innerTrack is
	 * its "track" object. Both stay null until the request callback parses them.
	 */
	JSONObject track;
	JSONObject innerTrack;
	ViewGroup layoutGeo;
	ViewGroup layoutTrack;
	ViewGroup layoutImgFooter;
	ViewGroup layoutLikerPeople;
	ViewGroup layoutUser;
	ViewGroup layoutCommentsList;
	/**
	 * This is the container for R.id.track_likerpeople that layoutLikers adds avatar views into.
	 * likerPeople is looked up again from the same id later.
	 */
	ViewGroup likeLove;
	ViewGroup likerPeople;
	TextView txtUsername;
	TextView txtGeotext;
	TextView txtTimeStamp;
	TextView txtTitle;
	TextView txtArtist;
	TextView txtDescription;
	TextView txtCommentCount;
	ImageView trackImage;
	ImageView imgLocation;
	ImageButton btnBuy;
	Button btnLike;
	Button btnLove;
	Button btnComment;
	Button btnCommentBottom;
	ImageButton btnPlay, btnPause;
	ImageButton btnLoading;
	ImageView btnPlus;
	ImageView imgChevron;
	RoundedImageView userImage;
	AnimationDrawable loadingAnim;

	/**
	 * Holds venue_id or region_id. Region wins when both exist because it is assigned second. An
	 * empty string means no place, and the field stays null before updateUI, which
	 * onPrepareOptionsMenu tests.
	 */
	String geoIntentId;
	/**
	 * True when the stored "id" equals the poster's id. It hides the Follow menu item and is false
	 * until loading succeeds.
	 */
	boolean myTrack;
	String userName;
	String userId;
	LayoutInflater layoutInflater;
	public static final int COMMENT_EDIT_REQ = 1;

	/**
	 * Pairs one user's like avatar URL with their love avatar URL. Either may stay null.
	 */
	class LikeLove {
		String likeUrl;
		String loveUrl;
	}
	
	/**
	 * Set in updateUI. MENU_GEO checks hasRegion before hasVenue.
	 */
	boolean hasVenue;
	boolean hasRegion;
	
	@Override
	protected void onPause() {
		// The play handler makes btnPlay unclickable until playback is prepped or completes.
		// Restoring it here means the button is not left locked when the screen is left mid-load.
		super.onPause();
		if(btnPlay != null)
			btnPlay.setClickable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		if (getIntent() != null)
			Log.d(TAG, "getIntent().getAction():" + getIntent().getAction());

		app = (STApplication) getApplication();

		// Must come before setContentView in initUI, since Android rejects window features
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ((STApplication) getApplication()).getImgLoader();
		// May be null when the extra is absent. It is passed on unchanged to the request, onResult
		// and the like, love and comment calls.
		trackId = getIntent().getStringExtra("track_id");
		initUI();
		initProgress();
		SongCheckRequest
				.getSongCheck(this, trackId,
						new SongCheckRequest.OnFinishListener() {
							public void onFinish(String resp) {

								stopProgress();
								try {
									// Assignments run in order, so a failure partway leaves the
									// earlier ones set. track is assigned first, so updateUI runs
									// whenever the response itself parses.
									track = new JSONObject(resp);
									innerTrack = track.getJSONObject("track");
									String myId = Persist.getString(
											TrackActivity.this, "id");
									userId = track.getJSONObject("user")
											.getString("id");
									userName = track.getJSONObject("user")
											.getString("username");
									myTrack = myId.equals(userId);
								} catch (Exception e) {
									Log.d(TAG, e.getMessage(), e);
								}
								// Skipped when the response did not parse; its own catch logs any
								// JSON error.
								if (track != null)
									updateUI();
							}
						}).execute();
	}

	/**
	 * The result code and data are not checked, so any return from the comment editor, even a
	 * cancelled one, reloads the screen with a fresh request.
	 */
	@Override
	public void onResult(Intent data, int reqCode, int resCode) {

		Log.d(TAG, "HEU");
		if (reqCode == COMMENT_EDIT_REQ) {

			if (reqCode == COMMENT_EDIT_REQ) {
				// reopen this track so the new comment shows up
				Intent i = new Intent(this, TrackActivity.class);
				i.putExtra("track_id", trackId);
				Log.d(TAG, "STARTED");
				// Finishes this child before starting the replacement, so the stack holds only one
				// TrackActivity for this track.
				getParentActivity().finishFromChild(this);
				getParentActivity().startChildActivity("", i);
				Log.d(TAG, "FINISH");
			}
		}
	}

	/**
	 * Must run before updateUI, which uses every field cached here. btnPlus, the comment list and
	 * the comment count are looked up in updateUI instead.
	 */
	public void initUI() {

		setContentView(R.layout.track_detail);
		btnPause = (ImageButton) findViewById(R.id.track_btn_pause);
		btnPause.setBackgroundDrawable(null);
		btnPlay = (ImageButton) findViewById(R.id.track_btn_play);
		btnPlay.setBackgroundDrawable(null);
		layoutGeo = (ViewGroup) findViewById(R.id.track_layout_geo);
		layoutTrack = (ViewGroup) findViewById(R.id.track_layout);
		trackImage = (ImageView) findViewById(R.id.track_image);
		likeLove = (ViewGroup) findViewById(R.id.track_likerpeople);
		layoutLikerPeople = (ViewGroup) findViewById(R.id.track_layout_likerpeople);
		userImage = (RoundedImageView) findViewById(R.id.track_img_user);
		txtUsername = (TextView) findViewById(R.id.track_username);
		txtGeotext = (TextView) findViewById(R.id.track_geotext);
		txtTimeStamp = (TextView) findViewById(R.id.track_timestamp);
		txtTitle = (TextView) findViewById(R.id.track_title);
		txtArtist = (TextView) findViewById(R.id.track_artist);
		txtDescription = (TextView) findViewById(R.id.track_description);
		btnLike = ((Button) findViewById(R.id.track_btn_like));
		btnLove = ((Button) findViewById(R.id.track_btn_love));
		btnComment = ((Button) findViewById(R.id.track_btn_comment));
		btnCommentBottom = ((Button) findViewById(R.id.track_btn_comments_final));
		layoutImgFooter = (ViewGroup) findViewById(R.id.track_image_footer);
	}

	/**
	 * Requires track and innerTrack to be loaded. Everything sits in one try, so a missing
	 * required key ("image", "likes", "loves_count", "artist_name", "current_user_liked",
	 * "comments") stops binding at that point and leaves later views unbound.
	 */
	public void updateUI() {

		btnPlus = (ImageView) findViewById(R.id.track_btn_plus);
		btnPlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The local track shadows the field inside this listener. Each absent key reaches
				// Util.buildPartnerChooser as null.
				String sRdioShortUrl = null, sItunesViewUrl = null, artist, track;
				try {
					if(innerTrack.has("itunes_linkshare_url"))
						sItunesViewUrl = innerTrack.getString("itunes_linkshare_url");
					if(innerTrack.has("rdio_short_url"))
						sRdioShortUrl = innerTrack.getString("rdio_short_url");
					track = null;
					artist = null;
					if(innerTrack.has("track_name"))
						track = innerTrack.getString("track_name");
					if(innerTrack.has("artist_name"))
						artist = innerTrack.getString("artist_name");
					Util.buildPartnerChooser(getParentActivity(),
							sRdioShortUrl, sItunesViewUrl, artist, track)
							.show();
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		});
		// A separate ImageLoader handles the artwork. The avatars use the application's shared
		// imageLoader.
		ImageLoader il = new ImageLoader(this);
		try {

			String url = track.getJSONObject("track").getString("image");
			trackImage.setTag(url);
			il.DisplayImage(url, this, trackImage, TRACK_IMAGE_SIZE);
			// The section shows when either array has entries. Tapping it opens the likers and
			// lovers screen. With both arrays empty it is hidden.
			if (track.getJSONArray("likes").length() > 0
					|| track.getJSONArray("loves").length() > 0) {

				layoutLikerPeople.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoLikersLovers();
					}
				});
				layoutLikers();
			} else {
				layoutLikerPeople.setVisibility(View.GONE);
			}
			// With neither preview source, play is disabled and its image replaced, so its click
			// handler cannot fire. Any click that does reach the handler therefore has at least
			// one source.
			if (!innerTrack.has("rdio_track_key") && !innerTrack.has("itunes_preview_url")) {

				btnPlay.setEnabled(false);
				btnPlay.setImageResource(R.drawable.sample_not_available);
				btnPlus.setVisibility(View.GONE);
			}

			btnPlay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					try {
						// On success, ocl restores play when playback completes. ompl stops
						// progress and swaps play for pause once audio is prepped.
						btnPlay.setClickable(false);
						initProgress();
						String rdioId = null;
						if (innerTrack.has("rdio_track_key"))
							rdioId = innerTrack.getString("rdio_track_key");

						MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								btnPlay.setVisibility(View.VISIBLE);
								btnPause.setVisibility(View.GONE);
								btnPlay.setClickable(true);
							}
						};
						BasePlayerActivity.OnMusicPreppedListener ompl = new BasePlayerActivity.OnMusicPreppedListener() {

							@Override
							public void onMusicPrepped() {
								stopProgress();
								btnPlay.setVisibility(View.GONE);
								btnPause.setVisibility(View.VISIBLE);
								btnPlay.setClickable(true);
							}
						};
						Log.d(TAG, "btnPlay clicked");
						btnPlay.setClickable(false);
						initProgress();
						// Stays null when itunes_preview_url is absent; only the Rdio branch can
						// run then.
						String iTunesUrl = null;
						if (innerTrack.has("itunes_preview_url"))
							iTunesUrl = innerTrack.getString("itunes_preview_url");
						// Rdio is chosen whenever rdio_track_key exists, even if an iTunes URL is
						// present. That URL is handed to playRdio as its second argument.
						if (rdioId == null) {
							// Only a build whose build_env string is "STAGING" shows a toast
							// naming the source.
							if (getString(R.string.build_env).equals("STAGING"))
								Toast.makeText(TrackActivity.this, "playing iTunes",
										Toast.LENGTH_SHORT).show();
							Log.d(TAG, "RDIOID null, using iTunes");
							new FetchItunes(ocl, ompl).execute(iTunesUrl);
						} else {
							if (getString(R.string.build_env).equals("STAGING"))
								Toast.makeText(TrackActivity.this, "playing RDIO",
										Toast.LENGTH_SHORT).show();
							Log.d(TAG, "getting player for rdio track: [" + rdioId + "]");
							playRdio(ocl, ompl, rdioId, iTunesUrl);
						}
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage(), e);
					}
				}
			});
			btnPause.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Pauses whichever player objects exist, both if both are non-null, then
					// restores the play button.
					if (mp != null)
						mp.pause();
					if (rdioPlayer != null)
						rdioPlayer.pause();

					btnPause.setVisibility(View.GONE);
					btnPlay.setVisibility(View.VISIBLE);
					btnPlay.setClickable(true);
				}
			});
			final JSONObject user = track.getJSONObject("user");
			userImage.setTag(user.getString("image"));
			imageLoader.DisplayImage(user.getString("image"), this, userImage,
					USER_IMAGE_SIZE);
			// If "id" cannot be read, the profile still opens, but without the user_id extra.
			userImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(TrackActivity.this,
							ProfileActivity.class);
					try {

						i.putExtra("user_id", user.getString("id"));
					} catch (JSONException e) {

						Log.d(TAG, e.getMessage(), e);
					}
					getParentActivity().startChildActivity("", i);
				}
			});
			txtUsername.setText(user.getString("username"));

			String regionText = "";
			String venueText = "";
			geoIntentId = "";

			// org.json's getString turns a JSON null into the text "null", so that literal is
			// treated as no venue. The region check below does the same.
			if (innerTrack.has("venue_name")
					&& innerTrack.getString("venue_name") != null
					&& !innerTrack.getString("venue_name").equals("null")) {

				venueText = "@ " + innerTrack.getString("venue_name");
				geoIntentId = innerTrack.getString("venue_id");
				hasVenue = true;
			} else
				hasVenue = false;

			if (innerTrack.has("region_name")
					&& innerTrack.getString("region_name") != null
					&& !innerTrack.getString("region_name").equals("null")) {

				hasRegion = true;
				regionText = "@ " + innerTrack.getString("region_name");
				geoIntentId = innerTrack.getString("region_id");
			} else
				hasRegion = false;

			// When both a venue and a region exist, the region listener below replaces this one.
			// Both listeners send the id under the "venue_id" key.
			if (!venueText.equals("")) {

				layoutGeo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent geoIntent = new Intent(TrackActivity.this,
								VenueFeedActivity.class);
						geoIntent.putExtra("venue_id", geoIntentId);
						getParentActivity().startChildActivity("", geoIntent);
					}
				});
			}
			if (!regionText.equals("")) {

				layoutGeo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent geoIntent = new Intent(TrackActivity.this,
								RegionFeedActivity.class);
						geoIntent.putExtra("venue_id", geoIntentId);
						getParentActivity().startChildActivity("", geoIntent);
					}
				});
			}
			// Region text comes first. For region R and venue V the label reads "@ R@ V".
			txtGeotext.setText(regionText + venueText);

			// Kept final so the like and love callbacks can show count plus one, for example 4
			// becomes "Liked (5) ".
			final int loves = innerTrack.getInt("loves_count");
			final int likes = innerTrack.getInt("likes_count");

			if (innerTrack.has("created_at")) {

				txtTimeStamp.setIncludeFontPadding(false);
				txtTimeStamp.setText(Util.fuzzyDateShort(innerTrack
						.getString("created_at"), false));
			}
			if(innerTrack.has("track_name"))
				txtTitle.setText(innerTrack.getString("track_name"));
			txtArtist.setText(innerTrack.getString("artist_name"));
			// Without a description, the footer background is removed.
			if (innerTrack.has("description")) {

				txtDescription.setText(innerTrack.getString("description"));
			} else {

				layoutImgFooter.setBackgroundDrawable(null);
			}
			// An already-liked track shows its count and icon with no click listener. Otherwise a
			// tap sends the like and, once any response arrives, shows the incremented count.
			if (track.getBoolean("current_user_liked")) {

				btnLike.setText("Liked (" + innerTrack.getInt("likes_count") + ") ");
				btnLike.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.liker), null, null, null);
			} else {
				btnLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						SongCheckRequest
								.likeSongCheck(TrackActivity.this, trackId,
										new SongCheckRequest.OnFinishListener() {

											@Override
											public void onFinish(String resp) {

												btnLike.setText("Liked ("
														+ (likes + 1) + ") ");
												btnLike
														.setCompoundDrawablesWithIntrinsicBounds(
																getResources()
																		.getDrawable(
																				R.drawable.liker),
																null, null,
																null);
											}
										}).execute();
					}
				});
			}
			// Same flow as likes, using loves_count, loveSongCheck and the lover drawable.
			if (track.getBoolean("current_user_loved")) {

				btnLove.setText("Loved (" + innerTrack.getInt("loves_count") + ") ");
				btnLove.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.lover), null, null, null);
			} else {
				btnLove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						SongCheckRequest
								.loveSongCheck(TrackActivity.this, trackId,
										new SongCheckRequest.OnFinishListener() {

											@Override
											public void onFinish(String resp) {

												btnLove.setText("Loved ("
														+ (loves + 1) + ") ");
												btnLove
														.setCompoundDrawablesWithIntrinsicBounds(
																getResources()
																		.getDrawable(
																				R.drawable.lover),
																null, null,
																null);
											}
										}).execute();
					}
				});
			}
			layoutCommentsList = (ViewGroup) findViewById(R.id.track_commentslist);
			txtCommentCount = (TextView) findViewById(R.id.track_comment_count);
			// Both comment buttons record this activity in TabGroupActivity.current. They then
			// launch the editor through the parent's startActivityForResult with COMMENT_EDIT_REQ,
			// which leads to onResult.
			btnComment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent editCommentIntent = new Intent(TrackActivity.this,
							CommentEditActivity.class);
					editCommentIntent.putExtra("trackId", trackId);
					TabGroupActivity.current = TrackActivity.this;
					TrackActivity.this.getParent().startActivityForResult(
							editCommentIntent, COMMENT_EDIT_REQ);
				}
			});
			btnCommentBottom.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent editCommentIntent = new Intent(TrackActivity.this,
							CommentEditActivity.class);
					editCommentIntent.putExtra("trackId", trackId);
					TabGroupActivity.current = TrackActivity.this;
					TrackActivity.this.getParent().startActivityForResult(
							editCommentIntent, COMMENT_EDIT_REQ);
				}
			});
			// With no comments, the list and the bottom comment button are hidden.
			JSONArray comments = track.getJSONArray("comments");
			if (comments.length() > 0) {

				populateCommentsList(comments, layoutCommentsList);
			} else {

				btnCommentBottom.setVisibility(View.GONE);
				layoutCommentsList.setVisibility(View.GONE);
			}
		} catch (JSONException e) {

			Log.d(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Merges likes, then loves, into a LinkedHashMap keyed by user_id. A user who did both becomes
	 * one entry, shown as a liker view followed by a lover view. Entries keep first-insertion
	 * order.
	 */
	public void layoutLikers() {

		try {

			JSONArray likes = track.getJSONArray("likes");
			LinkedHashMap<String, LikeLove> likeLoves = new LinkedHashMap<String, LikeLove>();
			int i = 0;
			// The like array is capped as described at LIKE_LOVE_SIZE, and repeated user_ids
			// overwrite without growing the map. The loves loops below add every love with no cap.
			for (i = 0; i < likes.length() && likeLoves.size() <= LIKE_LOVE_SIZE; i++) {

				JSONObject user = likes.getJSONObject(i);
				String url = user.getJSONObject("user").getString("image");
				LikeLove likeLove = new LikeLove();
				likeLove.likeUrl = url;
				likeLoves.put(user.getString("user_id"), likeLove);
			}
			JSONArray loves = track.getJSONArray("loves");
			if (likeLoves.size() > 0) {

				for (i = 0; i < loves.length(); i++) {

					JSONObject user = loves.getJSONObject(i);
					String uid = user.getString("user_id");
					LikeLove likeLove2;
					if (likeLoves.containsKey(uid)) {

						likeLove2 = likeLoves.get(uid);
						likeLove2.loveUrl = user.getJSONObject("user")
								.getString("image");
						// Re-putting an existing key keeps its original position in the
						// LinkedHashMap.
						likeLoves.put(user.getString("user_id"), likeLove2);
					} else {

						likeLove2 = new LikeLove();
						likeLove2.loveUrl = user.getJSONObject("user")
								.getString("image");
						likeLoves.put(user.getString("user_id"), likeLove2);
					}
				}
			} else {

				for (i = 0; i < loves.length(); i++) {

					JSONObject user = loves.getJSONObject(i);
					LikeLove likeLove2 = new LikeLove();
					likeLove2.loveUrl = user.getJSONObject("user").getString(
							"image");
					likeLoves.put(user.getString("user_id"), likeLove2);
				}
			}
			int llCount = 0;
			for (LikeLove ll : likeLoves.values()) {

				// The break is checked before each entry, and one entry can add two views. For
				// example, llCount 5 plus an entry with both URLs ends at 7.
				if (llCount > LIKE_LOVE_SIZE)
					break;
				if (ll.likeUrl != null) {

					ViewGroup likerLayout = (ViewGroup) layoutInflater.inflate(
							R.layout.liker, null);
					likeLove.addView(likerLayout);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) likerLayout
							.getLayoutParams();
					params.rightMargin = 5;
					likerLayout.setLayoutParams(params);
					RoundedImageView liker = (RoundedImageView) likerLayout
							.findViewById(R.id.liker_img);
					liker.setTag(ll.likeUrl);
					imageLoader.DisplayImage(ll.likeUrl, this, liker, 21);
					llCount++;
				}
				if (ll.loveUrl != null) {

					ViewGroup loverLayout = (ViewGroup) layoutInflater
							.inflate(R.layout.lover, null);
					likeLove.addView(loverLayout);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loverLayout
							.getLayoutParams();
					params.rightMargin = 5;
					loverLayout.setLayoutParams(params);
					RoundedImageView liker = (RoundedImageView) loverLayout
							.findViewById(R.id.lover_img);
					liker.setTag(ll.loveUrl);
					imageLoader.DisplayImage(ll.loveUrl, this, liker, 21);
					llCount++;
				}
			}
			imgChevron = (ImageView) findViewById(R.id.track_chevron);
			if (llCount > 0) {

				TextView txtLikerMore = (TextView) findViewById(R.id.track_txt_likermore);
				// These counts come from the top-level track object, not innerTrack. For example,
				// 10 likes plus 4 loves with 6 avatars shown gives "8 More ".
				int llCountActual = track.getInt("likes_count")
						+ track.getInt("loves_count");
				int llMore = llCountActual - llCount;
				likerPeople = (ViewGroup) findViewById(R.id.track_likerpeople);
				if (llMore > 0) {

					txtLikerMore.setText((llMore) + " More ");
					txtLikerMore.setVisibility(View.VISIBLE);
				} else {

					txtLikerMore.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Inflates one row per comment, tagged with the commenter's id, which the row's click handler
	 * reads back to open that profile. A row whose JSON fails is logged and left out, while the
	 * others still appear.
	 */
	public void populateCommentsList(JSONArray comments,
			ViewGroup commentsLayout) {

		for (int i = 0; i < comments.length(); i++) {

			ViewGroup vi = (ViewGroup) layoutInflater.inflate(
					R.layout.comment_item, null);
			vi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					String userId = (String) v.getTag();
					Intent profileIntent = new Intent(TrackActivity.this,
							ProfileActivity.class);
					profileIntent.putExtra("user_id", userId);
					getParentActivity()
							.startChildActivity("", profileIntent);
				}
			});

			// Rewritten on every pass with the same total. The singular form is used only for
			// exactly one comment.
			if (comments.length() == 1)
				txtCommentCount.setText("1 Comment:");
			else
				txtCommentCount.setText(comments.length() + " Comments:");
			TextView txtUserName = (TextView) vi
					.findViewById(R.id.comment_username);
			TextView txtComment = (TextView) vi
					.findViewById(R.id.comment_comment);
			RoundedImageView img = (RoundedImageView) vi
					.findViewById(R.id.comment_img);
			try {
				JSONObject comment = comments.getJSONObject(i);
				JSONObject user = comment.getJSONObject("user");
				vi.setTag(user.get("id"));
				String imgUrl = user.getString("image");
				txtUserName.setText(user.getString("username"));
				txtComment.setText(comment.getString("body"));
				img.setTag(imgUrl);
				imageLoader.DisplayImage(imgUrl, this, img, USER_IMAGE_SIZE);
				commentsLayout.addView(vi);
			} catch (JSONException e) {
				Log.d(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns a new array of each entry's "user" object, so [{"user":A},{"user":B}] becomes [A,B].
	 * An entry without "user" throws.
	 */
	public JSONArray processlikesLoves(JSONArray pre) throws JSONException {

		JSONArray ret = new JSONArray();
		for (int i = 0; i < pre.length(); i++)
			ret.put(pre.getJSONObject(i).get("user"));
		return ret;
	}

	/**
	 * Item ids used by onPrepareOptionsMenu and matched in onMenuItemSelected.
	 */
	public static final int MENU_GEO = 0, MENU_FOLLOW = 1, MENU_LL = 2, MENU_FEED = 3;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each showing. Recent Posts and Likers / Lovers always appear,
		// Follow only on others' tracks, and Go to Place only when geoIntentId is non-empty.
		menu.clear();
		if (!myTrack)
			menu.add(0, MENU_FOLLOW, 0, "Follow").setIcon(
					R.drawable.options_follow);
		if (geoIntentId != null && !geoIntentId.equals(""))
			menu.add(0, MENU_GEO, 0, "Go to Place").setIcon(
					R.drawable.options_place);
		menu.add(0, MENU_FEED, 0, "Recent Posts").setIcon(
				R.drawable.options_feed);
		menu.add(0, MENU_LL, 0, "Likers / Lovers").setIcon(
				R.drawable.options_likers_lovers);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int sel = item.getItemId();

		if (sel == MENU_FOLLOW) {

			// Follow only opens the poster's profile with their id. No follow request is sent from
			// here.
			Intent i = new Intent(this, ProfileActivity.class);
			i.putExtra("user_id", userId);
			getParentActivity().startChildActivity("", i);
		} else if (sel == MENU_GEO) {

				// Region is preferred over venue, matching geoIntentId, which holds region_id when
				// both exist.
				if (hasRegion) {

					Intent geoIntent = new Intent(this, RegionFeedActivity.class);
					geoIntent.putExtra("venue_id", geoIntentId);
					getParentActivity().startChildActivity("", geoIntent);
				} else if (hasVenue) {
					Intent geoIntent = new Intent(this, VenueFeedActivity.class);
					geoIntent.putExtra("venue_id", geoIntentId);
					getParentActivity().startChildActivity("", geoIntent);
				}
			
		} else if (sel == MENU_FEED) {

			Intent intent = new Intent(this, FriendFeedActivity.class);
			intent.putExtra("feed_title", "Recent Posts");
			getParentActivity().startChildActivity("", intent);
		} else if (sel == MENU_LL)
			gotoLikersLovers();
		return true;
	}

	/**
	 * Wraps each flattened array as {"users":[...]} and passes the strings as LIKE_RESP and
	 * LOVE_RESP. Any JSON failure is logged, and no screen opens.
	 */
	public void gotoLikersLovers() {

		try {

			Intent i = new Intent(this, LikeLoveTabsActivity.class);
			JSONObject likesWrapper = new JSONObject();
			JSONArray likes = processlikesLoves(track.getJSONArray("likes"));
			likesWrapper.put("users", likes);
			i.putExtra("LIKE_RESP", likesWrapper.toString());
			JSONObject lovesWrapper = new JSONObject();
			JSONArray loves = processlikesLoves(track.getJSONArray("loves"));
			lovesWrapper.put("users", loves);
			i.putExtra("LOVE_RESP", lovesWrapper.toString());
			getParentActivity().startChildActivity("", i);
		} catch (JSONException e) {

			Log.d(TAG, e.getMessage(), e);
		}
	}
}
