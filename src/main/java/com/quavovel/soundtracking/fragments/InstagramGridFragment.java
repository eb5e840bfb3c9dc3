/*
 * Shows the signed-in user's Instagram pictures in a grid and returns the one the user taps to the
 * calling activity. onActivityCreated reads the token stored under INSTAGRAM_OAUTH_TOKEN before
 * the first updateUI, and each page request sends it with the mNextMaxId cursor.
 * parseInstagramResults moves that cursor to the response's next_max_id, sets hasNextPage, and
 * either replaces or extends mInstagramImageList before handing it to the adapter. A tap loads the
 * image through the image loader behind a modal progress. When loading completes, the activity
 * finishes with RESULT_OK and the image URL. A rejected token or the logout item clears the token
 * and closes the activity.
 */
package com.quavovel.soundtracking.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.InstagramImageAdapter;
import com.quavovel.soundtracking.io.InstagramImageRequest;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.other.InstagramPost;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramGridFragment extends STGridFragment {
	public static final String TAG = "BaseGridFragment";

	private InstagramImageAdapter mAdapter;
	private ArrayList<InstagramPost> mInstagramImageList;
	private View mLayout;
	/**
	 * Pagination cursor: the empty string asks for the first page, and onRefresh sets it back to
	 * empty.
	 */
	private String mNextMaxId = "";
	private String mToken;
	/**
	 * Set by onRefresh so the next parsed page replaces the list instead of being appended;
	 * cleared as soon as that replacement is done.
	 */
	private boolean mReload;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.trending_fragment, container, false);
		
		mGridView = (GridView) mLayout.findViewById(R.id.trending_list);
		mLoadingView = mLayout.findViewById(R.id.loading_view);
		mLoader = mLayout.findViewById(R.id.loading_more);
		mContentView = mLayout;
		
		afterUI();
		
		return mLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
		Instrumentation.fireSimple("user openned Instagram picker");
		
		mToken = Persist.getString(mActivity, "INSTAGRAM_OAUTH_TOKEN");
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showModalProgress();
				// position indexes mInstagramImageList directly, which is the list and order the
				// adapter was given.
				String imageUrl = mInstagramImageList.get(position).picture;
				mImageLoader.loadImage(imageUrl, ill);
			}
		});

		updateUI();
		
		initViewUtils();
	}

    /**
     * A failed or cancelled load only hides the progress. On completion the result carries the
     * URL; loadedImage itself is not passed back.
     */
    ImageLoadingListener ill = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			hideModalProgress();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			hideModalProgress();
		}

		@Override
		public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
			Instrumentation.fireSimple("user attached Instagram picture to a post");
			
			hideModalProgress();
			
			Intent i = new Intent();
			i.putExtra("image_uri", imageUrl);
			
			mActivity.setResult(Activity.RESULT_OK, i);
			mActivity.finish();
		}
	};
	
	@Override
	public void onResume() {
		mActivity.getSupportActionBar().setTitle(getString(R.string.your_instagram_pictures));
		
		super.onResume();
	}

	@Override
	public void updateUI() {
		// onRefresh also comes through here, after resetting the cursor so the first page is
		// requested again and replaces the list.
		InstagramImageRequest.getAccountImages(mActivity, mToken, mNextMaxId, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				if (mActivity != null) {
					stopProgress();

					// The in-progress flag is cleared and the bottom loader hidden before parsing,
					// so both happen even when the body fails to parse.
					bListLoading = false;
					mLoader.setVisibility(View.GONE);

					parseInstagramResults(resp.body);
				}
			}
		}).execute();
	}
	
	@Override
	public void onRefresh() {
		mNextMaxId = "";
		mReload = true;
		updateUI();
	}
	
	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {}
	
    private void parseInstagramResults(String json_string) {
    	try {
			JSONObject json = new JSONObject(json_string);
			
			JSONObject json_pagination = json.getJSONObject("pagination");
			JSONArray json_data = json.getJSONArray("data");
			
			// When next_max_id is absent, hasNextPage becomes false and mNextMaxId keeps its
			// previous value.
			if (json_pagination.has("next_max_id")) {
				mNextMaxId = json_pagination.getString("next_max_id");
				hasNextPage = true;
			} else {
				hasNextPage = false;
			}			

			ArrayList<InstagramPost> tmp_list = InstagramPost.getArrayFromJson(json_data);
			
			// The first page (or a refresh) adopts the parsed list; later pages are appended to
			// that same list, which the adapter keeps referencing.
			if (mInstagramImageList == null || mReload) {
				mInstagramImageList = tmp_list;
				mReload = false;
			} else {
				mInstagramImageList.addAll(tmp_list);
			}
			
			if (mAdapter == null) {
				mAdapter = new InstagramImageAdapter(mActivity, mInstagramImageList);
				mGridView.setAdapter(mAdapter);
			} else {
				mAdapter.setContent(mInstagramImageList);
			}
			
			// showContent is called only while the loading view is still visible, so later pages
			// don't repeat the switch.
			if (mLoadingView.getVisibility() == View.VISIBLE) {
				showContent(true);
			}
		} catch (JSONException e) {
			// A body without the pagination object or the data array throws here. Only one
			// containing OAuthAccessTokenError clears the token and closes the picker; any other
			// failure is only logged.
			if (json_string.contains("OAuthAccessTokenError")) {
				terminateInstagram(getSherlockActivity().getString(R.string.log_into_instagram));
			}
			
			e.printStackTrace();
		}
	}

	/**
	 * Shared by the logout menu item and the token-error path in parseInstagramResults.
	 */
	public void terminateInstagram(String message) {
		Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
		//Reset the OAuth token
		Persist.setString(mActivity, "INSTAGRAM_OAUTH_TOKEN", "");
		//Finish activity
		mActivity.finish();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_instagram_logout:
            	terminateInstagram(getSherlockActivity().getString(R.string.logged_out_of_instagram));
                break;
        }

        // The superclass handler still runs after a logout, with the activity already finishing.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The menu is cleared first, so only the picker's own items appear.
    	menu.clear();
        inflater.inflate(R.menu.menu_instagram_picker, menu);
    }
    
    /**
     * Runs from onActivityCreated, after the first request has been sent, once mActivity is
     * available to build the ViewUtils.
     */
    protected void initViewUtils() {
        ViewUtils viewUtils = new ViewUtils(mActivity);

        viewUtils.fitLayoutBelowActionBar();
        viewUtils.fitLayoutBelowSoftButtonBar(mGridView);
    }
}
