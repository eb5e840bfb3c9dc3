/*
 * Backs a two-tab pager inside a parent STFragment, using that parent's child fragment manager.
 * The constructor creates both pages once: a NotificationFragment at position 0 and a
 * RequestFragment at position 1. Page titles are read through the parent's activity, so
 * getPageTitle needs the parent to be attached.
 */
package com.quavovel.soundtracking.adapters;

import android.support.v4.app.FragmentPagerAdapter;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.fragments.BaseFragment;
import com.quavovel.soundtracking.fragments.NotificationFragment;
import com.quavovel.soundtracking.fragments.RequestFragment;
import com.quavovel.soundtracking.fragments.STFragment;

import java.util.ArrayList;

public class NotificationsPagerAdapter extends FragmentPagerAdapter {
	
	private final int NUM_PAGES = 2;
	
	STFragment frag;
	private ArrayList<BaseFragment> fragList = null;
	
	public NotificationsPagerAdapter(STFragment parent) {
		super(parent.getChildFragmentManager());
		fragList = new ArrayList<BaseFragment>(NUM_PAGES);

		frag = parent;
		fragList.add(new NotificationFragment(parent));
		fragList.add(new RequestFragment(parent));
		
	}

	@Override
	public BaseFragment getItem(int pos) {
		// Returns the prebuilt instance, so a given position always yields the same fragment
		// object.
		return this.fragList.get(pos);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position == 0 ? frag.getActivity().getString(
				R.string.notifications) : frag.getActivity().getString(
				R.string.requests);
	}

	@Override
	public int getCount() {
		return NUM_PAGES;
	}
}
