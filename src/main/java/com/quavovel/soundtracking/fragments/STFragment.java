/*
 * Base class for the app's fragments. It stores the hosting activity and application in
 * onActivityCreated and drops them again in onDestroyView and onDestroy. Progress, navigation and
 * constant lookups are passed on to that stored activity, so most calls only work between those
 * two points. Static helpers start the search, listening and scanner screens from any Context. The
 * static image loader set here is shared with the grid and list subclasses, whose scroll listeners
 * pause it while flinging.
 */
package com.quavovel.soundtracking.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.ListenActivity;
import com.quavovel.soundtracking.activities.MusicScannerActivity;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.STListActivity;
import com.quavovel.soundtracking.activities.STPlayerActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Subclasses must implement onResult. Any subclass that calls initPullToRefresh must also
 * implement OnRefreshListener, because that method casts this to one.
 */
@SuppressLint("NewApi")
public abstract class STFragment extends BaseFragment {

	/**
	 * Holds the hosting activity
	 */
	protected STActivity mActivity;
	
	/***
	 * Holds the instance of My Application
	 */
	protected STApplication myApp;
	
	/**
	 * Optional and set by a subclass. When it is null, stopProgress and initPullToRefresh both
	 * skip it.
	 */
	public PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Request codes for started activities; of these, only REQ_ID is passed to
	 * startActivityForResult here, by clickedMusicID.
	 */
	public static final int REQ_SEARCH = 0;  
	public static final int REQ_ID = 1;  
	public static final int REQ_NOWPLAYING = 2;
	
	public static final String TAG = "BaseSoundTrackingFragment";

	/**
	 * Static, so every instance and subclass shares one reference; each onActivityCreated assigns
	 * it again.
	 */
	public static ImageLoader mImageLoader;
	
	public static final int IMAGE_NOT_FOUND = R.drawable.trans;

	/**
	 * showContent swaps mLoadingView for mContentView, so a subclass must set both before calling
	 * it while the loading view is visible.
	 */
	public View mLoadingView;

	public View mContentView;
	
	protected ViewGroup btnPost;

	private final static int DIA_LOADING = 1;
	
	/**
	 * Set true when drawables are unbound or the fragment is torn down, and reset to false in
	 * onResume.
	 */
	public boolean unBound = false;
	
	protected boolean mIsCreated = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		/**
		 * Here is the place where we store our activity in a variable, always be sure to call this method
		 */
		mActivity = (STActivity) getActivity();
		// Both casts assume the host is an STActivity whose application is an STApplication; any
		// other host throws ClassCastException here.
		myApp = (STApplication) mActivity.getApplication();
		mImageLoader = ImageLoader.getInstance();
		
		// On every API level above Froyo, the calling main thread gets a policy that permits all
		// operations, so StrictMode flags none of its disk or network access.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	 /**
	  * Called from onDestroyView. Afterwards, methods that use mActivity without a null check
	  * (showModalProgress, getC, startFragment, onNewIntent, triggerUnbindDrawables) would throw
	  * NullPointerException until onActivityCreated runs again.
	  */
	 protected void releaseMemory() {
	  btnPost = null;
	  unBound = true;
	  mActivity = null;
	  mLoadingView = null;
	  mContentView = null;
	  myApp = null;
	 }

	@Override
	public void onDestroy() {
		 unBound = true;
	  mActivity = null;
	  myApp = null;
	  super.onDestroy();
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseMemory();
    }
	
	 /**
	  * Takes the first child of the activity's content frame, which is the root of its set layout.
	  * It unbinds only for list or player hosts and requires mActivity to be non-null.
	  */
	 public void triggerUnbindDrawables() {
	        ViewGroup v = (ViewGroup) ((ViewGroup) mActivity
	                .findViewById(android.R.id.content)).getChildAt(0);
	        
	        if (v != null && (mActivity instanceof STListActivity
	                || mActivity instanceof STPlayerActivity)) {
				Logger.i(TAG, "Unbinding drawables");
				unBound = true;
	        	unbindDrawables(v);
			}
			
	    }

	 
	/**
	 * Fragment has no such callback, so this runs only when something calls it. Replacing the
	 * activity's intent makes later getIntent calls return the new one.
	 */
	protected void onNewIntent(Intent intent){
        Logger.v(mActivity.getLocalClassName(), "onNewIntent: " + intent.toString());	
        mActivity.setIntent(intent);
    }
	
	@Override 
	public void onResume() {
		super.onResume();
		STApplication.isMenuInflated = false;
		// A resumed fragment counts as bound again, clearing the flag set by teardown or by
		// triggerUnbindDrawables.
		unBound = false;
	}
	
	/**
	 * Resolved through the host activity, so it needs the fragment to be attached.
	 */
	public String getC(String name) {
		return Constants.getC(mActivity, name);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.d(TAG, "onLowMemory, clearing cache...");
		STUtils.clearMemory(mActivity);
	}
	

	public static void clickedSearch(Context c) {
		Instrumentation.fireSimple("user clicked Music Search");
		c.startActivity(new Intent(c, SongSearchActivity.class));
	}

	/**
	 * c must be an Activity because of the cast used for startActivityForResult, and the result
	 * comes back with REQ_ID. For the one model checked below, listening starts only with a wired
	 * headset plugged in.
	 */
	public static void clickedMusicID(Context c) {
		
		Instrumentation.fireSimple("user clicked Music ID");
		if (!"Kindle Fire".equals(Build.MODEL)) {
			Intent i = new Intent(c, ListenActivity.class);
			((Activity) c).startActivityForResult(i, REQ_ID);
		} else {
			// this device has no built-in microphone, so a wired headset is required
			AudioManager aM = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			// If the audio service is unavailable, the error toast is shown instead.
			if (aM != null && aM.isWiredHeadsetOn()) {
				Intent i = new Intent(c, ListenActivity.class);
				((Activity) c).startActivityForResult(i, REQ_ID);

			} else {
				Toast t = Toast.makeText(c, c.getResources().getString(R.string.error_device_no_mic), Toast.LENGTH_LONG);
				// CENTER_VERTICAL with a y offset of -50 places the toast 50 pixels above the
				// vertical middle.
				t.setGravity(Gravity.CENTER_VERTICAL, 0, -50);
				t.show();
			}

		}
	}

	public static void clickedNowPlaying(Context c) {
		Instrumentation.fireSimple("user clicked Now Playing");

		Intent i = new Intent(c, MusicScannerActivity.class);
		c.startActivity(i);
	}
	
	/**
	 * Unlike hideModalProgress, this has no null check and must be called while attached.
	 */
	public void showModalProgress() {
		mActivity.showModalProgress();
	}
	
	public void hideModalProgress() {
		if (mActivity != null) {
			mActivity.hideModalProgress();
		}
	}
	
	 /**
	  * Each value is read with getStringExtra, so non-String extras log as null. When extras
	  * exist, the tag comes from mActivity, which must be non-null.
	  */
	 protected void logIntentExtras(Intent intent) {
	        
	        if (intent != null) {
	            Bundle bundle = intent.getExtras();
	            if (bundle != null) {
	            	Set<String> keys = intent.getExtras().keySet();
		            for (String key : keys) {                 
		                Logger.v(mActivity.getLocalClassName(), "extra: " + key + " => " + intent.getStringExtra(key));
		            }
	            } else {
	            	Logger.v(TAG, "no extras");
	            }
	        } else {
	        	Logger.v(TAG, "null intent");
	        }
	    } 
	 
	 /**
	  * Depth-first: clears each background drawable's callback so it no longer refers back to its
	  * view, then empties the group. AdapterView is not recursed into or emptied, since its
	  * removeAllViews throws UnsupportedOperationException; its own background is still cleared.
	  */
	 protected void unbindDrawables(View view) {
	    	
	    	if (view.getBackground() != null) {
				 view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
	    }
	 
	  /**
	   * Receives activity results in the order data, requestCode, resultCode, which differs from
	   * onActivityResult.
	   */
	  public abstract void onResult(Intent data, int requestCode, int resultCode);


	/**
	 * T is never used. The call returns without effect unless the host is a SubPagesActivity.
	 */
	@SuppressWarnings("hiding")
	public <T> void finish() {
		if (mActivity instanceof SubPagesActivity) {
			((SubPagesActivity) mActivity).finishTopFragment();
		}
	}
	
	@SuppressWarnings("hiding")
	public <T> void finishAndPopStack() {
		if (mActivity instanceof SubPagesActivity) {
			((SubPagesActivity) mActivity).finishFragmentAndPopBackStack();
		}
	}
	
	public void initProgress() {
		if (mActivity != null) {
			mActivity.initProgress();
		}
	}
	
	/**
	 * Ends both the activity's progress indicator and any running pull-to-refresh, skipping each
	 * one that is null.
	 */
	public void stopProgress() {
		if (mActivity != null) {
			mActivity.stopProgress();
		}
		
		if (mPullToRefreshLayout != null) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}
	
	@SuppressWarnings("hiding")
	public <T> void startFragment(Class<T> fragment_class, Bundle bundle) {
		mActivity.startFragment(fragment_class, bundle);
	}
	
	/**
     * Changes the visibility of the loading and content views
     * @param animate whether to cross-fade the views
     */
    public void showContent(boolean animate) {
        
        // Does nothing unless the loading view exists and is visible, so calls after the first
        // swap are no-ops.
        if(mLoadingView!=null&&mLoadingView.getVisibility()==View.VISIBLE) {
        	
            // Cross-fades only when animate is true on ICE_CREAM_SANDWICH or later; otherwise the
            // views switch instantly.
            if (animate&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int animation_duration=250;

                // Content starts visible but fully transparent and fades in over 250 ms while the
                // loading view fades out. setListener(null) stops a listener left on this animator
                // from firing.
                mContentView.setAlpha(0f);
                mContentView.setVisibility(View.VISIBLE);
                mContentView.animate()
                        .alpha(1f)
                        .setDuration(animation_duration)
                        .setListener(null);

                mLoadingView.animate()
                        .alpha(0f)
                        .setDuration(animation_duration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                              // onDestroyView may null the view before the fade ends.
                              if (mLoadingView!=null) {
                                mLoadingView.setVisibility(View.GONE);
                              }
                            }
                        });
            } else {
                mContentView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
            }
        } 
    }    
    
    /**
     * Needs mActivity set and this fragment to be an OnRefreshListener; every child of the layout
     * becomes pullable.
     */
    public void initPullToRefresh() {
    	if (mPullToRefreshLayout != null) {
	  		// Options that describe how to set up the Pull To Refresh header view
	  		Options options = Options.create()
	  			.minimize(750)
	             .build();
	          
	  		// Here we can then set up the actionbar-pulltorefresh
	          ActionBarPullToRefresh.from(mActivity)
	                  // some options
	                  .allChildrenArePullable()
	                  // 'this' is the refresh listener
	                  .listener((OnRefreshListener) this)
	                  // Options that we set up above
	                  .options(options)
	                  // And finally attach it to the layout
	                  .setup(mPullToRefreshLayout);  
	  	}		
    }
}
