/*
 * Abstract base for track feed screens, where each subclass supplies updateUI. onCreate builds
 * onFeedFinishListener, which parses each reply, merges its tracks by id into trendingTracks,
 * loads the reply into the shared FeedResponse, and hands that to TrendingAdapter. Page 1 clears
 * the feed first, and later pages call getFromJson on it again.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.quavovel.soundtracking.adapters.TrendingAdapter;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.ui.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhotoWallActivity extends BaseListActivity {
	
	static final String TAG = "PhotoWallActivity";
	static final String FEED_TITLE = "feed_title";
    
    final int PIC_PER_ROW = 4;
    
    TextView txtTitle;

    /**
     * Assigned before onCreate first calls updateUI, so it is non-null whenever updateUI runs from
     * there.
     */
    public SongCheckRequest.OnFinishListener onFeedFinishListener;
    STApplication app;
    
    private int layoutId = R.layout.trending;
    TrendingAdapter tlAdapter;
    ArrayList<JSONObject> trendingTracks;
    /**
     * This same object is what the adapter shows. It is cleared for page 1 and refilled, and the
     * adapter is then pointed at it and refreshed.
     */
    FeedResponse feed = new FeedResponse();
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        listView = (CustomListView)findViewById(R.id.trending_list);
        listView.setDivider(null);
        
        afterUI();
        page = 1;
        initProgress();
        onFeedFinishListener = new SongCheckRequest.OnFinishListener() {
			
			@Override
			public void onFinish(String resp) {
				bListLoading = false;
				stopProgress();
				if(resp != null) {
					if (!resp.equals("NET_ERR")) {
						JSONArray trendingResp = parseResponse(resp);
						// A parse failure returns early, leaving the track list, feed and adapter
						// untouched.
						if (trendingResp == null) {
							return;
						}

						if (PhotoWallActivity.this.trendingTracks == null) {
							PhotoWallActivity.this.trendingTracks = new ArrayList<JSONObject>();
						}
						if (page == 1) feed.clearFeedResponse();
						feed.getFromJson(resp);

						int insertAt = 0;
						for (int i = 0; i < trendingResp.length(); i++) {
							try {
								// Each element wraps its track under "track", and duplicates are
								// judged by that inner track's id. An element without "track"
								// throws and is logged, so only that element is skipped.
								if(!PhotoWallActivity.isDupeTrack(PhotoWallActivity.this.trendingTracks,
										trendingResp.getJSONObject(i).getJSONObject("track"))) {
									// Page 1 inserts after the tracks already added from this response, keeping server order
									// at the top. Later pages append.
									if(page == 1) {
										// On page 1 each new track is inserted just below the ones
										// added before it from this reply.
										PhotoWallActivity.this.trendingTracks.add(insertAt++,
												trendingResp.getJSONObject(i).getJSONObject("track"));
									} else {
										PhotoWallActivity.this.trendingTracks.add(
												trendingResp.getJSONObject(i).getJSONObject("track"));
									}
								}
							} catch (JSONException e) {
								Log.d(TAG, e.getMessage(), e);
							}
						}

						if(PhotoWallActivity.this.tlAdapter == null) {
							PhotoWallActivity.this.tlAdapter = new TrendingAdapter(PhotoWallActivity.this, feed);
							listView.setAdapter(tlAdapter);
						}
						else {
							PhotoWallActivity.this.tlAdapter.mFeedResponse = feed;
							PhotoWallActivity.this.tlAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						// Every "NET_ERR" calls updateUI again with no retry counter, so a steady
						// network error keeps requesting.
						updateUI();
					}
				}
			}
		};
        updateUI();
    }
    
    /**
     * Subclasses start the request for the current page. onCreate calls this once, after setting
     * page to 1 and creating the listener.
     */
    @Override
    public abstract void updateUI();
    
    /**
     * Linear scan comparing "id" strings. A missing id on either side is logged and yields false,
     * so the track counts as new.
     */
    public static boolean isDupeTrack(ArrayList<JSONObject> tracks, JSONObject toCheck) {
		try {
			String checkId = toCheck.getString("id");
			for(JSONObject jo : tracks) {
				String trackId = jo.getString("id");
				if(trackId.equals(checkId)) {
					return true;
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * "next_page" is read before "tracks", so hasNextPage is updated even when "tracks" is
	 * missing. If either key is absent, the error is logged and null is returned.
	 */
	public JSONArray parseResponse(String resp) {
		JSONObject usersHold = null;
		JSONArray jsonArray = null;
		try {
			usersHold = new JSONObject(resp);

			hasNextPage = usersHold.get("next_page") != JSONObject.NULL;

			jsonArray = usersHold.getJSONArray("tracks");
			if (jsonArray == null) {
				jsonArray = new JSONArray();
			}

		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
			jsonArray = null;
		}
		return jsonArray;
    }

	 @Override
	public void onResult(Intent i, int requestCode, int resultCode) {
			
		}
}
