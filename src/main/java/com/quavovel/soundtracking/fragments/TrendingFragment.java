/*
 * Shows a grid of feed posts that is either globally trending or near the device, loaded page by
 * page through STRequest. onActivityCreated reads the feed type, creates the location client and
 * one finish listener, then calls updateUI. For trending, updateUI sends the request at once. For
 * nearby, it connects the location client, and onConnected sends the request with the last known
 * location or the fallback coordinates. Both paths end in the same listener, which fills
 * mFeedResponse, sets hasNextPage and creates or updates the adapter. Pull-to-refresh clears the
 * response and resets to page 1 before loading again.
 */
package com.quavovel.soundtracking.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.adapters.TrendingAdapter;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own location-services callback and refresh listener, so the client built in
 * onActivityCreated reports back to this same instance.
 */
@SuppressLint("ValidFragment")
public class TrendingFragment extends STGridFragment
implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnRefreshListener{

	public static final String TAG = "TrendingFragment";
	/**
	 * Matched against the TRENDING_TYPE argument; a value other than these two makes updateUI send
	 * no request.
	 */
	public static final int TYPE_TRENDING = 0;
	public static final int TYPE_NEARBY= 1;
	/**
	 * Null until the first response, and again after onRefresh; when onActivityCreated finds it
	 * non-null, it reattaches the adapter instead of loading again.
	 */
	private FeedResponse mFeedResponse;
	private TrendingAdapter mAdapter;
	private LocationClient mLocationClient;
	private int mTrendingType;
	private View mLayout;
	/**
	 * Built in onActivityCreated and shared by the trending and nearby requests, so it is null
	 * before then.
	 */
	public 	STRequest.OnFinishListener onFeedFinishListener;
	/**
	 * Allows one automatic reload when the first response is a not_found error; it is cleared
	 * after the first handled response, whatever the outcome.
	 */
	private boolean mFirstTryLoading = true;

	// fallback coordinates when no location is available
	private double[] mFallbackCoordinates = {37.7718888, -122.4133};

	@Override
	public void onRefresh(){
		// With the response dropped, the listener builds a fresh FeedResponse for the next result
		// instead of filling the old one.
		mFeedResponse = null;
		// we must reset the page number for refreshes!
		mPage = 1;
		updateUI();
	}

	@Override
	public void updateUI(){
		// Nothing is requested before onCreateView has set mActivity.
		if(mActivity == null){
			return;
		}
		switch (mTrendingType) {
		case TYPE_TRENDING:
			STRequest.getTrending(getActivity(), mPage, onFeedFinishListener).execute();
			break;
		case TYPE_NEARBY:
			// The nearby request needs coordinates, so it is sent later from onConnected, once the
			// client is connected.
			mLocationClient.connect();
			break;
		default:

			break;
		}
	}

	@Override
	public void onStart(){	
		ViewUtils vu = new ViewUtils(mActivity);
		vu.fitLayoutBelowActionBar();
		vu.fitLayoutBelowSoftButtonBar(mGridView);
		// onStop disconnects the client, so connecting here makes every start of a nearby screen
		// run onConnected and request page mPage again.
		if(mTrendingType == TYPE_NEARBY){
			mLocationClient.connect();
		}
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
		// The client only exists once onActivityCreated has taken its loading branch.
		if(mLocationClient != null){
			mLocationClient.disconnect();
		}
	}


	/**
	 * Replaces the grid with the error text and stops both loading indicators, so the screen does
	 * not keep spinning after a failure.
	 */
	private void errorLoading(String msg) {
		TextView txtError = (TextView) mLayout.findViewById(R.id.txt_error_loading);
		//hide list & show error
		mGridView.setVisibility(View.INVISIBLE);
		txtError.setVisibility(View.VISIBLE);
		txtError.setText(msg);

		mLoader.setVisibility(View.GONE);
		stopProgress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		// Set here so that the guards in updateUI and in the finish listener pass once the view
		// exists.
		mActivity = (STActivity) getActivity();
		mLayout =  inflater.inflate(R.layout.trending_fragment,null);
		mGridView = (GridView)mLayout.findViewById(R.id.trending_list);
		mLoader = mLayout.findViewById(R.id.loading_more);
		mLoadingView = mLayout.findViewById(R.id.loading_view);
		mPullToRefreshLayout = (PullToRefreshLayout)mLayout.findViewById(R.id.ptr_layout);

		// The whole inflated layout is the content view, not only the grid.
		mContentView = mLayout;
		afterUI();
		return 	mLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initPullToRefresh();
		// Bundle.getInt returns 0 for a missing key, so a fragment without this argument behaves
		// as TYPE_TRENDING.
		mTrendingType = getArguments().getInt("com.quavovel.soundtracking.TRENDING_TYPE");
		mActivity.getSupportActionBar().setTitle(mTrendingType == TYPE_NEARBY ? getString(R.string.nearby) :  getString(R.string.trending));
		// A response still held by this instance means only the view was rebuilt, so the old data
		// is shown and no request is sent.
		if (mFeedResponse != null) {
			//restore everything
			mLoader.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(mAdapter);
		} else {
			mLocationClient = new LocationClient(mActivity, this, this);
			onFeedFinishListener = new STRequest.OnFinishListener(){

				@Override
				public void onFinish(STResponse resp) {
					// Drops responses that arrive after the fragment lost its activity.
					if(mActivity == null || resp == null){
						return;
					}

					if (mFeedResponse == null) {
						mFeedResponse = new FeedResponse();
					}
					stopProgress();
					mLoader.setVisibility(View.GONE);
					mFeedResponse.getFromJson(resp.body);
					// More pages exist only when the response carries pagination with a
					// lower_bound; for example, pagination without lower_bound ends paging.
					hasNextPage = mFeedResponse.pagination != null && mFeedResponse.pagination.lower_bound != null;
					bListLoading = false;
					if(mFeedResponse.posts != null && mFeedResponse.posts.size() > 0){
						mGridView.setVisibility(View.VISIBLE);
						mLayout.findViewById(R.id.txt_error_loading).setVisibility(View.GONE);
						if(mAdapter == null){
							Logger.d(TAG, "creating new adapter");
							// If the activity is gone, this returns before showContent and before
							// mFirstTryLoading is cleared.
							STActivity ac =  (STActivity) getActivity();
							if(ac == null){
								return;
							}
							mAdapter = new TrendingAdapter(ac, mFeedResponse);
							mGridView.setAdapter(mAdapter);		
						} else {
							mAdapter.mFeedResponse = mFeedResponse;
						}
						mAdapter.notifyDataSetChanged();
					} else {
						// We found an error, lets figure out what it is.
						try {
							// A parse failure, or an error without a type, lands in the catch
							// block and shows the generic load error.
							com.quavovel.soundtracking.models.v2.Error err = com.quavovel.soundtracking.models.v2.Error.getFromJson(resp.body);
							// let's see if it's a not_found.
							if (mFirstTryLoading && err != null && err.type.equals("not_found")) {
								// try again
								onRefresh();
							} else {
								errorLoading(getSherlockActivity().getString(R.string.cant_load_feed));			
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorLoading(getSherlockActivity().getString(R.string.cant_load_feed));			
						}
					}
					// After the first handled response, a second not_found shows the error instead
					// of reloading.
					mFirstTryLoading = false;
					showContent(true);
				}
			};
			updateUI();

		}
	}

	@Override
	public void onResult(Intent data, int requestCode, int resCode) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation can return null when no fix is known, which selects the fallback
		// coordinates below.
		Location loc = mLocationClient.getLastLocation();
		if(loc != null){
			STRequest.getTrendingNearby(getActivity(), loc.getLatitude(), loc.getLongitude(), mPage, onFeedFinishListener).execute();		
		} else {
			STRequest.getTrendingNearby(getActivity(), mFallbackCoordinates[0], mFallbackCoordinates[1], mPage, onFeedFinishListener).execute();		
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onRefreshStarted(View view) {
		// The pull gesture runs the same reset and reload as onRefresh.
		onRefresh();
	}
}
