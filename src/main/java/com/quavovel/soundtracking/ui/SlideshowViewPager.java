package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the slideshows; their adapters add and remove the page views on it.
 */
public class SlideshowViewPager extends ViewPager {

    public SlideshowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
