/*
 * Lists the user's notifications with pull-to-refresh, paging by the lower_bound cursor. updateUI
 * sends the cursor from the last parsed NotificationResponse, or an empty string when there is
 * none. Its callback parses the body into that same response object, hands it to the adapter,
 * stores the first notification's time as NOTIF_LAST_READ and shows the list. onRefresh drops the
 * response so the next request starts from the top. Resuming zeroes NOTIF_UNREAD_COUNT, and the
 * first visible row is saved on pause and restored on resume.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.adapters.NotificationAdapter;
import com.quavovel.soundtracking.interfaces.ScrollableToTop;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.api_response.NotificationResponse;
import com.quavovel.soundtracking.util.STUtils;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NotificationFragment extends STListFragment implements OnRefreshListener, ScrollableToTop {
    public static final String TAG = "NotificationFragment";
    public static final String NOTIF_PREF = "NOTIF";

    private NotificationResponse mNotificationResponse;
    private FrameLayout mLayout;

    /**
     * First visible item position, not a pixel offset.
     */
    private int mScrolledY = 0;

    private STFragment mParentFragment;
    
    private NotificationAdapter mAdapter;

    public NotificationFragment() {}
    
    /**
     * The optional parent has its progress stopped after each load. When it is a
     * NotificationFragmentGroup, it also supplies the ViewUtils used in initViewUtils. The
     * no-argument constructor leaves it null.
     */
    public NotificationFragment(STFragment parentFragment) {
        mParentFragment = parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (FrameLayout) inflater.inflate(R.layout.notif, null);
        
        mPullToRefreshLayout = (PullToRefreshLayout) mLayout.findViewById(R.id.ptr_layout);

        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initPullToRefresh();
        
        stopProgress();

        mListView = (AbsListView) mLayout.findViewById(R.id.notif_list);
        mLoadingView = mLayout.findViewById(R.id.loading_view);
        
        mContentView = mListView;

        // An adapter kept from before the view was recreated is reattached to the new list; on
        // first creation it is built in the updateUI callback instead.
        if (mAdapter != null) {
        	mListView.setAdapter(mAdapter);
        }
        
        ((ListView) mListView).setDivider(null);

        mPage = 1;

        updateUI();
        
        afterUI();
	}

	@Override
    public void onPause() {
        super.onPause();

        if (mListView != null) {
            // Saved here and reapplied in onResume so the list returns to the same position.
            this.mScrolledY = mListView.getFirstVisiblePosition();
        }
    }

    @Override
    public void onResume() {
        if (mListView != null) {
            mListView.setSelection(this.mScrolledY);
        }

        Persist.setInt(getActivity(), "NOTIF_UNREAD_COUNT", 0);

        // Inside TabsActivity the title is left alone; elsewhere it is set to the notifications
        // title.
        if (!(mActivity instanceof TabsActivity)) {
            mActivity.getSupportActionBar().setTitle(getString(R.string.notifications_title));
        }

        super.onResume();
    }

    @Override
    public void updateUI() {
        initProgress();

        String bound = "";
        
        // With no response yet, or after onRefresh has cleared it, the bound stays empty and the
        // first page is requested.
        if (mNotificationResponse != null && mNotificationResponse.pagination != null) {
        	bound = mNotificationResponse.pagination.lower_bound;
        }
        
        STRequest.getNotificationsV2(mActivity, bound, new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                if (mActivity != null) {
                    if (mParentFragment != null) {
                        mParentFragment.stopProgress();
                    }

                    stopProgress();

                    bListLoading = false;

                    // A null response or a NET_ERR body returns after progress is stopped, keeping
                    // the current list and content state.
                    if (resp == null || "NET_ERR".equals(resp.body)) {
                        return;
                    }
                    
                    if (mNotificationResponse == null) {
                    	mNotificationResponse = new NotificationResponse();
                    }
                    
                    mNotificationResponse.getFromJson(resp.body);
                    // More pages exist only when the response carries pagination with a non-null
                    // lower_bound, which the next updateUI sends.
                    hasNextPage = mNotificationResponse.pagination != null && mNotificationResponse.pagination.lower_bound != null;

                    if (mAdapter == null) {
                    	mAdapter = new NotificationAdapter((STActivity) getActivity(), mNotificationResponse);
                    	mListView.setAdapter(mAdapter);
                    } else {
                    	mAdapter.setData(mNotificationResponse);
                    	mAdapter.notifyDataSetChanged();
                    }

                    // The adapter's flag is only switched off here; this callback never sets it
                    // back to true.
                    if (!hasNextPage) {
                    	mAdapter.hasNextPage = false;
                    }

                    if (mNotificationResponse != null &&
                    		mNotificationResponse.notifications != null &&
                    		mNotificationResponse.notifications.size() > 0) {

                        // The first entry's created_at, converted to milliseconds, is stored as
                        // the read mark; an empty or missing list leaves the stored value
                        // unchanged.
                        String lastNotif = mNotificationResponse.notifications.get(0).created_at;
                        long millis = STUtils.dateToMilliseconds(lastNotif);
                        Persist.setLong(getActivity(), "NOTIF_LAST_READ", millis);
                    }

                    showContent(true);
                }
            }
        }).execute();
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        // Dropping the response makes updateUI send an empty bound and build a fresh response
        // instead of parsing into the old one.
        mNotificationResponse = null;
        mPage = 0;
        if (myApp != null) {
            myApp.UPDATE_NOTIFICATIONS = false;
        }
        super.onRefresh();
    }

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {}

	@Override
	public void onRefreshStarted(View view) {
        onRefresh();
	}
	
	@Override
    protected void initViewUtils() {
        // Only a NotificationFragmentGroup parent provides the ViewUtils; otherwise the list is
        // left as laid out.
        if (mParentFragment != null && mParentFragment instanceof NotificationFragmentGroup) {
            ((NotificationFragmentGroup) mParentFragment).getViewUtils().fitLayoutBelowSoftButtonBar(mListView);
        }
    }
}
