/*
 * Pages between a hashtag search fragment at index 0 and a user search fragment at index 1, and
 * forwards their callbacks to an outer listener. Both fragments are created in the constructor
 * with this adapter as their listener. The outer onFragmentCreated is raised only once both have
 * reported. Search text can go to one page by index or to all pages that implement Searchable.
 */
package com.quavovel.soundtracking.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.quavovel.soundtracking.fragments.HashtagSearchFragment;
import com.quavovel.soundtracking.fragments.UserSearchFragment;
import com.quavovel.soundtracking.interfaces.Searchable;
import com.quavovel.soundtracking.interfaces.UniversalSearchListener;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

/**
 * A custom {@link FragmentPagerAdapter} for the hashtag and user search pages.
 *
 */
public class UniversalSearchAdapter extends FragmentPagerAdapter implements UniversalSearchListener {

    public static final String TAG = "UniversalSearchAdapter";
    private final int NUM_PAGES = 2;

    private UniversalSearchListener mUniversalSearchListener;
    /**
     * Counts fragment creation reports; the outer listener is told once when it reaches NUM_PAGES.
     */
    private int mFragmentReadyCount = 0;
    private ArrayList<Fragment> mFragList;

    public UniversalSearchAdapter(FragmentManager fm, UniversalSearchListener fragmentCallbacks) {
        super(fm);

        mUniversalSearchListener = fragmentCallbacks;

        this.mFragList = new ArrayList<>(NUM_PAGES);
        this.mFragList.add(new HashtagSearchFragment(this));
        this.mFragList.add(new UserSearchFragment(this));


    }

    @Override
    public Fragment getItem(int pos) {
        return mFragList.get(pos);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter may return a fragment the FragmentManager already holds instead of
        // calling getItem; storing it makes doSearch reach the instance actually shown.
        Fragment frag = (Fragment) super.instantiateItem(container, position);
        mFragList.set(position, frag);
        return frag;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    public void doSearch(String text, int tabPos) {
        ((Searchable) mFragList.get(tabPos)).doSearch(text);
    }

    /**
     * Will call doSearch on all fragments being managed
     *
     * @param text
     */
    public void doSearch(String text) {
        // Fragments that do not implement Searchable are skipped instead of being cast.
        for (int i = 0; i < mFragList.size(); i++) {
            Fragment frag = mFragList.get(i);
            if (frag instanceof Searchable) {
                ((Searchable) frag).doSearch(text);
            }
        }
    }

    @Override
    public void onFragmentCreated() {
        Logger.i(TAG, "onFragmentCreated");

        mFragmentReadyCount++;
        // Checks for equality, so reports after the second do not notify the outer listener again.
        if (mFragmentReadyCount == NUM_PAGES) {
            mUniversalSearchListener.onFragmentCreated();
        }
    }

    @Override
    public void onHashtagSelected(String search) {
        // Selections are passed straight through; this adapter keeps no state for them.
        mUniversalSearchListener.onHashtagSelected(search);
    }

    @Override
    public void onUserSelected(String search) {
        mUniversalSearchListener.onUserSelected(search);
    }

}
