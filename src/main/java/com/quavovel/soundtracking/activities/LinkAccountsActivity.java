/*
 * Supplies the UI for the link-accounts screen on top of LinkAccountsBase. initUI sets
 * isLinkAccounts, inflates the layout, hides the go button while still wiring it, and then calls
 * updateUI. The go button and, during the login flow, the action-bar next button both lead to
 * goToSULOrFBSettings.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.LinkAccountsBase;
import com.quavovel.soundtracking.io.Persist;

public class LinkAccountsActivity extends LinkAccountsBase {
	Button goBtn;

	@Override
	public void initUI() {
		isLinkAccounts = true;
		stopProgress();
		setContentView(R.layout.link_accounts_page);
		goBtn = (Button) findViewById(R.id.link_gobtn);
		goBtn.setVisibility(View.GONE);
		
		goBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToSULOrFBSettings();
			}
		});
		
		updateUI();
	}
	
	public void goToSULOrFBSettings(){
		Intent mainIntent = null;
		
		// Example: with Facebook access and REQUESTED_FB_PUBLISH_PERMISSIONS false, the user goes
		// to the publish-permission screen. In every other case they go to the suggested users
		// list. Both intents carry ACTION_LOGIN and LOGIN_FLOW.
		if(Persist.hasFbAccess(this) && !Persist.getBoolean(this, "REQUESTED_FB_PUBLISH_PERMISSIONS")){ //logged into FB, publish permissions not yet requested
			mainIntent = new Intent(this, FacebookEnablePublishSettingsActivity.class);
			mainIntent.setAction("ACTION_LOGIN");
			mainIntent.putExtra("LOGIN_FLOW", true);
		}else{//no FB, or publish permissions already requested
			mainIntent = new Intent(this, SuggestedUsersListActivity.class);
			mainIntent.setAction("ACTION_LOGIN");
			mainIntent.putExtra("LOGIN_FLOW", true);
		}
        // Calling finish first drops this screen from the back stack; the new activity still
        // starts.
        finish();
		startActivity(mainIntent);
	}
	

	@Override
    public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		menu.clear();

		// The next button appears only during the login flow. It assumes the menu resource's first
		// item has a Button as its action view.
		if(getIntent() != null && getIntent().hasExtra("LOGIN_FLOW")){
			final com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater(); 
			inflater.inflate(R.menu.post_done_menu_action_bar, menu);
    		MenuItem next = (MenuItem) menu.getItem(0);
    		Button postButton = (Button) next.getActionView();
    		postButton.setText(getResources().getString(R.string.loginflow_next));
    		next.getActionView().setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				goToSULOrFBSettings();
    			}
    		});
    		
			
		}

		return true;
	}
}
