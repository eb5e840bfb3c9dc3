/*
 * Base for map-capable screens in a tab group. It keeps the paging state (page, hasNextPage,
 * bListLoading) that subclasses update from their responses, shows and hides the title progress
 * bar, and supplies a shared options menu. Subclasses set listView, then call afterUI so that
 * scrolling to the end triggers their updateUI for the next page. Profile and refresh actions go
 * through the TabGroupActivity parent or onRefresh.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.maps.MapActivity;
import com.quavovel.soundtracking.activitygroups.TabGroupActivity;
import com.quavovel.soundtracking.ui.CustomListView;

public abstract class STMapActivity extends MapActivity implements TabbableActivity {
	public static final int MENU_PROFILE = 0;
	
	public static final int MENU_SETTINGS = 1;

	
	public static int MENU_REFRESH = 80;
	

	boolean hasNextPage;

	public int page;
	
	public CustomListView listView;

	/**
	 * True from a page-down request until the subclass's response handler clears it, which keeps
	 * page from rising twice for one load.
	 */
	boolean bListLoading = false;

	ProgressBar pBar;
	
	STApplication myApp;

	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		myApp = (STApplication)getApplication();
		
	}
	
	
    public String getC(String g) {
    	return Constants.getC(this, g);
    }
	
	/**
	 * MapActivity requires this method; these screens show no routes.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public abstract void updateUI();

	

	
	public void afterUI() {
		// Needs listView set first. Example: on page 1 with hasNextPage true and no load running,
		// page becomes 2 and updateUI fetches it.
		listView.setPageDownListener(new CustomListView.OnPageDownListener() {

			public void onPageDown() {

				if (hasNextPage && !bListLoading) {
					bListLoading = true;

					page++;
					updateUI();
				}
			}
		});
	}

	public void initProgress() {
		// The progress bar lives in the shared tab layout, or in this activity's own view outside the tabs.
		pBar = (ProgressBar)(myApp.tabLayout != null ? myApp.tabLayout : getWindow().getDecorView()).findViewById(R.id.title_pbar);
		pBar.setVisibility(View.VISIBLE);

	}

	public void stopProgress() {
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
		}
	}
	
	public abstract void onRefresh();
	
	public TabGroupActivity getParentActivity() {
		// Casts the hosting activity, so this only works when the parent is a TabGroupActivity.
		return (TabGroupActivity)getParent();
	}
	
	
	@Override
	/** {@inheritDoc} */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, MENU_REFRESH, 0, "Refresh").setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, MENU_PROFILE, 0, "Profile").setIcon(
				R.drawable.options_profile);
		menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(
				R.drawable.options_settings);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int sel = item.getItemId();
		if (sel == MENU_PROFILE) {
			Intent intent = new Intent(this,
					ProfileActivity.class);
			getParentActivity().startChildActivity("", intent);
		} else if (sel == MENU_SETTINGS) {
			// Settings is reached by switching the shared tab host to index 3 rather than by
			// starting a child activity.
			myApp.tabHost.setCurrentTab(3);
		} else if (sel == MENU_REFRESH) {
			onRefresh();
		}
		return true;
	}

	
	public void onResult(Intent i, int requestCode, int resultCode) {
		
	}

}
