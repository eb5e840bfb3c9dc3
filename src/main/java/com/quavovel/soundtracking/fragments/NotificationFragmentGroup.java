package com.quavovel.soundtracking.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.interfaces.ScrollableToTop;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

/**
 * Hosts two child fragments, notifications and requests, and swaps the selected one into
 * R.id.layout_fragment. mSelectedTab is 0 for notifications and 1 for requests; any view other
 * than btn_notif counts as tab 1.
 */
public class NotificationFragmentGroup extends STFragment implements ScrollableToTop {
	public static final String TAG = NotificationFragmentGroup.class.getSimpleName();

	public static volatile boolean isRefreshing = false;
	public static volatile MenuItem menuItem = null;

	private ViewUtils 	mViewUtils; //helper class for view related ops

	private ViewGroup 	mLayout; 	//root layout

	private TextView 	mTxtNotif;    		//textview to select notifications tab
	private TextView 	mTxtRequests;			//textview to select requests tab
	private int 		mSelectedTab = 0; 	//the selected tab,  0 -> notifications, 1 -> requests
	private BaseFragment mFragmentNotification;	//the fragment that notifications listview is on
	private BaseFragment mFragmentRequest;		//the fragment that request listview is on

	//colors for selected/unselected textview
	private int mColorSelected;
	private int mColorUnselected;

	//handles onclick event of the textviews
	private View.OnClickListener onClickTab = new View.OnClickListener() {

		// A click on the tab already shown is ignored, so the same fragment is never replaced
		// again.
		@Override
		public void onClick(View v) {
			//get selected tab
			int tab = (v.getId() == R.id.btn_notif) ? 0 : 1;

			//check if the selected tab is different from current one
			if(tab != mSelectedTab ) {
				//show selected/unselected effect in the tab
				selectTab(tab);

				//replace the backed fragment in fragment container to the selected tab
				switchTab(tab == 0 ? mFragmentNotification : mFragmentRequest);

				//set current selected tab
				mSelectedTab = tab;
			}
		}
	};

	//show selected/unselected effect
	private View.OnTouchListener onTouchTab = new View.OnTouchListener() {

		// Touches on the current tab return true, so they are consumed and no click fires. Touches
		// on the other tab return false, so onClickTab still receives the click.
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			//get selected tab
			int tab = (v.getId() == R.id.btn_notif) ? 0 : 1;
			//touches on the current tab are consumed
			boolean result = true;

			//if the selected tab is not the same to the current tab
			if(tab != mSelectedTab ){
				//while the textview is pressed render it as selected effect, on release or cancel as unselected effect
				TextView tv = (TextView) v;
				// Only down, up and cancel change the color; move events leave the color as it is.
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						tv.setTextColor(mColorSelected);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						tv.setTextColor(mColorUnselected);
						break;
				}
				result = false;
			}

			return result;
		}
	};

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		//inflate the new layout
		mLayout = (ViewGroup) inflater.inflate(R.layout.notification_tab, null);

		//initialize the textview to switch tab
		mTxtNotif = (TextView)mLayout.findViewById(R.id.btn_notif);
		mTxtRequests = (TextView)mLayout.findViewById(R.id.btn_request);

		return mLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		stopProgress();

		//initialize the fragments
		mFragmentNotification = new NotificationFragment(this);
		mFragmentRequest = new RequestFragment(this);

		//initialize the helper class
		mViewUtils = new ViewUtils(mActivity);
		// Must be set before the children's onActivityCreated asks for getViewUtils(). That call
		// comes after the asynchronous commit in switchTab has run.
		mViewUtils.fitLayoutBelowActionBar();


		//init colors for selected/unselected textview
		initColors();

		//show selection effect at first load
		selectTab(0);

		//switch the current content to the selected tab
		switchTab(mFragmentNotification);

		//listen on click event for tab switching
		mTxtNotif.setOnClickListener(onClickTab);
		mTxtRequests.setOnClickListener(onClickTab);
		//listen on touch event for selection effect
		mTxtNotif.setOnTouchListener(onTouchTab);
		mTxtRequests.setOnTouchListener(onTouchTab);
	}

	//initializes colors
	private void initColors(){
		mColorSelected = (getResources().getColor(R.color.black));
		mColorUnselected = (getResources().getColor(R.color.selected_color));
	}

	//sets a fragment to the fragment container
	private void switchTab(BaseFragment fragment) {
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.layout_fragment, fragment);
		// commit() is asynchronous, so the child's views are created later, not before this method
		// returns.
		transaction.commit();
	}

	//renders selected or unselected effect in the tabtexts based on the selected tab
	private void selectTab(int tab) {
		mTxtNotif.setTextColor(tab == 0 ? mColorSelected : mColorUnselected);
		mTxtRequests.setTextColor(tab == 1 ? mColorSelected : mColorUnselected);
	}

	@Override
	public void onResume() {
		//set action bar title
		if(!(mActivity instanceof  TabsActivity)) {
			mActivity.getSupportActionBar().setTitle(getString(R.string.notifications));
		}

		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		menu.clear();
		inflater.inflate(R.menu.default_tabs_menu_settings, menu);

	}

	@Override
	public void onRefresh() {
		// Both children refresh, not only the visible one.
		initProgress();
		mFragmentNotification.onRefresh();
		mFragmentRequest.onRefresh();
	}

	public ViewUtils getViewUtils() {
		return mViewUtils;
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {}

	@Override
	public void scrollToTop() {
		// Throws ClassCastException if the selected child does not implement ScrollableToTop.
		ScrollableToTop scrollToTopFragment = (ScrollableToTop) ((mSelectedTab == 0) ? mFragmentNotification
				: mFragmentRequest);
		scrollToTopFragment.scrollToTop();
	}
}
