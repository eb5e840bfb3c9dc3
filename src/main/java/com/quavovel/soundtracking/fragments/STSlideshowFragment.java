/*
 * Shows a paged slideshow backed by LoginAdapter, with a circle indicator bound to the pager and
 * an action-bar done button that finishes the host activity. The pager and indicator are looked up
 * on the activity in onActivityCreated, after onCreateView has inflated slideshow_layout.
 */
package com.quavovel.soundtracking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.LoginAdapter;
import com.quavovel.soundtracking.ui.CirclePageIndicator;

public class STSlideshowFragment extends STFragment {

    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        stopProgress();
        mViewPager = (ViewPager) mActivity.findViewById(R.id.viewPager);
        mActivity.initViewUtils();
        LoginAdapter adapter = new LoginAdapter(mActivity);
        mViewPager.setAdapter(adapter);
        mIndicator = (CirclePageIndicator) mActivity.findViewById(R.id.indicator);
        // The adapter is set before the indicator is attached, so the indicator sees the pages
        // from the start.
        mIndicator.setViewPager(mViewPager);
    }

    @Override
    public void onResult(Intent i, int requestCode, int resultCode) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear items added by the activity or other fragments so that only the done action
        // remains.
        menu.clear();

        inflater.inflate(R.menu.post_done_menu_action_bar, menu);

        // The done button is the action view of the first inflated item; tapping it finishes the
        // activity, which ends the slideshow.
        MenuItem item = menu.getItem(0);

        Button done = (Button) item.getActionView();
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate without attaching, because the fragment manager adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.slideshow_layout, container, false);

        return view;
    }
}
