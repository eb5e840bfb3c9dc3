/*
 * Shows one venue: a header with name, address and image, a map centred on it with one marker, and
 * a list of recent posts. onCreate reads venue_id and calls updateUI, which requests the current
 * page of the venue feed. The callback sets hasNextPage, merges tracks without duplicates, fills
 * the header, replaces the map overlay and creates or refreshes the FeedAdapter. onRefresh repeats
 * the request, and tapping a row or the marker starts a child activity through the parent.
 */
package com.quavovel.soundtracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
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

public class VenueFeedActivity extends STMapActivity  {
	static final String TAG = "VenueFeedActivity";

	/**
	 * Size passed to ImageLoader.DisplayImage for the venue picture.
	 */
	static final int PLACE_IMAGE_SIZE = 50;

	ImageLoader imgLoader;
	ImageView imgPlace;
	TextView txtTitle, txtDescription, txtFeedTitle;
	JSONArray jTracks;
	JSONObject jVenueIn, jVenueOut;
	MapView mapView;
	ArrayList<JSONObject> tracks;
	FeedAdapter feedAdapter;
	Drawable drawable;
	List<Overlay> mapOverlays;
	VenueOverlay venueOverlay;
	String venueName, venueId;
	double lat, lon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.geo_feed);
		imgLoader = ((STApplication) getApplication()).getImgLoader();

		listView = (CustomListView) findViewById(R.id.geo_feed_list);
		afterUI();

		// Set before the first updateUI so the first response uses the front-insertion merge.
		page = 1;
		venueId = getIntent().getStringExtra("venue_id");

		updateUI();

	}

	@Override
	public void updateUI() {
		initProgress();
		// Views are looked up again on every call, refreshes included.
		mapView = (MapView) findViewById(R.id.geo_mapview);
		txtTitle = (TextView) findViewById(R.id.geo_title);
		txtDescription = (TextView) findViewById(R.id.geo_desc);
		imgPlace = (ImageView) findViewById(R.id.geo_place_img);
		txtFeedTitle = (TextView) findViewById(R.id.feed_title);
		if (txtFeedTitle != null)
			txtFeedTitle.setText("Recent Posts");

		SongCheckRequest.getVenueFeed(this, venueId, page, new SongCheckRequest.OnFinishListener() {

			@Override
			public void onFinish(String payload) {
				// Cleared before parsing, so it is reset even when the payload fails to parse.
				bListLoading = false;
				stopProgress();
				try {
					// A JSON error anywhere in this block, such as a missing venue or tracks key,
					// is logged and skips every later step. Tracks merged before the failure stay
					// in the list.
					jVenueOut = new JSONObject(payload);
					// true for any next_page value other than JSON null; a missing key throws
					// instead.
					hasNextPage = jVenueOut.get("next_page") != JSONObject.NULL ? true : false;
					
					jVenueIn = jVenueOut.getJSONObject("venue");
					jTracks = jVenueOut.getJSONArray("tracks");

					if (tracks == null)
						tracks = new ArrayList<JSONObject>();

					// Example: held [A,B] and response [C,B,D]. On page 1 this gives [C,D,A,B]; on
					// page 2 it gives [A,B,C,D].
					int insertAt = 0;
					for (int i = 0; i < jTracks.length(); i++) {
						try {
							// Duplicates are detected by track.id. Page 1 inserts each new track
							// after the new ones before it, ahead of those already held, and later
							// pages append.
							if (!isDupeTrack(tracks, jTracks.getJSONObject(i))) {
								if (page == 1)
									tracks.add(insertAt++, jTracks.getJSONObject(i));
								else
									tracks.add(jTracks.getJSONObject(i));
							}
						} catch (JSONException e) {
							Log.d(TAG, e.getMessage(), e);
						}
					}

					lat = jVenueIn.getDouble("geolat");
					lon = jVenueIn.getDouble("geolon");
					venueName = jVenueIn.getString("venue_name");
					txtTitle.setText(venueName);

					// City and state are read only when address exists. If either is missing, it
					// reads as empty.
					if (jVenueIn.has("address")) {
						String address = jVenueIn.getString("address") + "," + jVenueIn.optString("city") + "," + jVenueIn.optString("state");
						txtDescription.setText(address);
					}
					String imgUrl = jVenueIn.getString("image");
					imgPlace.setTag(imgUrl);
					imgLoader.DisplayImage(imgUrl, VenueFeedActivity.this, imgPlace, PLACE_IMAGE_SIZE);

					// GeoPoint takes integer microdegrees: lat 51.5 becomes 51500000, and the cast
					// truncates toward zero.
					GeoPoint gp = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

					OverlayItem olayItem = new OverlayItem(gp, "", "");

					mapView.getController().animateTo(gp);
					mapView.getController().setZoom(17);
					mapOverlays = mapView.getOverlays();
					// The previous marker overlay is removed before the new one is added, so
					// repeated responses leave one venue overlay from this activity.
					if (venueOverlay != null)
						mapOverlays.remove(venueOverlay);
					drawable = getResources().getDrawable(R.drawable.marker);
					venueOverlay = new VenueOverlay(drawable, VenueFeedActivity.this);
					venueOverlay.addOverlay(olayItem);
					mapOverlays.add(venueOverlay);

					// Created once; later responses hand the same list to the adapter and notify
					// it.
					if (feedAdapter == null) {
						feedAdapter = new FeedAdapter(VenueFeedActivity.this, 0, tracks);
						feedAdapter.init(VenueFeedActivity.this, VenueFeedActivity.this);
						listView.setAdapter(feedAdapter);
					} else {
						feedAdapter.tracks = tracks;
						feedAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		}).execute();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Row position indexes tracks directly, and the id comes from the nested track
                    // object, as in isDupeTrack.
                    String trackId = tracks.get(pos).getJSONObject("track").getString("id");

                    Intent trackDetailIntent = new Intent(VenueFeedActivity.this, TrackActivity.class);
                    trackDetailIntent.putExtra("track_id", trackId);

                    getParentActivity().startChildActivity("", trackDetailIntent);
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        });
    }

	/**
	 * Compares the candidate's track.id with each held entry's. A JSON error on either side is
	 * logged and counts as not a duplicate, so the candidate is kept.
	 */
	public static boolean isDupeTrack(ArrayList<JSONObject> tracks, JSONObject toCheck) {
        try {			
            String checkId = toCheck.getJSONObject("track").getString("id");
			for(JSONObject t: tracks){
				String trackId = t.getJSONObject("track").getString("id");
				
				if(trackId.equals(checkId))
					return true;
			}

		} catch (JSONException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// initProgress runs here and again at the start of updateUI.
		initProgress();
		updateUI();
	}

	/**
	 * Holds the venue marker items. addOverlay appends and then calls populate, which
	 * ItemizedOverlay needs before it reads items through size and createItem.
	 */
	class VenueOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public VenueOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the bottom centre of the marker image on the point.
			super(ItemizedOverlay.boundCenterBottom(defaultMarker));
		}

		public VenueOverlay(Drawable defaultMarker, Context context) {
			super(ItemizedOverlay.boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			this.populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * this catches a tap on any of the markers placed on the map
		 */
		@Override
		protected boolean onTap(int index) {
			// Opens a map search for the URL-encoded venue name near lat,lon, using the values
			// from the last response. Returning true consumes the tap.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?q=" + URLEncoder.encode(venueName) + "&sll=" + lat + "," + lon));
			getParentActivity().startChildActivity("", intent);
			return true;
		}
	}
}
