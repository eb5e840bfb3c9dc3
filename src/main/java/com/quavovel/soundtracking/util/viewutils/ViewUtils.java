/*
 * Pads an activity's content view and an optional bottom layout so content sits below the status
 * bar and action bar, and clear of the bottom edge, on KitKat and later. The constructor snapshots
 * the content view's padding and the action bar height. The fit methods mark views with tags so
 * padding is applied only once. disableFitWindow clears those marks and restores the content
 * view's saved padding.
 */
package com.quavovel.soundtracking.util.viewutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.util.Logger;

public class ViewUtils
{
	/**
	 * Keys for View.setTag markers recording that a view has already been padded.
	 */
	private static final int TAG_VIEW_FIT_BELOW_ACTIONBAR = 1928377448;
	private static final int TAG_VIEW_FIT_BELOW_BUTTON_BAR = 1928377449;
	public static final String TAG = "ViewUtils";
	private Activity mActivity;
	private ViewGroup mView;
	private ViewGroup mBottomView;
	private boolean mHasPermanentMenuKey = true;
	private float mActionBarHeight;
	private float mOldPaddingLeft;
	private float mOldPaddingTop;
	private float mOldPaddingRight;
	private float mOldPaddingBottom;
	
	@SuppressLint("NewApi")
	public ViewUtils(Activity act)
	{
		mActivity = act;
		mView = (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		mActionBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.abs__action_bar_default_height);
		mOldPaddingLeft = mView.getPaddingLeft();
		mOldPaddingTop = mView.getPaddingTop();
		mOldPaddingRight = mView.getPaddingRight();
		mOldPaddingBottom = mView.getPaddingBottom();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Ends up true when the device reports no permanent menu key; below KitKat it keeps
			// its default of true.
			mHasPermanentMenuKey = !ViewConfiguration.get(mActivity).hasPermanentMenuKey();
		}
	}

	

	@SuppressLint("NewApi")
	public void fitLayoutBelowActionBar()
	{

		// The tag check turns repeat calls into no-ops until disableFitWindow clears the tag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mView.getTag(TAG_VIEW_FIT_BELOW_ACTIONBAR) == null && mActivity != null)
		{
			// Apply different padding only once to the top view in this
			// activity
			mView.setClipToPadding(false);
			mView.setTag(TAG_VIEW_FIT_BELOW_ACTIONBAR, true);

			// Example: a 48px action bar and a 24px status bar give 72px; a TabsActivity showing
			// tabs adds another 48px, for 120px.
			float paddingTop = mActionBarHeight + getStatusBarHeight();
			// disableFitWindow later restores this value, the top padding the view had before
			// fitting.
			mOldPaddingTop = mView.getPaddingTop();

			if (mActivity.getActionBar() != null)
			{
				if (mActivity.getActionBar().getTabCount() > 0 && mActivity instanceof TabsActivity)
				{
					paddingTop += mActionBarHeight;
				}
			}

			mView.setPadding((int)mOldPaddingLeft, (int)paddingTop , (int)mOldPaddingRight, (int)mOldPaddingBottom);
		}
	}

	public void fitLayoutBelowSoftButtonBar(ViewGroup layout)
	{
		mBottomView = layout;
		// Applied only when no permanent menu key is reported, and only once per layout until the
		// tag is cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mBottomView.getTag(TAG_VIEW_FIT_BELOW_BUTTON_BAR) == null && mHasPermanentMenuKey)
		{
			// Apply different padding only once to the bottom view in this activity
			mBottomView.setTag(TAG_VIEW_FIT_BELOW_BUTTON_BAR, true);
			mBottomView.setClipToPadding(false);
			// Bottom padding reuses the action bar height, for example 48px, replacing any
			// existing bottom padding.
			mBottomView.setPadding(mBottomView.getPaddingLeft(),  mBottomView.getPaddingTop(),  mBottomView.getPaddingRight(), (int) mActionBarHeight);
			Logger.e(TAG, "fitLayoutBelowSoftButtonBar:  " + layout.getClass().getCanonicalName());
		}
	}

	public void disableFitWindow()
	{
		// Clearing both tags lets the fit methods pad again; only the content view's padding is
		// restored here.
		mView.setTag(TAG_VIEW_FIT_BELOW_ACTIONBAR, null);
		if (mBottomView != null)
			mBottomView.setTag(TAG_VIEW_FIT_BELOW_BUTTON_BAR, null);
		mView.setPadding((int)mOldPaddingLeft, (int)mOldPaddingTop, (int)mOldPaddingRight, (int)mOldPaddingBottom);
	}

	public int getStatusBarHeight()
	{
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name; a missing resource gives id
		// 0, so the height stays 0.
		int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		
		if (resourceId > 0)
			result = mActivity.getResources().getDimensionPixelSize(resourceId);

		return result;
	}
}
