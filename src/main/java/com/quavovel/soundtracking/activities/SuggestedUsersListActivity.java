package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.util.Instrumentation;

/**
 * Users suggested to follow. The SUL_TYPE extra picks the list: "featured" (also the default) or
 * "newbies". Started with ACTION_LOGIN it is the last step of sign-up, and its Next button ends the
 * flow at Main, which goes on to the tabs.
 */
public class SuggestedUsersListActivity extends UserListActivity {
	static final String TAG = "SuggestedUsersListActivity";

	private String mSulType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both are read before super.onCreate, whose last step is the first updateUI.
		iAction = getIntent().getAction();
		mSulType = getIntent().getStringExtra("com.quavovel.soundtracking.SUL_TYPE");
		if (mSulType == null) {
			mSulType = "featured";
		}
		super.onCreate(savedInstanceState);
		initViewUtils();
	}

	@Override
	protected void onResume() {
		getSupportActionBar().setTitle(mSulType.equals("featured") ? getString(R.string.popular) : "New Users");
		super.onResume();
	}

	@Override
	public void beforeContent() {
	}

	/**
	 * Pages go on from the lower bound and pool of the previous page; both are empty or null for
	 * the first one.
	 */
	@Override
	public void updateUI() {
		initProgress();
		STRequest.getSuggestedUsers(this, mSulType, mPoolId, v2Page, onFeedFinishListenerV2).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (ACTION_LOGIN.equals(iAction)) {
			getSupportMenuInflater().inflate(R.menu.post_done_menu_action_bar, menu);
			// The first item of post_done_menu_action_bar has a Button as its action view.
			Button nextButton = (Button) menu.getItem(0).getActionView();
			nextButton.setText(R.string.loginflow_next);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishSignUp();
				}
			});
		}

		return true;
	}

	private void finishSignUp() {
		Instrumentation.fireSimple(Instrumentation.EVENT_NEW_USER_FINISHED_SUL);

		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
