/*
 * Settings screen with one toggle for Facebook publishing. The toggle starts from the persisted
 * REQUESTED_FB_PUBLISH_PERMISSIONS flag. Turning it on starts a Facebook request for publish
 * permissions. With a LOGIN_FLOW extra, the action bar button shows the login-flow label and moves
 * on to the suggested users list. Without the extra, it shows OK and just closes the screen.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.AuthFacebook;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.io.Persist;

public class FacebookEnablePublishSettingsActivity extends STActivity  {

	private static final String TAG = "FacebookEnablePublishSettingsActivity";

	public static final String ACTION_LOGIN = "ACTION_LOGIN";

	public String iAction = null;

	private ToggleButton reactionsEnable ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  // iAction keeps the launching intent's action, or stays null when there is none.
		  if (getIntent() != null) {
		    if (getIntent().getAction() != null)
		      iAction = getIntent().getAction();
		  }
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.facebook_enable_publish_settings);

		initUI();
	}

	@Override
	protected void onResume() {
		// The title is set on every resume, before the base class's onResume runs.
		getSupportActionBar().setTitle(getString(R.string.facebook_settings));

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		getSupportMenuInflater().inflate(R.menu.post_done_menu_action_bar, menu);
		// The first item of the inflated menu must have a Button as its action view, or the cast
		// fails.
		MenuItem next = menu.getItem(0);

		Button postButton = (Button) next.getActionView();
		if (getIntent() != null && getIntent().hasExtra("LOGIN_FLOW")) {
			postButton.setText(getResources().getString(R.string.loginflow_next));
		} else {
			postButton.setText(getResources().getString(R.string.ok));
		}

		next.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getIntent() != null && getIntent().hasExtra("LOGIN_FLOW")) {
					Intent main = new Intent(FacebookEnablePublishSettingsActivity.this, SuggestedUsersListActivity.class);
					// ACTION_LOGIN and LOGIN_FLOW carry the login-flow state to the next screen.
					// finish keeps this screen off the back stack.
					main.setAction(ACTION_LOGIN);
					main.putExtra("LOGIN_FLOW", true);
					startActivity(main);
					finish();
				} else {
					finish();
				}
			}
		});

		return true;
	}

	public void initUI() {
		reactionsEnable = (ToggleButton) findViewById(R.id.reactions_enable);
		reactionsEnable.setEnabled(true);
		// setChecked runs before the listener is attached, so restoring the saved state does not
		// start an auth request.
		reactionsEnable.setChecked(Persist.getBoolean(this, "REQUESTED_FB_PUBLISH_PERMISSIONS"));
		reactionsEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				// Unchecking only changes the toggle; no request is made and no preference is
				// written here.
				if(isChecked){
					// authenticate Facebook
					AuthProvider ap = new AuthProvider(AuthProvider.Type.FACEBOOK, AuthProvider.Mode.REQUEST_PUBLISH_PERMISSIONS);
					new AuthFacebook(FacebookEnablePublishSettingsActivity.this, ap);
				}	
			}
		});
	}

}
