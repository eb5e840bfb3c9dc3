/*
 * A SherlockFragment base class with empty onRefresh and onBackPressed hooks for subclasses to
 * override.
 */
package com.quavovel.soundtracking.fragments;

import android.annotation.SuppressLint;

import com.actionbarsherlock.app.SherlockFragment;

// for ActionBarSherlock compatibility
@SuppressLint("NewApi")
public class BaseFragment extends SherlockFragment {
	static final String TAG = "BaseFragment";
	
	public void onRefresh() {
		
	}
	
	public void onBackPressed() {
		
	}
}
