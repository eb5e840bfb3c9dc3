package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.fragments.DiscoveryFragment;
import com.quavovel.soundtracking.fragments.FriendFeedFragment;
import com.quavovel.soundtracking.fragments.NotificationFragmentGroup;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.fragments.STFragment;
import com.quavovel.soundtracking.interfaces.ScrollableToTop;
import com.quavovel.soundtracking.io.Persist;

/**
 * The main screen after login: action-bar tabs for the friend feed, discovery, notifications and
 * the user's own profile. Each tab's fragment is made on its first selection and then attached to
 * R.id.container while its tab is selected. The TAB_POSITION extra picks the first tab.
 */
public class TabsActivity extends STActivity implements ActionBar.TabListener {
	public static final String TAG = "TabsActivity";

	private static final String STATE_TAB_POSITION = "TAB_POSITION";
	private static final int NOTIFICATIONS_TAB = 2;

	/**
	 * The three arrays are indexed by tab position.
	 */
	private static final Class<?>[] TAB_FRAGMENTS = { FriendFeedFragment.class, DiscoveryFragment.class,
			NotificationFragmentGroup.class, ProfileFragment.class };
	private static final int[] UNSELECTED_IMG = { R.drawable.tab_feed, R.drawable.tab_trending, R.drawable.tab_notes,
			R.drawable.tab_settings };
	private static final int[] SELECTED_IMG = { R.drawable.tab_feed_selected, R.drawable.tab_trending_selected,
			R.drawable.tab_notes_selected, R.drawable.tab_profile_selected };

	private STFragment[] mFragments = new STFragment[TAB_FRAGMENTS.length];

	/**
	 * Redraws the notifications tab whenever the stored unread count changes while this screen is
	 * shown, from a push or from the notifications list.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mUnreadListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (Persist.NOTIF_UNREAD_COUNT.equals(key)) {
				updateNotificationsTab();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopProgress();
		setContentView(R.layout.activity_sub_pages);

		int position = getIntent().getIntExtra("com.quavovel.soundtracking.TAB_POSITION", 0);
		if (savedInstanceState == null) {
			// Counted from 1; the what's-new slideshow and the user lists read it.
			Persist.setInt(this, "launch_count", Math.max(Persist.getInt(this, "launch_count"), 0) + 1);
		} else {
			// The fragment manager brings back the fragment of the tab that was shown.
			position = savedInstanceState.getInt(STATE_TAB_POSITION);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
			actionBar.addTab(actionBar.newTab().setIcon(UNSELECTED_IMG[i]).setTabListener(this), i == position);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("com.quavovel.soundtracking.TAB_POSITION")) {
			getSupportActionBar().setSelectedNavigationItem(intent.getIntExtra("com.quavovel.soundtracking.TAB_POSITION", 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNotificationsTab();
		getSharedPreferences(Persist.PREFS, 0).registerOnSharedPreferenceChangeListener(mUnreadListener);
	}

	@Override
	protected void onPause() {
		getSharedPreferences(Persist.PREFS, 0).unregisterOnSharedPreferenceChangeListener(mUnreadListener);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TAB_POSITION, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		String tag = TAB_FRAGMENTS[position].getName();

		if (mFragments[position] == null) {
			mFragments[position] = (STFragment) getSupportFragmentManager().findFragmentByTag(tag);
		}
		if (mFragments[position] == null) {
			mFragments[position] = (STFragment) Fragment.instantiate(this, tag);
			ft.add(R.id.container, mFragments[position], tag);
		} else {
			ft.attach(mFragments[position]);
		}
		tab.setIcon(SELECTED_IMG[position]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		if (mFragments[position] != null) {
			ft.detach(mFragments[position]);
		}
		// The friend feed has shown the slideshow by now; kept, the extra would show it again
		// each time the feed tab comes back.
		if (position == 0) {
			getIntent().removeExtra("com.quavovel.soundtracking.actions.LAUNCH_SLIDESHOW");
		}
		setUnselectedIcon(tab);
	}

	/**
	 * Tapping the shown tab again scrolls its list to the top and reloads it.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		STFragment fragment = mFragments[tab.getPosition()];
		if (fragment != null) {
			if (fragment instanceof ScrollableToTop) {
				((ScrollableToTop) fragment).scrollToTop();
			}
			fragment.onRefresh();
		}
	}

	/**
	 * The notifications tab shows its unread image while Persist holds unread notifications.
	 */
	private void setUnselectedIcon(ActionBar.Tab tab) {
		int position = tab.getPosition();
		if (position == NOTIFICATIONS_TAB && Persist.hasUANotif(this)) {
			tab.setIcon(R.drawable.tab_notes_unselected_on);
		} else {
			tab.setIcon(UNSELECTED_IMG[position]);
		}
	}

	private void updateNotificationsTab() {
		if (getSupportActionBar().getSelectedNavigationIndex() != NOTIFICATIONS_TAB) {
			setUnselectedIcon(getSupportActionBar().getTabAt(NOTIFICATIONS_TAB));
		}
	}

	private STFragment getCurrentFragment() {
		int position = getSupportActionBar().getSelectedNavigationIndex();
		return position < 0 ? null : mFragments[position];
	}

	@Override
	public void onBackPressed() {
		STFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onBackPressed();
		}
		super.onBackPressed();
	}

	/**
	 * The result goes to the shown tab's fragment, as in SubPagesActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		STFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onResult(data, requestCode, resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
