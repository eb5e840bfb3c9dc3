/*
 * Shows a region's feed: a list of posted tracks, the region's name and image, and an embedded
 * map. onCreate reads the region id from the launching intent and calls updateUI. updateUI fetches
 * one page of the feed and merges its tracks into a shared list behind a FeedAdapter. The
 * inherited page-down listener raises page and calls updateUI again while the server reports a
 * next page. Tapping a row opens TrackActivity inside the parent tab group, and tapping the map
 * opens an external map view of the region.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.Overlay;
import com.lazylist.ImageLoader;
import com.quavovel.soundtracking.adapters.FeedAdapter;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.ui.CustomListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionFeedActivity extends STMapActivity {
	String regionName;
	static final String TAG = "RegionFeedActivity";
	ImageView imgPlace;
	static final int PLACE_IMAGE_SIZE = 50;
	double lat;
	double lon;
	String regionId;
	JSONObject jRegionOut;
	List<Overlay> mapOverlays;
	Drawable drawable;
	TextView txtFeedTitle;
	JSONObject jRegionIn;
	JSONArray jTracks;
	/**
	 * Shared by the feed adapter and the row click handler, so a row position indexes directly
	 * into this list.
	 */
	ArrayList<JSONObject> tracks;
	WebView webView;
    ImageLoader imgLoader;
	
	FeedAdapter feedAdapter;
	TextView txtTitle;
	TextView txtDescription;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.region_feed);
        imgLoader = ((STApplication)getApplication()).getImgLoader();
		
		// listView has to be set before afterUI, which attaches the paging listener to it, and
		// before updateUI, which sets its click handler.
		listView = (CustomListView) findViewById(R.id.geo_feed_list);
		
		afterUI();
		page = 1;
		// The region id arrives under the venue_id extra and is used in both the feed request and
		// the map path.
		regionId = getIntent().getStringExtra("venue_id");
		updateUI();

	}

	public void updateUI() {
		
		txtFeedTitle = (TextView)findViewById(R.id.feed_title);
		if (txtFeedTitle != null) {
			txtFeedTitle.setText("Recent Posts");
		}
		txtTitle = (TextView) findViewById(R.id.geo_title);
		txtDescription = (TextView)findViewById(R.id.geo_desc);
		imgPlace = (ImageView)findViewById(R.id.geo_place_img);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					// Reads the nested track.id of the tapped row; a row without it is only logged
					// and nothing opens.
					String trackId = tracks.get(pos).getJSONObject("track").getString("id");
					Intent trackDetailIntent = new Intent(RegionFeedActivity.this, TrackActivity.class);
					
					trackDetailIntent.putExtra("track_id", trackId);
					
					getParentActivity().startChildActivity("", trackDetailIntent);
					
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		} );
		initProgress();
		SongCheckRequest.getRegionFeed(this, regionId, page,
				new SongCheckRequest.OnFinishListener() {

					public void onFinish(String resp) {
						// Clearing the loading flag lets the next page-down start another request,
						// even if parsing below fails.
						bListLoading = false;
						stopProgress();
						try {
							jRegionOut = new JSONObject(resp);
							
							// Another page exists only while next_page is present and not JSON
							// null; a missing key throws and skips the rest of this response.
							hasNextPage = jRegionOut.get("next_page") != JSONObject.NULL;
							
							jRegionIn = jRegionOut
									.getJSONObject("region");
							
							webView = (WebView)findViewById(R.id.region_webview);
							webView.getSettings().setJavaScriptEnabled(true);
							Log.d(TAG, getC("STURL_REGION")+"/regions/" + regionId + "/map?height=125&width=320");
							webView.loadUrl(getC("STURL_REGION")+"/regions/" + regionId + "/map?height=125&width=320");
							// Returning false leaves the touch to the WebView as well; only the
							// finger lifting opens the map intent, built from regionName and the
							// lat and lon fields.
							webView.setOnTouchListener(new View.OnTouchListener() {
								
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_UP) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+URLEncoder.encode(regionName)+"&sll="+lat+","+lon));
										getParentActivity().startChildActivity("", i);
									}

									return false;
								}
							});
							
							jTracks = jRegionOut.getJSONArray("tracks");
							
							
							if (tracks == null) {
								tracks = new ArrayList<JSONObject>();
							}
							
							// Page 1 puts unseen tracks at the front in response order, and later
							// pages append them. Example: the list holds [A,B] and page 1 returns
							// [C,A,D]; C goes to 0, A is skipped, D goes to 1, giving [C,D,A,B].
							int insertAt = 0;
							for (int i = 0; i < jTracks.length(); i++) {
								try {
									if (!isDupeTrack(tracks, jTracks.getJSONObject(i))) {
										if (page == 1) {
											tracks.add(insertAt++, jTracks.getJSONObject(i));
										} else {
											tracks.add(jTracks.getJSONObject(i));
										}
									}
								} catch (JSONException e) {
									Log.d(TAG, e.getMessage(), e);
								}
							}
							
							
							regionName = jRegionIn.getString("region_name");
							txtTitle.setText(regionName);
							
							if (jRegionIn.has("image")) {
								String imgUrl = jRegionIn.getString("image");
								// The tag records which URL this view should show, and it is set
								// before the loader is asked to fill the view.
								imgPlace.setTag(imgUrl);
                                imgLoader.DisplayImage(imgUrl, RegionFeedActivity.this, imgPlace, PLACE_IMAGE_SIZE);
							}
							
							// The first response builds and attaches the adapter; later ones hand
							// it the same list and ask it to redraw.
							if (feedAdapter == null) {
								feedAdapter = new FeedAdapter(RegionFeedActivity.this, 0, tracks);
								feedAdapter.init(RegionFeedActivity.this, RegionFeedActivity.this);
								listView.setAdapter(feedAdapter);
							} else {
								feedAdapter.tracks = tracks;
								feedAdapter.notifyDataSetChanged();
							}
							
						} catch (JSONException e) {
							Log.d(TAG, e.getMessage(), e);
						}

					}

				}).execute(new String[] {});

	}

	/**
	 * Matches by the string at track.id. If toCheck has no such id, or a listed entry lacks one
	 * before a match is found, the exception is logged and false is returned, so the entry counts
	 * as new.
	 */
	public static boolean isDupeTrack(ArrayList<JSONObject> tracks,
			JSONObject toCheck) {
		String curTrackId;
		try {
			curTrackId = toCheck.getJSONObject("track").getString("id");

			for (JSONObject track : tracks) {
				String trackId = track.getJSONObject("track").getString("id");

				if (trackId.equals(curTrackId)) {
					return true;
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}

		return false;
	}
	

	@Override
	public void onRefresh() {
		// Reissues the request with the current page; existing tracks stay and only unseen ones
		// are merged in.
		updateUI();
		
	}
}
