/*
 * Shows pages of requests from the server in a pull-to-refresh list, as one tab under a parent
 * fragment. onActivityCreated wires the views and loads page 1 through updateUI. Page 1 replaces
 * the response model, while a later page is merged into the one already shown. The single
 * RequestAdapter is created once and then pointed at the current response. The inherited mPage,
 * bListLoading and hasNextPage drive paging, and the application's UPDATE_REQUESTS flag forces a
 * refresh on resume. The scroll position is saved in onPause and restored in onResume.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.adapters.RequestAdapter;
import com.quavovel.soundtracking.interfaces.ScrollableToTop;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Request;
import com.quavovel.soundtracking.models.v2.api_response.RequestResponse;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RequestFragment extends STListFragment implements
        OnRefreshListener, ScrollableToTop {

    // constants
    public static final String TAG = RequestFragment.class.getSimpleName();

    // model data
    private RequestResponse mResponse;

    // list adapter
    private RequestAdapter mAdapter;

    // parent fragment
    private STFragment mParentFragment;

    // view objects
    private View mLayout;

    // Global class
    private STApplication mApp;

    // The scrolled position.
    private int mScrolledY = 0;

    /**
     * Leaves mParentFragment null, so the parent's progress handling and the list fitting in
     * onActivityCreated and updateUI are skipped.
     */
    public RequestFragment() {

    }

    /**
     * The parent's progress is stopped when each page arrives. Its ViewUtils is used for layout
     * only when the parent is a NotificationFragmentGroup.
     */
    public RequestFragment(STFragment parent) {
        mParentFragment = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.notif, null);
        // Looked up here so the pull-to-refresh layout exists when initPullToRefresh runs in
        // onActivityCreated.
        mPullToRefreshLayout = (PullToRefreshLayout) mLayout
                .findViewById(R.id.ptr_layout);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPullToRefresh();
        mApp = (STApplication) mActivity.getApplication();

        mListView = (AbsListView) mLayout.findViewById(R.id.notif_list);
        mLoadingView = mLayout.findViewById(R.id.loading_view);
        // The list doubles as the content view, so it is what showContent reveals.
        mContentView = mListView;
        // if adapter is already created, we can use the previous one
        if (mAdapter != null) {
            // Reattaching the kept adapter lets a recreated view show the old rows while page 1
            // reloads.
            mListView.setAdapter(mAdapter);
        }

        ((ListView) mListView).setDivider(null);
        // Starting at page 1 makes updateUI replace the response instead of merging into it.
        mPage = 1;
        updateUI();
        afterUI();
        if (mParentFragment != null
                && mParentFragment instanceof NotificationFragmentGroup) {
            ((NotificationFragmentGroup) mParentFragment).getViewUtils().fitLayoutBelowSoftButtonBar(mListView);
        }


    }


    @Override
    public void onPause() {
        super.onPause();
        if (mListView != null) {
            // Stores the first visible item position, not a pixel offset, for onResume to restore.
            mScrolledY = mListView.getFirstVisiblePosition();
        }
    }

    @Override
    public void onResume() {
        if (mListView != null) {
            // Restores the item position saved in onPause.
            mListView.setSelection(mScrolledY);
        }

        // The unread count is reset to 0 every time this tab resumes.
        Persist.setInt(getActivity(), "NOTIF_UNREAD_COUNT",
                0);

        // set action bar title
        if (!(mActivity instanceof TabsActivity)) {
            mActivity.getSupportActionBar().setTitle(
                    getString(R.string.notifications_title));
        }

        // refresh if the requests need updating
        if (mApp.UPDATE_REQUESTS) {
            onRefresh();
            // The flag is cleared right after the refresh starts, so one request for an update
            // causes one refresh.
            mApp.UPDATE_REQUESTS = false;
        }
        super.onResume();
    }

    /**
     * Fetches the page in mPage and applies the reply to the model, the adapter and the paging
     * flags.
     */
    @Override
    public void updateUI() {
        STRequest.getRequests(getActivity(), mPage,
                new STRequest.OnFinishListener() {
                    @Override
                    public void onFinish(STResponse resp) {
                        if (mParentFragment != null) {
                            // The parent's progress is stopped even if this fragment has lost its
                            // activity.
                            mParentFragment.stopProgress();
                        }

                        // in case activity was destroyed before
                        // execution is finished
                        if (mActivity != null) {
                            RequestFragment.this.stopProgress();
                            // A later page is parsed into the response already shown (its users
                            // and posts maps grow) and its requests are appended.
                            ArrayList<Request> shown = (mPage > 1 && mResponse != null) ? mResponse.requests : null;
                            if (shown == null) mResponse = new RequestResponse();
                            mResponse.getFromJson(resp.body);
                            // The identity check catches getFromJson installing a new list. The
                            // new page is then appended to the shown list, which is put back in
                            // place; for example, 20 shown plus 20 on page 2 gives 40 rows.
                            if (shown != null && mResponse.requests != shown) {
                                shown.addAll(mResponse.requests);
                                mResponse.requests = shown;
                            }
                            // The list is marked as no longer loading before the reply is checked,
                            // so this happens even when no requests list arrived.
                            bListLoading = false;

                            if (mResponse.requests != null) {

                                // A next page exists only when the reply has pagination with a
                                // lower_bound.
                                hasNextPage = ((mResponse.pagination != null)
                                        && (mResponse.pagination.lower_bound != null));

                                if (mAdapter == null) {
                                    mAdapter = new RequestAdapter(mActivity,
                                            mResponse);
                                    mListView.setAdapter(mAdapter);
                                } else {
                                    // Later pages and refreshes reuse the adapter, pointing it at
                                    // the current response and redrawing.
                                    mAdapter.mRequestResponse = mResponse;
                                    mAdapter.notifyDataSetChanged();
                                }

                                // disable autoloading paging
                                if (!hasNextPage)
                                    mAdapter.hasNextPage = false;


                                // The content is shown only when the reply carried a requests
                                // list.
                                showContent(true);
                            }
                        }

                    }
                }).execute();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (mPullToRefreshLayout != null) {
            // Shows the pull indicator as well, so refreshes started from code, such as in
            // onResume or from the parent, look like a user pull.
            mPullToRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onResult(Intent i, int requestCode, int resultCode) {

    }

    @Override
    public void onRefreshStarted(View view) {
        // The pull gesture takes the same path as any other refresh.
        onRefresh();
    }

    @Override
    protected void initViewUtils() {
        ((NotificationFragmentGroup) mParentFragment).getViewUtils()
                .fitLayoutBelowSoftButtonBar(mListView);
    }
}
