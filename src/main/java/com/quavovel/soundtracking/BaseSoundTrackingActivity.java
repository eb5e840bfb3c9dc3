/*
 * Common base for the app's activities. It keeps a reference to the application object, shows and
 * hides a title-bar progress spinner, finds the enclosing TabGroupActivity and builds a modal
 * Loading dialog. Subclasses must implement onResult.
 */
package com.quavovel.soundtracking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quavovel.soundtracking.activitygroups.TabGroupActivity;

public abstract class BaseSoundTrackingActivity extends Activity implements TabbableActivity {
	public static final String TAG = "BaseSoundTrackingActivity";
    public static final int DIA_LOADING = 1;
    
	ProgressBar pBar;
	public Button btnPost;
	public STApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = ((STApplication)getApplication());
		
    	Log.d(TAG, "onCreate");
    	if( getIntent() != null ) {
    		Log.d(TAG, "getIntent().getAction():" + getIntent().getAction());
    	}
	}

	public String getC( String key ) {
		return Constants.getC(this, key);
	}
	
    public void initProgress() {
		// Looks in the activity's own layout first, then in the application's tabLayout; one of
		// them must contain title_pbar or the next line fails.
		pBar = (android.widget.ProgressBar)findViewById(R.id.title_pbar);
		if( pBar == null ) {
			pBar = (android.widget.ProgressBar)myApp.tabLayout.findViewById(R.id.title_pbar);
		}
		pBar.setVisibility(View.VISIBLE);
    }
    public void stopProgress() {
		// Does nothing when initProgress has not run yet.
		if( pBar != null )
			pBar.setVisibility(View.GONE);
    }
    
	/**
	 * Returns the nearest TabGroupActivity among this activity's ancestors, or null when there is
	 * none, including when the activity has no parent.
	 */
	public TabGroupActivity getParentActivity() {
		TabGroupActivity actParent = null;
    	Activity act = getParent();
    	if( act != null ) {
    		if( act instanceof TabGroupActivity ) {
    			actParent = (TabGroupActivity)act;
    		}
    		else {
    			// walk up the parent chain until a TabGroupActivity is found
    			do {
    				act = act.getParent();
    				if( act instanceof TabGroupActivity ) {
    					actParent = (TabGroupActivity)act;
    					break;
    				}
    			} while(act != null);
        	}
		}
		return actParent;
	}
	
	abstract public void onResult( Intent i, int requestCode, int resultCode );
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
    }

    public void showModalProgress() {
    	showDialog(DIA_LOADING);
    }
    
    public void hideModalProgress() {
    	// removeDialog discards the dialog, so the next showModalProgress builds a fresh one
    	// through onCreateDialog.
    	removeDialog(DIA_LOADING);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	Activity ctx = this;
		// Inside a tab group, the dialog is built on the group activity instead of on this
		// embedded child.
		if( getParentActivity() != null )
			ctx = getParentActivity();

		switch (id) {
		case DIA_LOADING:
			dialog = new ProgressDialog( ctx );
			((ProgressDialog)dialog).setMessage("Loading");
			break;
		// Unknown ids produce no dialog.
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
}
