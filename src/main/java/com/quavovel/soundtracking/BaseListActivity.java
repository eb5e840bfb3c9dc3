/*
 * Shared paging and refresh behaviour for list screens. Subclasses implement updateUI to load the
 * current page, and call afterUI once their list view exists so that reaching the bottom requests
 * the next page.
 */
package com.quavovel.soundtracking;

import android.view.Menu;
import android.view.MenuItem;

import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.ui.CustomListView;

public abstract class BaseListActivity extends BaseSoundTrackingActivity {
	public static final String TAG = "BaseListActivity";
	
    public static int MENU_REFRESH = 80;
	
	boolean hasNextPage;
	public int page;
	boolean bListLoading = false;
	public CustomListView listView;
	public SongCheckRequest.OnFinishListener onFeedFinishListener;
	
    /**
     * Refresh restarts at page 1 and reloads.
     */
    public void onRefresh() {
    	page = 1;
    	updateUI();
    }
    
    public abstract void updateUI();   

	public void afterUI() {
		listView.setPageDownListener(new CustomListView.OnPageDownListener() {
			public void onPageDown() {
				// Loads the next page only when one exists and no load is running; bListLoading
				// then blocks further page-downs for as long as it stays true.
				if( hasNextPage && !bListLoading ) {
					bListLoading = true;
					page++;
					updateUI();
				}
			}
		});
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and rebuilt on every preparation, so it holds exactly one Refresh
    	// item.
    	menu.clear();
		menu.add(0, MENU_REFRESH, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
		return true;
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int sel = item.getItemId();
		if( sel == MENU_REFRESH ) {
			onRefresh();
		}
		return true;
	}
}
