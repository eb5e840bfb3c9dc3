/*
 * Shows one user's profile: a header with avatar, cover image, bio, website, counts and linked
 * accounts sits above that user's feed. The feed can be shown as a list through the inherited
 * adapter or as a grid through FeedGridAdapter. onActivityCreated works out which user to show
 * from the arguments or a VIEW link. updateUI then starts two requests, the user's feed and the
 * user's profile, and progress stops once both callbacks have set their done flag. On the
 * signed-in user's own profile the header lets the user change the avatar and cover, flowing
 * through onResult as pick, crop, upload and reload; on other profiles it offers follow, nudge and
 * block.
 */
package com.quavovel.soundtracking.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.SocialActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.TransparentActivity;
import com.quavovel.soundtracking.activities.WebViewActivity;
import com.quavovel.soundtracking.adapters.FeedGridAdapter;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.dialogs.EditProfileDialog;
import com.quavovel.soundtracking.dialogs.InstagramLoginDialog;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.user.LinkedAccount;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.STButton;
import com.quavovel.soundtracking.ui.STParallaxImageView;
import com.quavovel.soundtracking.ui.popupmenu.PopupMenu;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Linkifier;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;
import com.quavovel.soundtracking.util.cropper.CropImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;

public class ProfileFragment extends VisualFeedFragment {
	/**
	 * Request codes used to start the image flow's activities and fragments and matched again in
	 * onResult. Each step of the chain is told apart only by these values, so they must stay
	 * distinct.
	 */
	private static final int REQ_PHOTO = 1;
	private static final int REQ_CHOOSE = 2;
	private static final int REQ_CROP_PHOTO = 3;
	private static final int REQ_INSTAGRAM = 4;
	public static final String TAG = "ProfileFragment";

	/* UI Components */
	private User mUser;
	private STParallaxImageView mCoverImage;
	private TextView txtBio;
	private TextView txtWebsite;
	private TextView txtUserName;
	private TextView txtFullName;
	private ImageView mImgUser;
	private View mBtnFollowing;
	private View mBtnFollowers;
	private View mBtnLikes;
	private View mBtnPopular;
	private View mLayout;
	private STButton mBtnGrid;
	private STButton mBtnList;
	private STButton btnFollow;
	private View btnNudge;
	private ImageButton btnCover;
	private ImageView imgFacebook;
	private ImageView imgTwitter;
	private ImageView imgFoursquare;
	private ProgressBar avatarLoadingSpinner;
	private ProgressBar coverLoadingSpinner;
	private View mHeaderView;
	/**
	 * Which image the crop-and-upload flow is for. inflatePopupMenu sets it before any picker
	 * opens, and onResult reads it after cropping to choose between the avatar and cover upload.
	 */
	public enum ImageType {
		AVATAR,
		COVER_IMAGE
	}

	private FeedGridAdapter feedGridAdapter;
	/**
	 * updateUI sets both flags to false. onFeedLoadingFinished and onUserProfileLoaded each set
	 * their own flag to true, and progress stops only when both are true, whichever finishes last.
	 */
	public Boolean mIsDoneLoadingFeed = false;
	public Boolean mIsDoneLoadingProfile = false;
	/**
	 * True when the user_id argument holds a username rather than an id. The profile callback
	 * clears it and requests the feed again with the id taken from the response.
	 */
	private boolean isIdAUsername = false;
	public String callingClass;
	/**
	 * MediaStore row created for the camera to write into. It is saved in onSaveInstanceState so a
	 * capture that returns after the fragment was recreated can still be cropped.
	 */
	private Uri mCameraUri;
	public ImageType mImageType;
	private YouTubeEventReceiver mYouTubeEventReceiver;
	// Context menu items
	private static final int MENU_EDIT_PROFILE = R.id.item_edit_profile;
	public static final int MENU_SETTINGS = 0;
	public static final int MENU_LOGOUT = 1;
	public static final int MENU_SEARCH_FRIEND = 2;

	/**
	 * The profile being shown. It is "self" for the own profile until the response arrives,
	 * otherwise an id or username; onUserProfileLoaded replaces it with the id from the response.
	 */
	private String userId;

	/**
	 * Inflates the profile layout and hands its list, loading view and pull-to-refresh layout to
	 * inherited fields; the list itself serves as the content view. The header is attached later,
	 * in initList.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mLayout = inflater.inflate(R.layout.profile, container, false);
		mListView = (ListView) mLayout.findViewById(R.id.feed_list);
		mLoadingView = mLayout.findViewById(R.id.loading_view);
		mPullToRefreshLayout = (PullToRefreshLayout) mLayout
				.findViewById(R.id.ptr_layout);
		mContentView = mListView;

		return mLayout;
	}

	/**
	 * True when this fragment shows the signed-in user's own profile. It decides the header
	 * controls in initUI, the options menu, and whether the loaded user is stored through
	 * UserSingleton.setMe.
	 */
	private boolean myProfile;

	/**
	 * Works out the user to show and builds the view, in a fixed order. userId and myProfile must
	 * be settled before updateUI sends the requests and before initList checks the block lists.
	 * initList must run before initButtons and initArgumentsData, because both use the views it
	 * looks up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores the camera target row saved in onSaveInstanceState, so a pending capture
			// can still reach the crop step.
			mCameraUri = savedInstanceState.getParcelable("camera_uri");
		}

		// isProfile is an inherited flag. isBlocked is reset here and set again by initList if the
		// user appears on either block list.
		isProfile = true;
        isBlocked = false;
		initPullToRefresh();

		stopProgress();

		// The receiver removes the list adapter's video fragment when the matching kill broadcast
		// arrives. It is registered here and in onResume, and unregistered in onPause.
		mYouTubeEventReceiver = new YouTubeEventReceiver();
		Logger.d(TAG, "registering YOUTUBE receiver");
		getActivity()
				.registerReceiver(
						mYouTubeEventReceiver,
						IntentFilter
								.create("com.quavovel.soundtracking.ACTION_KILL",
										"com.quavovel.soundtracking/youtube"));

		// myProfile starts false and becomes true only when the requested id matches the stored
		// own id or username.
		myProfile = false;
		String myId = Persist.getString(getActivity(), "id");
		Intent intent = getActivity().getIntent();

		// user_id holds an id or, when the boolean username argument is true, a username that the
		// profile request resolves to an id.
		if (getArguments() != null) {
			userId = getArguments().getString("user_id");

			if (getArguments().getBoolean("username") == true) {
				isIdAUsername = true;
			}
		}

		// A missing id, the stored own id or the stored own username all turn into the "self"
		// profile; a VIEW link below sets myProfile again from its own id.
		if (userId == null
				|| (userId != null
						&& (userId.equals(myId) || userId
								.equals(Persist.getString(mActivity,
										"USERNAME"))))) {
			userId = "self";
			myProfile = true;
		}

		// This runs after the self check, so an id taken from a VIEW link is used as it is and
		// myProfile is set again from that id.
		if (intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				Uri data = intent.getData();

				String[] separated = data.toString().split("/", 0);
				if (separated[separated.length - 1].equals("/")) {
					userId = separated[separated.length - 2];
				} else {
					userId = separated[separated.length - 1];
				}

				myProfile = userId.equals(myId)
						|| userId.equals(Persist.getString(mActivity, "USERNAME"));

				Logger.d(TAG, "Extracted userId: " + userId);

			}
		}

		initProgress();

		// Requests are sent only on first creation. When the view is created again, the user and
		// adapters held from the first load are reused by initList.
		if (!mIsCreated) {
			updateUI();
		}

		initList();
		initButtons();
		initArgumentsData();

		// From now on, initList and this method take their reuse paths.
		mIsCreated = true;
	}

	private boolean isBlocked;

	/**
	 * Applies a block or unblock locally without waiting for the server. It enables or disables
	 * the header controls, clears following state and keeps UserSingleton.blockedUserList in step;
	 * the contains check stops a repeated block from adding a second entry. It then rebuilds the
	 * options menu so block and unblock visibility follows isBlocked.
	 */
	private void setUserBlocked(boolean blocked, String userId) {
		isBlocked = blocked;
		imgFacebook.setEnabled(!blocked);
		imgTwitter.setEnabled(!blocked);
		imgFoursquare.setEnabled(!blocked);
		avatarLoadingSpinner.setEnabled(!blocked);
		coverLoadingSpinner.setEnabled(!blocked);
		btnFollow.setEnabled(!blocked);
		// Nudge is disabled for both block and unblock. initUI sets it again from isFollowing the
		// next time the header is bound.
		btnNudge.setEnabled(false);
		btnFollow.setSelected(false);
		// mUser is still null when initList calls this before the profile has loaded.
		if (mUser != null) {
			mUser.isFollowing = false;
		}
		btnFollow.setText(blocked ? R.string.user_follow_blocked
				: R.string.follow);
		if (blocked && !UserSingleton.blockedUserList.contains(userId)) {
			UserSingleton.blockedUserList.add(userId);
		} else if (!blocked) {
			UserSingleton.blockedUserList.remove(userId);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		((STApplication) (getActivity().getApplicationContext())).UPDATE_SEARCH_RESULTS = true;
		// Invalidating the menu makes onPrepareOptionsMenu run again, which swaps the block and
		// unblock items to match the new isBlocked.
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Fills avatar, username and full name from the caller's arguments so the header shows
	 * something before the profile request returns; initUI overwrites them later. It depends on
	 * initList having looked up these views.
	 */
	private void initArgumentsData() {
		if (getArguments() != null) {
			String user_image = getArguments().getString("user_image");
			if (user_image != null) {
				mImageLoader.displayImage(user_image, mImgUser,
						new OnLoadCircleImage());
			}

			String user_name = getArguments().getString("username");
			if (user_name != null) {
				txtUserName.setText(user_name);
			}

			String user_full_name = getArguments().getString("name");
			if (user_full_name != null) {
				txtFullName.setText(user_full_name);
			}
		}
	}

	/**
	 * When the application's UPDATE_PROFILE flag is raised and the feed has finished loading, the
	 * cover is cleared and everything reloads; onRefresh then lowers the flag. The title is set
	 * only outside TabsActivity.
	 */
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume");
		if (myApp.UPDATE_PROFILE && mIsDoneLoadingFeed) {
			mCoverImage.setImageBitmap(null);
			mCoverImage.setImageDrawable(null);
			onRefresh();
		}

		if (!(mActivity instanceof TabsActivity))
			mActivity.getSupportActionBar().setTitle(getString(R.string.profile));

		super.onResume();

		Logger.d(TAG, "registering YOUTUBE receiver");
		getActivity()
				.registerReceiver(
						mYouTubeEventReceiver,
						IntentFilter
								.create("com.quavovel.soundtracking.ACTION_KILL",
										"com.quavovel.soundtracking/youtube"));
	}

	/**
	 * Pairs with the registrations in onActivityCreated and onResume. unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, and the catch logs it
	 * instead.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			Logger.e(TAG, "unregistering YOUTUBE receiver");
			getActivity().unregisterReceiver(mYouTubeEventReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the profile header to the list and picks the adapter. On first creation the header
	 * is inflated. On later creations the kept header is first detached from its old parent,
	 * because a view that already has a parent cannot be added to another.
	 */
	private void initList() {
		if (!mIsCreated) {
			mHeaderView = mActivity.getLayoutInflater().inflate(
					R.layout.profile_header, mListView, false);
		} else {
			showContent(false);
			if (mHeaderView.getParent() instanceof ViewGroup) {
				((ViewGroup) mHeaderView.getParent()).removeViewInLayout(mHeaderView);
			}
		}
		// The header is added before setAdapter, since older ListView versions refuse
		// addHeaderView once an adapter is set.
		mListView.addHeaderView(mHeaderView, null, false);

		// Restores the adapter last chosen: list mode if the list button was selected, otherwise
		// the grid adapter if one exists, otherwise none until data arrives.
		if (mAdapter != null && mBtnList.isSelected()) {
			mListView.setAdapter(mAdapter);
		} else if (feedGridAdapter != null) {
			mListView.setAdapter(feedGridAdapter);
		} else {
			mListView.setAdapter(null);
		}

		imgFacebook = (ImageView) mHeaderView.findViewById(R.id.img_facebook);
		imgTwitter = (ImageView) mHeaderView.findViewById(R.id.img_twitter);
		imgFoursquare = (ImageView) mHeaderView
				.findViewById(R.id.img_foursquare);
		mBtnGrid = (STButton) mHeaderView.findViewById(R.id.btn_grid);
		mBtnList = (STButton) mHeaderView.findViewById(R.id.btn_list);
		mBtnFollowing = mHeaderView.findViewById(R.id.btn_following);
		mBtnFollowers = mHeaderView.findViewById(R.id.btn_followers);
		mBtnLikes = mHeaderView.findViewById(R.id.btn_likes_given);
		mBtnPopular = mHeaderView.findViewById(R.id.btn_likes_received);
		avatarLoadingSpinner = (ProgressBar) mHeaderView
				.findViewById(R.id.avatar_spinner);
		coverLoadingSpinner = (ProgressBar) mHeaderView
				.findViewById(R.id.cover_image_spinner);
		btnNudge = mHeaderView.findViewById(R.id.nudge_button);
		btnFollow = (STButton) mHeaderView.findViewById(R.id.follow_button);
		btnFollow.setBackgroundResource(R.drawable.btn_follow);
		btnFollow.setTextAppearance(mActivity, R.style.follow_button);

		// On another user's profile, the id is checked against the users this account blocked and
		// the users who blocked it. A match in either list disables the header through
		// setUserBlocked.
		if (!myProfile) {

			ArrayList<String> list = new ArrayList<String>();
			list.addAll(UserSingleton.blockedUserList);
			list.addAll(UserSingleton.blockedByuserList);

			for (int x = 0; x < list.size(); x++) {
				if (userId.equals(list.get(x))) {
					setUserBlocked(true, userId);
					break;
				}
			}
		}

		txtUserName = (TextView) mLayout.findViewById(R.id.txt_user);
		txtFullName = (TextView) mLayout.findViewById(R.id.txt_fullname);
		mImgUser = (ImageView) mLayout
				.findViewById(R.id.img_notif_action_profile);
		mCoverImage = (STParallaxImageView) mLayout
				.findViewById(R.id.img_cover);

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// If the list is small, there are not enough items on the list
				// to scroll, and therefore the listener will never be fired.
				// In that case, if we already have mFeedResponse, paginate to
				// get more items in the list
				if (visibleItemCount == totalItemCount) {

					if (view.getAdapter() != null) {

						String callingClass = ((ListAdapter) view.getAdapter())
								.getClass().getSimpleName();
						Logger.d(TAG,
								"too little items to use a ScrollView in class: "
										+ callingClass);

						// The adapter is identified by its simple class name. Once header views
						// are added, ListView wraps its adapter in HeaderViewListAdapter, and
						// totalItemCount then counts the header as well.
						if (callingClass.equals("TrendingAdapter")
								|| callingClass.equals("UserListAdapter")
								|| callingClass.equals("UserListAdapterV2")
								|| (callingClass.equals("HeaderViewListAdapter") && totalItemCount > 0)) {
							loadMore();
						}
					}
				} else {
					// Example: first visible 10, visible 5, total 15 means the last row is on
					// screen, so the next page is requested.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						loadMore();
					}

					// While the header is the top row, its top offset sets the cover's parallax
					// zoom. That offset is zero at rest and negative as the header scrolls up.
					if (firstVisibleItem == 0) {
						View v = mListView.getChildAt(0);
						if (v != null) {
							mCoverImage.setParallaxZoomLevel(v.getTop());
						}
					}
				}
			}
		};

		// With false and true, images keep loading during a slow scroll but pause during a fling.
		// Every event is still forwarded to the listener above.
		PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(
				mImageLoader, false, true, scrollListener);

		mListView.setOnScrollListener(pauseOnScrollListener);
	}

	/**
	 * Wires the header's count buttons and the view-mode toggle, with list mode selected by
	 * default. Each count button opens its screen only after mUser has loaded and its count is
	 * non-zero, passing the username and userId. For FollowFragment, FollowType 1 lists followees
	 * and 0 lists followers.
	 */
	private void initButtons() {
		mBtnList.setSelected(true);

		mBtnFollowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId != null && mUser != null
						&& mUser.counts.followees != 0) {
					// The instrumentation event differs only by whether the shown id equals
					// Instrumentation.kiss._identity.
					if (userId.equals(Instrumentation.kiss._identity)) {
						Instrumentation
								.fireSimple("clicked my own following");
					} else {
						Instrumentation
								.fireSimple("clicked someone else's following");
					}
					Bundle bundle = new Bundle();
					bundle.putString("user_name", mUser.username);
					bundle.putString("user_id", userId);
					bundle.putInt("FollowType", 1);
					mActivity.startFragment(FollowFragment.class, bundle);
				}
			}
		});

		mBtnFollowers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId != null && mUser != null
						&& mUser.counts.followers != 0) {
					if (userId.equals(Instrumentation.kiss._identity)) {
						Instrumentation
								.fireSimple("clicked my own followers");
					} else {
						Instrumentation
								.fireSimple("clicked someone else's followers");
					}
					Bundle bundle = new Bundle();
					bundle.putString("user_name", mUser.username);
					bundle.putString("user_id", userId);
					bundle.putInt("FollowType", 0);
					mActivity.startFragment(FollowFragment.class, bundle);
				}
			}
		});

		mBtnLikes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId != null && mUser != null
						&& mUser.counts.reactions != 0) {
					if (userId.equals(Instrumentation.kiss._identity)) {
						Instrumentation
								.fireSimple("clicked my own favorite posts");
					} else {
						Instrumentation
								.fireSimple("clicked someone else's favorite posts");
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("is_favorite", true);
					bundle.putString("user_name", mUser.username);
					bundle.putString("user_id", userId);
					mActivity.startFragment(FavoriteFeedFragment.class, bundle);
				}
			}
		});

		mBtnPopular.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId != null && mUser != null
						&& mUser.counts.popular_posts != 0) {
					if (userId.equals(Instrumentation.kiss._identity)) {
						Instrumentation
								.fireSimple("clicked my own favorite posts");
					} else {
						Instrumentation
								.fireSimple("clicked someone else's favorite posts");
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("is_popular", true);
					bundle.putString("user_name", mUser.username);
					bundle.putString("user_id", userId);
					mActivity.startFragment(FavoriteFeedFragment.class, bundle);
				}
			}
		});

		mBtnGrid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListView != null && !mBtnGrid.isSelected()) {
					mBtnGrid.setSelected(true);
					mBtnList.setSelected(false);

					// The first visible position and its pixel offset are captured before the
					// adapter swap and restored after it, so switching mode keeps the scroll
					// place. A null child, as in an empty list, restores to offset 0.
					int index = mListView.getFirstVisiblePosition();
					View view = mListView.getChildAt(0);
					int top = view == null ? 0 : view.getTop();

					// displayGrid builds or refreshes feedGridAdapter. If the profile or feed has
					// not loaded yet, it may still be null, and the list is then left without an
					// adapter.
					displayGrid();

					mListView.setAdapter(feedGridAdapter);
					mListView.setSelectionFromTop(index, top);
				}
			}
		});
		mBtnList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListView != null && !mBtnList.isSelected()) {
					mBtnGrid.setSelected(false);
					mBtnList.setSelected(true);

					int index = mListView.getFirstVisiblePosition();
					View view = mListView.getChildAt(0);
					int top = view == null ? 0 : view.getTop();

					mListView.setAdapter(mAdapter);
					mListView.setSelectionFromTop(index, top);
				}
			}
		});
	}

	/**
	 * Creates the grid adapter on first use, with its maximum item count set to the user's post
	 * count, or hands an existing adapter the latest feed response. Nothing happens until both the
	 * profile and the feed are loaded, and creation also needs mUser.counts.
	 */
	private void displayGrid() {
		if (mUser != null && mFeedResponse != null) {

			if (feedGridAdapter == null && mUser.counts != null) {
				feedGridAdapter = new FeedGridAdapter((STActivity) getActivity(), mFeedResponse);
				feedGridAdapter.setMaxItem(mUser.counts.posts);
			} else if (feedGridAdapter != null) {
				feedGridAdapter.mFeedResponse = mFeedResponse;
				feedGridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fills the header from mUser after the profile response. The own profile gets change menus
	 * for avatar and cover plus an edit link. Other profiles get follow and nudge buttons, and
	 * tapping their avatar opens the full-size image. The whole body sits in a try, so any
	 * exception while binding is printed instead of being thrown.
	 */
	private void initUI() {
		try {
			if (mUser != null && mActivity != null && !isDetached()) {
				mImageLoader.displayImage(mUser.cover_image_urls.large, mCoverImage);
				mImageLoader.displayImage(mUser.profile_image_urls.small, mImgUser, new OnLoadCircleImage());
				txtUserName.setText(mUser.username);

				txtBio = (TextView) mLayout.findViewById(R.id.txt_bio);
				// An empty bio or website hides its view rather than leaving a blank line.
				if (mUser.bio != null && !mUser.bio.equals("")) {
					txtBio.setVisibility(View.VISIBLE);
					txtBio.setText(mUser.bio);

					Linkifier.get().linkify(txtBio, false);
				} else {
					txtBio.setVisibility(View.GONE);
				}

				txtWebsite = (TextView) mLayout.findViewById(R.id.txt_website);
				if (mUser.website_url != null
						&& mUser.website_url.length() > 0) {
					txtWebsite.setVisibility(View.VISIBLE);
					txtWebsite.setText(mUser.website_url);

					Linkifier.get().linkify(txtWebsite);

				} else {
					txtWebsite.setVisibility(View.GONE);
				}

				if (mUser.name != null) {
					txtFullName.setText(mUser.name);
				} else {
					txtFullName.setText("");
				}

				// The verified badge is only ever made visible here, never hidden again.
				if (mUser.verified) {
					mLayout.findViewById(R.id.img_verified).setVisibility(
							View.VISIBLE);
				}

				TextView txtCountFollowers = (TextView) mLayout
						.findViewById(R.id.count_followers);
				TextView txtCountFollowing = (TextView) mLayout
						.findViewById(R.id.count_following);
				TextView txtCountReactions = (TextView) mLayout
						.findViewById(R.id.count_reactions);
				TextView txtCountPopular = (TextView) mLayout
						.findViewById(R.id.count_popular);
				TextView txtCountPosts = (TextView) mLayout
						.findViewById(R.id.count_posts);
				// These counts go through STUtils.getFormattedCount. The post count below is shown
				// as a plain number.
				txtCountFollowers.setText(STUtils
						.getFormattedCount(mUser.counts.followers));
				txtCountFollowing.setText(STUtils
						.getFormattedCount(mUser.counts.followees));
				txtCountReactions.setText(STUtils
						.getFormattedCount(mUser.counts.reactions));
				txtCountPopular.setText(STUtils
						.getFormattedCount(mUser.counts.popular_posts));

				// On a blocked profile these buttons keep the state setUserBlocked left. Otherwise
				// each is enabled only when its count is above zero, matching the non-zero checks
				// in their click handlers.
				if (!isBlocked) {
					mBtnFollowers.setEnabled(mUser.counts.followers > 0);
					mBtnFollowing.setEnabled(mUser.counts.followees > 0);
					mBtnLikes.setEnabled(mUser.counts.reactions > 0);
					mBtnPopular.setEnabled(mUser.counts.popular_posts > 0);
				}

				txtCountPosts.setText(mUser.counts.posts + "");
				mLayout.findViewById(R.id.txt_soundtracks).setVisibility(
						View.VISIBLE);
				mLayout.findViewById(R.id.layout_user_name).bringToFront();
				txtUserName.bringToFront();
				mImgUser.bringToFront();

				btnCover = (ImageButton) mLayout
						.findViewById(R.id.img_cover_button);

				RelativeLayout layoutImgUser = (RelativeLayout) mLayout
						.findViewById(R.id.img_profile_pic_rl);
				if (myProfile) {
					layoutImgUser.setOnClickListener(new View.OnClickListener() {

						@Override
						@SuppressLint("NewApi")
						public void onClick(View v) {
							inflatePopupMenu(v, ImageType.AVATAR);
						}
					});

					btnCover.setVisibility(View.VISIBLE);
					btnCover.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							inflatePopupMenu(v, ImageType.COVER_IMAGE);
						}
					});

					View txtEdit = mHeaderView.findViewById(R.id.txt_edit);
					txtEdit.setVisibility(View.VISIBLE);
					txtEdit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							editProfile();
						}
					});
				} else {
					mLayout.findViewById(R.id.layout_user_buttons)
							.setVisibility(View.VISIBLE);

					// A followed, unblocked user shows a selected following label. Otherwise the
					// label reads follow, or the blocked label if the user is blocked.
					if (mUser.isFollowing && !isBlocked) {
						btnFollow.setSelected(true);
						btnFollow.setText(getString(R.string.person_following));
					} else {
						if (!isBlocked) {
							btnFollow.setText(getString(R.string.follow));
						} else {
							btnFollow
									.setText(getString(R.string.user_follow_blocked));
						}
					}

					// The toggle is optimistic: label, selection, isFollowing and nudge state all
					// flip before the request returns. Unfollow has no callback. A failed follow,
					// meaning a response code listed in STResponse.ErrorCodes, is rolled back in
					// the callback.
					btnFollow.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Resources res = getResources();
							if (mUser.isFollowing) {
								btnFollow.setText(R.string.follow);
								STRequest.unFollowUser(getActivity(), userId,
										null).execute();
							} else {
								btnFollow
										.setText(getString(R.string.following));
								STRequest.followUser(getActivity(), userId,
										new STRequest.OnFinishListener() {

											@Override
											public void onFinish(
													STResponse resp) {
												if (resp != null) {
													if (STResponse.ErrorCodes
															.contains(resp.code)) {
														stopProgress();
														btnFollow
																.setText(R.string.follow);
														btnNudge.setEnabled(false);
														btnFollow
																.setSelected(false);
														if (mUser != null) {
															mUser.isFollowing = false;
														}
														Toast.makeText(
																mActivity,
																getString(R.string.cant_follow),
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											}
										}).execute();
							}
							// This flip runs right after the request is started. The callback
							// arrives later, so a failure rollback lands after it.
							btnFollow.setSelected(!btnFollow.isSelected());

							mUser.isFollowing = mUser.isFollowing ? false
									: true;
							btnNudge.setEnabled(mUser.isFollowing);
						}
					});

					// Nudging is offered only to users this account follows.
					btnNudge.setEnabled(mUser.isFollowing);

					btnNudge.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mUser.isFollowing) {
								inflatePopupNudge(v);
							}
						}
					});

					// Opens the original-size avatar in TransparentActivity, which hosts
					// PhotoViewerFragment.
					layoutImgUser.setOnClickListener(new View.OnClickListener() {

						@Override
						@SuppressLint("NewApi")
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString(
									"com.quavovel.soundtracking.actions.IMAGE_URL",
									mUser.profile_image_urls.original);

							Intent intent = new Intent(mActivity,
									TransparentActivity.class);
							intent.putExtra("class",
									PhotoViewerFragment.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
				// The cover button and avatar container are raised last, so they end up above the
				// name views brought forward earlier.
				btnCover.bringToFront();
				mLayout.findViewById(R.id.img_profile_pic_rl).bringToFront();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers two nudges: asking the user for a post, or sending them a song. Sending needs the
	 * user to follow back, per isFollowedBack from the profile response; otherwise a dialog
	 * explains why. Returning false leaves the item unconsumed.
	 */
	private void inflatePopupNudge(View v) {
		PopupMenu popup_menu;
		popup_menu = new PopupMenu(mActivity, v);
		Menu menu = popup_menu.getMenu();
		MenuInflater inflater = new MenuInflater(getActivity());
		inflater.inflate(R.menu.menu_nudge, menu);
		popup_menu.setMenu(menu);
		popup_menu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_nudge_request:

							STRequest.requestPost(mActivity, userId,
									new STRequest.OnFinishListener() {
										@Override
										public void onFinish(STResponse resp) {
											if (mActivity != null) {
												stopProgress();
												// Any body containing "error" is reported as a
												// request already made.
												if (resp.body
														.contains("error")) {
													Toast.makeText(
															mActivity,
															R.string.you_ve_already_requested_a_post,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															mActivity,
															R.string.cool_your_song_request_was_sent,
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									}).execute();
							break;
						case R.id.menu_nuge_send:
							if (mUser.isFollowedBack) {
								Intent i = new Intent(mActivity,
										SongSearchActivity.class);
								i.putExtra("com.quavovel.soundtracking.nudge_USER",
										mUser);
								i.putExtra(
										"com.quavovel.soundtracking.action.NUDGE_TYPE_SEND",
										true);
								mActivity.startActivity(i);
							} else {
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
										mActivity);
								dialogBuilder
										.setMessage(String
												.format(getString(R.string.needs_to_follow_you_back_before_you_can_dedicate_a_song),
														mUser.username));
								dialogBuilder.setNeutralButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});

								AlertDialog dialog = dialogBuilder.create();
								dialog.show();
							}
							break;
						}
						return false;
					}
				});
		popup_menu.show();
	}

	/**
	 * Records which image is being changed, then offers camera, gallery or Instagram as the
	 * source. Each choice starts the first step of the chain that onResult finishes, and the menu
	 * is dismissed after any choice.
	 */
	public void inflatePopupMenu(View v, ImageType type) {
		mImageType = type;
		PopupMenu popup_menu;
		popup_menu = new PopupMenu(mActivity, v);
		Menu menu = popup_menu.getMenu();
		MenuInflater inflater = new MenuInflater(getActivity());
		inflater.inflate(R.menu.menu_upload_cover, menu);
		popup_menu.setMenu(menu);
		popup_menu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_take_photo:
							Instrumentation
									.fireSimple("user clicked the add photo from camera button");
							// photo from camera
							if (getResources()
									.getString(R.string.is_monkeytalk)
									.equalsIgnoreCase("TRUE")) {
								Intent mockPhotoIntent = genCropIntent(
										"camera", Uri.parse("http://null.com"));
								startActivityForResult(mockPhotoIntent,
										REQ_CROP_PHOTO);

							} else {
								// One device model, matched by its Build.MODEL string, gets a
								// no-camera message instead.
								if (!"Kindle Fire".equals(Build.MODEL)) {
									try {
										// An empty MediaStore row is created for the camera to
										// write into. If the external store throws
										// IllegalStateException, the internal store is tried; if
										// the provider does not support insert, the action stops.
										mCameraUri = getActivity()
												.getContentResolver()
												.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														new ContentValues());
									} catch (IllegalStateException e1) {
										mCameraUri = getActivity()
												.getContentResolver()
												.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
														new ContentValues());
									} catch (UnsupportedOperationException e) {
										Toast.makeText(mActivity,
												"Error with internal storage",
												Toast.LENGTH_SHORT).show();
										return false;
									}

									Intent i = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									Bundle extras = new Bundle();
									extras.putParcelable(
											MediaStore.EXTRA_OUTPUT,
											mCameraUri);
									extras.putBoolean("return-data", true);
									i.putExtras(extras);
									// The capture result is handled in onResult under REQ_PHOTO,
									// using mCameraUri.
									mActivity.startActivityForResult(i,
											REQ_PHOTO);
								} else {
									Toast t = Toast
											.makeText(
													getActivity(),
													getResources()
															.getString(
																	R.string.error_device_no_camera),
													Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER_VERTICAL, 0,
											-50);
									t.show();
								}
							}
							break;

						case R.id.menu_chose_picture:
							Instrumentation
									.fireSimple("user clicked the add photo from gallery button");
							// photo from gallery
							if (getResources()
									.getString(R.string.is_monkeytalk)
									.equalsIgnoreCase("TRUE")) {
								Intent mockChooseIntent = genCropIntent(
										"photo_library",
										Uri.parse("http://null.com"));
								startActivityForResult(mockChooseIntent,
										REQ_CROP_PHOTO);
							} else {
								Intent i = new Intent(
										Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								mActivity.startActivityForResult(i,
										REQ_CHOOSE);
							}
							break;

						case R.id.menu_chose_instagram_picture:
							triggerChoseInstagramPhoto();

							break;
						}

						popup_menu.dismiss();
						return false;
					}

				});

		popup_menu.show();
	}

	/**
	 * A null or empty stored token counts as not logged in. In that case a login dialog is shown
	 * first and the grid opens only after a successful login; otherwise the grid opens directly.
	 * The picked image comes back as REQ_INSTAGRAM.
	 */
	private void triggerChoseInstagramPhoto() {
		String instagram_token = Persist.getString(mActivity,
				"INSTAGRAM_OAUTH_TOKEN");
		if (instagram_token == null || instagram_token.length() == 0) {
			InstagramUtils.InstagramLoginListener ill = new InstagramUtils.InstagramLoginListener() {

				@Override
				public void onInstagramLoginSuccess(String oAuthToken) {
					Instrumentation.fireSimple("user logged into Instagram");

					Toast.makeText(
							mActivity,
							getString(R.string.create_post_act_logged_into_instagram),
							Toast.LENGTH_SHORT).show();

					mActivity.startFragmentForResult(InstagramGridFragment.class, null, REQ_INSTAGRAM);
				}

				@Override
				public void onInstagramLoginFail() {
					Toast.makeText(
							mActivity,
							getString(R.string.create_post_act_instagram_login_error_try_again),
							Toast.LENGTH_SHORT).show();
				}
			};

			InstagramLoginDialog ild = new InstagramLoginDialog(mActivity, ill);
			ild.show(mActivity.getSupportFragmentManager(),
					InstagramLoginDialog.class.getCanonicalName());
		} else {
			mActivity.startFragmentForResult(InstagramGridFragment.class, null, REQ_INSTAGRAM);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mCameraUri);
	}

	/**
	 * Stores and reads back a value under CAPTURED_IMAGE through Persist, so it outlives this
	 * fragment instance.
	 */
	public void saveCaptured(String cap) {
		Persist.setString(getActivity(), "CAPTURED_IMAGE", cap);
	}

	public String getCaptured() {
		return Persist.getString(getActivity(), "CAPTURED_IMAGE");
	}

	/**
	 * Builds the CropImage intent with a 1:1 aspect and the source tag. Only the camera source
	 * also gets EXTRA_OUTPUT, pointing at the camera's MediaStore row. contentUri must not be
	 * null, since its string form is always added.
	 */
	public Intent genCropIntent(String source, Uri contentUri) {
		Intent i = new Intent(getActivity(), CropImage.class);
		if (source.equals("camera")) {
			i.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		}
		i.putExtra("source", source);
		i.putExtra("uri", contentUri.toString());
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		i.putExtra("scale", true);
		i.putExtra("noFaceDetection", true);
		i.putExtra("return-data", true);

		return i;
	}

	/**
	 * Starts both loads in parallel after resetting the two done flags, so progress stops only
	 * once both callbacks of this round have run. When isIdAUsername is set, this feed request
	 * uses the username and is sent again with the resolved id once the profile arrives.
	 */
	@Override
	public void updateUI() {
		mIsDoneLoadingFeed = false;
		mIsDoneLoadingProfile = false;
		STRequest
				.getUserFeedV2(getActivity(), userId, mBound, onFeedFinishListener)
				.execute();
		STRequest.getUserProfile(getActivity(), userId, onUserProfileLoaded)
				.execute();
	}

	/**
	 * Parses the user, adopts its id, reads following state from current_user, shows the
	 * linked-account icons, then binds the header through initUI. Nothing is done once the
	 * fragment has no activity.
	 */
	private final STRequest.OnFinishListener onUserProfileLoaded = new STRequest.OnFinishListener() {
		@Override
		public void onFinish(final STResponse resp) {
			if (mActivity != null) {
				mIsDoneLoadingProfile = true;

				// Because both flags are checked, whichever of feed and profile finishes second
				// stops progress.
				if (mIsDoneLoadingProfile && mIsDoneLoadingFeed) {
					stopProgress();
				}

				// userId takes the server id, so "self" or a username becomes an id for the later
				// feed, follow, block and nudge requests.
				mUser = User.getFromJson(resp.body);
				if (mUser != null) {
					if (myProfile) {
						UserSingleton.setMe(mUser);
					}
					userId = mUser.id;

					if (isIdAUsername == true) {
						isIdAUsername = false;
						STRequest
								.getUserFeedV2(getActivity(), userId, mBound,
										onFeedFinishListener).execute();
					}
					// Example: followed_user_ids [id] means this account follows the user, and
					// is_followed_by [id] means the user follows back; empty arrays mean no. A
					// missing key throws JSONException, which sets isFollowing to false and leaves
					// isFollowedBack unchanged.
					try {
						JSONObject json_current_user = new JSONObject(
								resp.body).getJSONObject("current_user");
						JSONArray json_followed_user_ids = json_current_user
								.getJSONArray("followed_user_ids");
						JSONArray json_is_followed_by_user_ids = json_current_user
								.getJSONArray("is_followed_by");

						if (json_followed_user_ids != null
								&& json_followed_user_ids.length() > 0) {
							mUser.isFollowing = true;
						} else {
							mUser.isFollowing = false;
						}

						if (json_is_followed_by_user_ids != null
								&& json_is_followed_by_user_ids.length() > 0) {
							mUser.isFollowedBack = true;
						} else {
							mUser.isFollowedBack = false;
						}

					} catch (JSONException e1) {
						mUser.isFollowing = false;
						e1.printStackTrace();
					}
					// The spinners are hidden now that the profile has loaded. onResult shows them
					// again during an upload.
					avatarLoadingSpinner.setVisibility(View.GONE);
					coverLoadingSpinner.setVisibility(View.GONE);

					if (mUser == null) {
						Toast.makeText(
								getActivity(),
								getString(R.string.error_loading_profile),
								Toast.LENGTH_LONG).show();
					} else {
						// Each account found in public_linked_accounts shows its icon. A click
						// opens the native app when its package is installed, or for Twitter an
						// ACTION_VIEW of the profile url; otherwise the profile url opens in
						// WebViewActivity.
						if (mUser.public_linked_accounts != null
								&& mUser.public_linked_accounts
										.containsKey("facebook")) {
							final LinkedAccount facebook_account = mUser.public_linked_accounts
									.get("facebook");
							imgFacebook.setVisibility(View.VISIBLE);
							imgFacebook
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (STUtils
													.isAppInstalled(
															mActivity,
															"com.facebook.katana")) {
												Toast toast = Toast
														.makeText(
																mActivity,
																getString(R.string.opening_in_facebook),
																Toast.LENGTH_SHORT);
												toast.show();

												String uri = "fb://profile/"
														+ facebook_account.provider_user_id;
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(uri));
												startActivity(intent);
											} else {
												Intent i = new Intent(
														mActivity,
														WebViewActivity.class);
												i.putExtra(
														WebViewActivity.WEBVIEW_URL,
														facebook_account.profile_url);
												startActivity(i);
											}
										}
									});
						} else {
							imgFacebook.setVisibility(View.GONE);
						}

						if (mUser.public_linked_accounts != null
								&& mUser.public_linked_accounts
										.containsKey("twitter")) {
							final LinkedAccount twitter_account = mUser.public_linked_accounts
									.get("twitter");
							imgTwitter.setVisibility(View.VISIBLE);
							imgTwitter
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												Intent intent = new Intent(
														Intent.ACTION_VIEW, Uri
																.parse(twitter_account.profile_url));
												startActivity(intent);
											} catch (Exception e) {
												Intent i = new Intent(
														getActivity(),
														WebViewActivity.class);
												i.putExtra(
														WebViewActivity.WEBVIEW_URL,
														twitter_account.profile_url);
												mActivity.startActivity(i);
											}
										}
									});
						} else {
							imgTwitter.setVisibility(View.GONE);
						}

						if (mUser.public_linked_accounts != null
								&& mUser.public_linked_accounts
										.containsKey("foursquare")) {
							final LinkedAccount foursquare_account = mUser.public_linked_accounts
									.get("foursquare");
							imgFoursquare.setVisibility(View.VISIBLE);
							imgFoursquare
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (STUtils
													.isAppInstalled(
															getActivity(),
															"com.joelapenna.foursquared")) {
												Toast toast = Toast
														.makeText(
																mActivity,
																getString(R.string.opening_in_foursquare),
																Toast.LENGTH_SHORT);
												toast.show();

												String foursquareUrl = "http://m.foursquare.com/user?uid="
														+ foursquare_account.provider_user_id;
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(foursquareUrl));
												startActivity(intent);
											} else {
												Intent i = new Intent(
														getActivity(),
														WebViewActivity.class);
												i.putExtra(
														WebViewActivity.WEBVIEW_URL,
														foursquare_account.profile_url);
												mActivity.startActivity(i);
											}
										}
									});
						} else {
							imgFoursquare.setVisibility(View.GONE);
						}

						// The header is bound before the content is shown, so it appears already
						// filled.
						initUI();
						showContent(true);
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.error_loading_profile), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Lowers UPDATE_PROFILE after the parent refresh, so onResume does not trigger another reload.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();
		myApp.UPDATE_PROFILE = false;
	}

	/**
	 * On other users' profiles, shows exactly one of block or unblock to match isBlocked. It runs
	 * again whenever setUserBlocked invalidates the menu.
	 */
	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (!myProfile) {
			if (isBlocked) {
				menu.findItem(R.id.item_block_user).setVisible(false);
				menu.findItem(R.id.item_unblock_user).setVisible(true);
			} else {
				menu.findItem(R.id.item_unblock_user).setVisible(false);
				menu.findItem(R.id.item_block_user).setVisible(true);
			}
		}
	}

	/**
	 * The menu is cleared first so only this fragment's items remain. The own profile gets the
	 * settings menu; other profiles get the action-bar menu with block controls set from
	 * isBlocked.
	 */
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		menu.clear();
		if (myProfile) {
			inflater.inflate(R.menu.default_tabs_menu_settings, menu);
		} else {
			inflater.inflate(R.menu.default_menu_action_bar, menu);
			if (isBlocked) {
				menu.findItem(R.id.item_block_user).setVisible(false);
				menu.findItem(R.id.item_unblock_user).setVisible(true);
			} else {
				menu.findItem(R.id.item_unblock_user).setVisible(false);
				menu.findItem(R.id.item_block_user).setVisible(true);
			}
		}
	}

	/**
	 * Passes the current bio, website and name to EditProfileDialog, along with which of the three
	 * linked accounts exist. An empty bio or website is left out of the bundle. mUser must already
	 * be loaded.
	 */
	private void editProfile() {
		Bundle oldInfo = new Bundle();
		if (mUser.bio != null && !mUser.bio.equals("")) {
			oldInfo.putString("bio", mUser.bio);
		}
		if (mUser.website_url != null && !mUser.website_url.equals("")) {
			oldInfo.putString("website_url", mUser.website_url);
		}
		if (mUser.public_linked_accounts != null) {
			oldInfo.putBoolean("facebook",
					mUser.public_linked_accounts.get("facebook") != null ? true
							: false);
			oldInfo.putBoolean("twitter",
					mUser.public_linked_accounts.get("twitter") != null ? true
							: false);
			oldInfo.putBoolean("foursquare",
					mUser.public_linked_accounts.get("foursquare") != null ? true
							: false);
		}

		oldInfo.putString("name", mUser.name);
		EditProfileDialog editProfileDialog = new EditProfileDialog(this,
				oldInfo);
		editProfileDialog.show(getFragmentManager(),
				EditProfileDialog.class.getCanonicalName());
	}

	/**
	 * Block and unblock change local state at once through setUserBlocked. Their request callbacks
	 * only fire instrumentation events for success or failure.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean consumed = true;
		int sel = item.getItemId();

		if (sel == R.id.item_friend_search) {
			Intent intent = new Intent(mActivity, SocialActivity.class);
			mActivity.startActivity(intent);
		} else if (sel == MENU_EDIT_PROFILE) {

			if (mUser != null) {
				editProfile();
			}
		} else if (sel == R.id.item_refresh_actionbar) {
			onRefresh();
		} else if (sel == R.id.item_block_user) {
			Instrumentation.fireKeyValue("user clicked block",
					"initiate blocking user", userId);

			STRequest.blockUser(getActivity(), userId, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					// A body containing "error", or one equal to NET_ERR, counts as failure.
					if (resp.body.contains("error")
							|| "NET_ERR".equals(resp.body)) {
						Instrumentation.fireKeyValue("user clicked block",
								"error blocking user", resp.body);
					} else {
						Instrumentation.fireKeyValue("user clicked block",
								"success blocking user", userId);
					}
				}
			}).execute();
			setUserBlocked(true, userId);
		} else if (sel == R.id.item_unblock_user) {
			Instrumentation.fireKeyValue("user clicked unblock",
					"initiate unblocking user", userId);
			STRequest.unBlockUser(getActivity(), userId,
					new STRequest.OnFinishListener() {
						@Override
						public void onFinish(final STResponse resp) {

							if (resp.body.contains("error")
									|| "NET_ERR".equals(resp.body)) {
								Instrumentation.fireKeyValue(
										"user clicked unblock",
										"error unblocking user", resp.body);
							} else {
								Instrumentation.fireKeyValue(
										"user clicked unblock",
										"success unblocking user", userId);
							}
						}
					}).execute();
			setUserBlocked(false, userId);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Second half of the image flow. A camera or gallery result, or an Instagram pick, each leads
	 * to the crop screen under REQ_CROP_PHOTO. A cropped result uploads the avatar or the cover,
	 * as chosen by mImageType, through putUser, clearing the old image and showing a spinner
	 * meanwhile. The cover button stays disabled until the upload listener enables it again.
	 */
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
		if (requestCode == REQ_PHOTO) {
			Logger.d(TAG, "REQ_PHOTO");
			if (resultCode == Activity.RESULT_OK) {

				STUtils.clearMemory(getActivity());
				Intent cropIntent = genCropIntent("camera", mCameraUri);
				
				mActivity.startActivityForResult(cropIntent,
						REQ_CROP_PHOTO);

			} else if (mCameraUri != null) {
				// The empty MediaStore row made before the capture is removed.
				mActivity.getContentResolver().delete(mCameraUri, null, null);
			}
		} else if (requestCode == REQ_CHOOSE) {
			Logger.d(TAG, "REQ_CHOOSE");
			// A gallery result needs a data uri. A cancelled result, or one without data, does
			// nothing.
			if (resultCode != Activity.RESULT_CANCELED && i != null) {
				if (i.getData() != null) {
					STUtils.clearMemory(getActivity());
					Uri uri = i.getData();
					Logger.d(TAG, "Uri: " + uri.toString());
					Intent intent = genCropIntent("photo_library", uri);
					mActivity.startActivityForResult(intent,
							REQ_CROP_PHOTO);
				}

			}
		} else if (requestCode == REQ_INSTAGRAM) {
            if (i != null && i.hasExtra("image_uri")) {
                Uri uri = Uri.parse(i.getStringExtra("image_uri"));
                Logger.d(TAG, "Uri: " + uri.toString());
                // The Instagram pick is tagged artist_image_search. Only "camera" changes what
                // genCropIntent adds.
                Intent intent = genCropIntent("artist_image_search", uri);
                mActivity.startActivityForResult(intent, REQ_CROP_PHOTO);
            }
        } else if (requestCode == REQ_CROP_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = new Bundle();
				// The bundle passed to putUser holds only a boolean naming which image this is.
				if (mImageType == ImageType.AVATAR) {
					btnCover.setEnabled(false);
					bundle.putBoolean("profile_image", true);
					mImgUser.setImageBitmap(null);
					mImgUser.setImageDrawable(null);
					avatarLoadingSpinner.setVisibility(View.VISIBLE);
					STRequest.putUser(getActivity(), bundle,
							imageUploadOnFinishListener).execute();
				} else if (mImageType == ImageType.COVER_IMAGE) {
					btnCover.setEnabled(false);
					bundle.putBoolean("cover_image", true);
					mCoverImage.setImageBitmap(null);
					mCoverImage.setImageDrawable(null);
					mCoverImage.setBackgroundResource(R.color.super_light_grey);
					coverLoadingSpinner.setVisibility(View.VISIBLE);
					STRequest.putUser(getActivity(), bundle,
							imageUploadOnFinishListener).execute();
				}
			} else {
				Logger.d(TAG, "CROP Cancelled");
			}

		}

	}

	/**
	 * Runs after any upload, whatever the response. It enables the cover button again and reloads
	 * profile and feed through updateUI, which brings in the new image urls. Lowering
	 * UPDATE_PROFILE stops onResume from reloading a second time.
	 */
	STRequest.OnFinishListener imageUploadOnFinishListener = new STRequest.OnFinishListener() {

		@Override
		public void onFinish(STResponse resp) {
			btnCover.setEnabled(true);
			stopProgress();
			if (mActivity != null && myApp != null) {
				myApp.UPDATE_PROFILE = false;
				updateUI();
			}
		}
	};

	/**
	 * Handles the kill broadcast registered with the youtube data type by asking the list adapter
	 * to remove its video fragment. The grid adapter is not touched.
	 */
	private class YouTubeEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Received broadcast for YouTube");

			if (mAdapter != null) {
				mAdapter.removeYTFragment();
			}
		}
	}

	/**
	 * Pushes the new feed response into both adapters, so switching between list and grid shows
	 * the same data. A null response leaves both unchanged.
	 */
	@Override
	protected void updateAdapter() {
		if (mFeedResponse != null) {
			if (mAdapter != null) {
				mAdapter.updateFeedResponse(mFeedResponse);
			}

			if (feedGridAdapter != null) {
				feedGridAdapter.updateFeedResponse(mFeedResponse);
			}
		}
	}

	/**
	 * Marks the feed done; progress stops only if the profile is done too. Content is shown either
	 * way, so the feed can appear before the header is filled.
	 */
	@Override
	public void onFeedLoadingFinished() {
		mIsDoneLoadingFeed = true;

		if (mIsDoneLoadingProfile && mIsDoneLoadingFeed) {
			stopProgress();
		}

		showContent(true);
	}
}
