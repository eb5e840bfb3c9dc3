/*
 * Builds the app's four-tab main screen (feed, trending, notes, settings), each tab hosting an
 * activity group launched by an Intent. onCreate shows a tooltip overlay until its first tap and
 * wires the post button. It also stores the decor view and TabHost on STApplication so other
 * screens can switch tabs, and forwards a track_id or user_id extra to the feed tab. onTabChanged
 * and onResume then keep the tab icons in step: the current tab shows its selected image, the
 * others their unselected one, and the notes tab (index 2) shows a marked icon while
 * Persist.hasUANotif is true.
 */
package com.quavovel.soundtracking;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import com.quavovel.soundtracking.activitygroups.FriendFeedActivityGroup;
import com.quavovel.soundtracking.activitygroups.MoreActivityGroup;
import com.quavovel.soundtracking.activitygroups.NotesActivityGroup;
import com.quavovel.soundtracking.activitygroups.TrendingActivityGroup;
import com.quavovel.soundtracking.io.Persist;

public class TabsActivity extends TabActivity implements TabHost.OnTabChangeListener {
	public static final String TAG = "TabsActivity";

	TabHost tabHost;
	STApplication myApp;

	ViewGroup layoutDemoSt;
	ViewGroup layoutBtnTool;
	ViewGroup btnPost;

	/**
	 * Icon tables indexed by tab position 0 to 3, in the order onCreate adds the tabs;
	 * onTabChanged indexes both by child position, so a fifth tab would overrun them unless both
	 * arrays grow. Index 3 of the selected set is tab_profile_selected, used for the settings tab.
	 */
	int[] unselected_img = { R.drawable.tab_feed, R.drawable.tab_trending, R.drawable.tab_notes, R.drawable.tab_settings };
	int[] selected_img = { R.drawable.tab_feed_selected, R.drawable.tab_trending_selected, R.drawable.tab_notes_selected, R.drawable.tab_profile_selected };

	/**
	 * Inflates single_tab and sets the given drawable as its image's background; the returned view
	 * becomes a tab indicator.
	 */
	private View createTabView(int tabImg) {
		View view = LayoutInflater.from(this).inflate(R.layout.single_tab, null);
		ImageView iv = (ImageView) view.findViewById(R.id.single_tab_img);
		iv.setBackgroundResource(tabImg);
		return view;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabs);

		layoutDemoSt = (ViewGroup) findViewById(R.id.demo_popup_stbtn);
		layoutBtnTool = (ViewGroup) findViewById(R.id.demo_popup_stinner);

		// Once HIDE_TOOLTIP is stored as true the overlay stays at its layout default. Tapping the
		// inner popup hides it and stores the flag, so it appears only until the first tap.
		boolean boolHide = Persist.getBoolean(this, "HIDE_TOOLTIP");

		if (!boolHide) {
			layoutDemoSt.setVisibility(View.VISIBLE);

			layoutBtnTool.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layoutDemoSt.setVisibility(View.GONE);
					Persist.setBoolean(TabsActivity.this, "HIDE_TOOLTIP", true);
				}
			});
		}
		myApp = (STApplication) getApplication();
		// Shared through the application object so other activities can reach this window and,
		// below, the TabHost.
		myApp.tabLayout = getWindow().getDecorView();

		// Tabs

		btnPost = (ViewGroup) findViewById(R.id.title_soundtrack);

		btnPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "STARTING POST");
				Intent postIntent = new Intent(TabsActivity.this, PostActivity.class);
				startActivity(postIntent);
			}
		});

		tabHost = getTabHost();
		myApp.tabHost = tabHost;
		tabHost.setOnTabChangedListener(this);
		// INITIALIZE Friends Tab
		Intent intent = new Intent().setClass(this, FriendFeedActivityGroup.class);
		// track_id takes precedence: when both extras are present, only track_id is forwarded to
		// the feed group.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();

			if (extras.containsKey("track_id")) {
				intent.putExtra("track_id", extras.getString("track_id"));
			} else if (extras.containsKey("user_id")) {
				intent.putExtra("user_id", extras.getString("user_id"));
			}
		}

		View tabView = createTabView(R.drawable.tab_feed);
		ImageView tabImg = (ImageView) tabView.findViewById(R.id.single_tab_img);
		// Sets unselected_img[0], the same tab_feed drawable that createTabView already applied.
		tabImg.setBackgroundResource(unselected_img[0]);
		TabHost.TabSpec spec = tabHost.newTabSpec("feed").setIndicator(tabView).setContent(intent);
		tabHost.addTab(spec);
		// INITIALIZE Trending Tab
		intent = new Intent().setClass(this, TrendingActivityGroup.class);

		tabView = createTabView(R.drawable.tab_trending);
		spec = tabHost.newTabSpec("trending").setIndicator(tabView).setContent(intent);
		tabHost.addTab(spec);

		// INITIALIZE Notes Tab
		intent = new Intent().setClass(this, NotesActivityGroup.class);

		tabView = createTabView(R.drawable.tab_notes);
		spec = tabHost.newTabSpec("notes").setIndicator(tabView).setContent(intent);
		tabHost.addTab(spec);

		// INITIALIZE Settings Tab
		intent = new Intent().setClass(this, MoreActivityGroup.class);

		tabView = createTabView(R.drawable.tab_settings);
		spec = tabHost.newTabSpec("settings").setIndicator(tabView).setContent(intent);
		tabHost.addTab(spec);

		tabHost.getTabWidget().setCurrentTab(0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TABACT", "" + Persist.hasUANotif(this));
		Log.d("TABACT", "child count " + tabHost.getTabWidget().getChildCount());
		// The notes icon is marked only when a notification is flagged, at least three tabs exist
		// and notes is not current. When notes is current, the selected icon set by onTabChanged
		// is left alone.
		if (Persist.hasUANotif(this) && tabHost.getTabWidget().getChildCount() >= 3 && tabHost.getCurrentTab() != 2) {
			ImageView tabImg = (ImageView) tabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.single_tab_img);
			tabImg.setBackgroundResource(R.drawable.tab_notes_unselected_on);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Resets each indicator to its unselected image. The marker check runs inside the loop, so
		// after index 2 is reset, that pass and later ones re-apply the marked notes icon. The
		// current tab then gets its selected image, replacing the marker if notes is selected.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			ImageView tabImg = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.single_tab_img);
			tabImg.setBackgroundResource(unselected_img[i]);
			if (Persist.hasUANotif(this) && tabHost.getTabWidget().getChildCount() >= 3) {
				tabImg = (ImageView) tabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.single_tab_img);
				tabImg.setBackgroundResource(R.drawable.tab_notes_unselected_on);
			}
		}
		int sel = tabHost.getCurrentTab();
		ImageView selTab = (ImageView) tabHost.getTabWidget().getChildTabViewAt(sel).findViewById(R.id.single_tab_img);
		selTab.setBackgroundResource(selected_img[sel]);

	}

}
