/*
 * Shows the feed for one place, named by the place_id argument, under a header with the place's
 * name, address, icon and a static map. updateUI requests that place's feed with mBound.
 * onFeedLoadingFinished picks the place out of the response's places map, fills the header and
 * shows the content. A refresh swaps in an empty FeedResponse, scrolls to the top and requests
 * again.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.models.v2.Place;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.STUtils;

public class MapViewFeedFragment extends VisualFeedFragment {
    public static final String TAG = "MapViewFeedFragment";
    public boolean bListLoading = false;

    private String mPlaceId;
    private Place mPlace;
    private View mHeaderView;
    
    protected boolean hasNextPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before delegating to the superclass, so it is already set for updateUI, which sends
        // it with the place request.
        mPlaceId = getArguments().getString("place_id");

    	super.onActivityCreated(savedInstanceState);

        // ListView on older Android versions refuses addHeaderView once an adapter is set. The
        // adapter is therefore detached, the header added, and the adapter set back.
        mListView.setAdapter(null);
    
        // The header is inflated once per fragment instance and reused when the view is recreated.
        if (mHeaderView == null) {
            mHeaderView = mActivity.getLayoutInflater().inflate(R.layout.geo_header, null);
        }

        mListView.addHeaderView(mHeaderView, null, false);

        if (mListView != null && mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
    }
    
    @Override
    public void onResume() {
        mActivity.stopProgress();

        mActivity.getSupportActionBar().setTitle(mActivity.getString(R.string.nearby));

        super.onResume();
    }
    
    @Override
    public void updateUI() {
        initProgress();
        
        STRequest.getPlaceV2(mActivity, mBound, mPlaceId, onFeedFinishListener).execute();
    }

    private void setMapViewValues() {
    	if (mPlace != null) {
	        STTextView txtGeoTitle = (STTextView) mHeaderView.findViewById(R.id.geo_title);
	        STTextView txtGeoDesc = (STTextView) mHeaderView.findViewById(R.id.geo_desc);
	        ImageView imgPlace = (ImageView) mHeaderView.findViewById(R.id.geo_place_img);
	        ImageView imgMap = (ImageView) mHeaderView.findViewById(R.id.geo_map);

	        txtGeoTitle.setText(mPlace.name);
	        txtGeoDesc.setText(mPlace.formatted_address);

	        mImageLoader.displayImage(mPlace.icon_url, imgPlace);

	        // Screens at medium density (160 dpi) or higher get a double-scale map; for example,
	        // 240 dpi gives scale=2, while 120 dpi stays at 1.
	        int scale = 1;
	        if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
	            scale = 2;
	        }

	        // The Static Maps center is latitude,longitude, so coordinates index 1 goes first and
	        // index 0 second. The width is the layout's current pixel width, and the height is 129
	        // dp converted to pixels.
	        String mapURLnoKey = getC("EXTERNAL_API_BASE") + "/maps.googleapis.com/maps/api/staticmap?center=" + mPlace.coordinates.get(1) + "," +
	                mPlace.coordinates.get(0) + "&zoom=14&size=" +
	                mLayout.getWidth() + "x" + STUtils.dipToPx(129) + "&scale=" + scale + "&sensor=false";

	        mImageLoader.displayImage(mapURLnoKey, imgMap);
    	}
    }
    
    @Override
    public void onRefresh() {
        mFeedResponse = new FeedResponse();
        if (mListView != null) { 
            mListView.smoothScrollToPosition(0);
        }

        updateUI();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_refresh_actionbar) {
            onRefresh();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {}
	
    @Override
    public void onFeedLoadingFinished() {
        if (mFeedResponse != null) {
            stopProgress();

            // If the places map has no entry for mPlaceId, mPlace is null and setMapViewValues
            // leaves the header untouched.
            mPlace = mFeedResponse.places.get(mPlaceId);
            setMapViewValues();
            
            showContent(true);
        }
    }
}
