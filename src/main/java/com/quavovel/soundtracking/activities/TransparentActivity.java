package com.quavovel.soundtracking.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.fragments.BaseFragment;

/**
 * Shows one fragment, named by the "class" extra, over the screen below it; the intent's extras
 * become the fragment's arguments. It has no action bar, so it is not an STActivity. Back goes to
 * the fragment, which finishes this activity itself.
 */
public class TransparentActivity extends SherlockFragmentActivity {
	public static final String TAG = "TransparentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_pages);

		// After a restart the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			Class<?> clz = (Class<?>) getIntent().getSerializableExtra("class");
			Fragment fragment = Fragment.instantiate(this, clz.getName(), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onBackPressed();
	}
}
