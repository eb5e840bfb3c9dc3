/*
 * Shows the link-accounts page during login. It marks the shared screen as link mode, sets its
 * layout, and draws the service rows through updateUI from LinkAccountsBase. The go button closes
 * this screen and opens the suggested users list with the LOGIN_FLOW extra set.
 */
package com.quavovel.soundtracking.auth;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.SuggestedUsersListActivity;
import com.quavovel.soundtracking.util.Logger;

public class LinkAccountsActivity extends LinkAccountsBase {

	Button goBtn;

	@Override
	public void initUI() {
		isLinkAccounts = true;
		setContentView(R.layout.link_accounts_page);
		goBtn = (Button) findViewById(R.id.link_gobtn);
		goBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSUL();
			}
		});
		updateUI();
	}

	public void goToSUL() {
		// Start suggested users list activity
		Intent mainIntent = new Intent(this, SuggestedUsersListActivity.class);
		mainIntent.setAction("ACTION_LOGIN");
		mainIntent.putExtra("LOGIN_FLOW", true);
		Logger.v("link accounts", "done");
		finish();
		startActivity(mainIntent);
	}
}
