/*
 * Link-accounts screen reached after registration. It sets isLinkAccounts before building its own
 * layout, refreshes the UI through updateUI, and opens Main when Go is pressed.
 */
package com.quavovel.soundtracking.login;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quavovel.soundtracking.Main;
import com.quavovel.soundtracking.R;

public class LinkAccountsActivity extends LinkAccountsBase {

	Button goBtn;

	@Override
	public void initUI() {
		isLinkAccounts = true;
		// Title removal comes before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.link_accounts_page);
		goBtn = (Button) findViewById(R.id.link_gobtn);
		goBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(LinkAccountsActivity.this, Main.class);
				startActivity(mainIntent);
				// finish drops this screen so it is not left behind Main.
				finish();
				Log.d("link accounts", "done");
			}
		});
		updateUI();
	}
}
