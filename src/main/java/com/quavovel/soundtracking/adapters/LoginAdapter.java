/*
 * Supplies the six pages of the login slideshow to a SlideshowViewPager. instantiateItem inflates
 * a fresh page for a position, fills its header, picture and optional footer from resources, adds
 * it to the container and returns it. destroyItem removes that same view again. isViewFromObject
 * can compare by identity because each page's key object is its own view. No adapter state is
 * saved or restored.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.ui.SlideshowViewPager;

public class LoginAdapter extends PagerAdapter {

	/**
	 * getCount reports this value, and instantiateItem has a branch for each position from 0 to 5.
	 */
	public static final int PAGES_NUMBER = 6;
	Context ctx;
	LayoutInflater inflater;
	/**
	 * Holds only the most recently inflated page, because each call of instantiateItem overwrites
	 * it; earlier pages are reached only through the container.
	 */
	View page_base;
	
	public LoginAdapter(Context ctx) {
		super();
		this.ctx = ctx;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return PAGES_NUMBER;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key that instantiateItem returns is the page view itself, so identity is enough to
		// match a view to its page.
		return (view == (View) object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {

		((SlideshowViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Object view = null;

		// A new layout is inflated on every call, so nothing carries over from a page that was
		// destroyed.
		page_base = inflater.inflate(R.layout.login_page_standard, null);

		TextView txtHeader = (TextView) page_base.findViewById(R.id.txt_header);
		ImageView image = (ImageView) page_base.findViewById(R.id.image);

		ImageView imageBottom = (ImageView) page_base
				.findViewById(R.id.image_bottom);
		TextView txtFooter = (TextView) page_base.findViewById(R.id.txt_footer);
		
		// Pages 0 and 2 hide the footer, while pages 1, 3 and 5 show it with a description. Page 4
		// leaves the footer as the layout inflates it.
		if (position == 0) {

			txtHeader.setText(ctx.getResources().getString(
					R.string.login_slideshow_p1_title));
			txtHeader.setVisibility(View.VISIBLE);
			txtFooter.setVisibility(View.GONE);
			image.setImageResource(R.drawable.loggin_slide_1);
			
			((SlideshowViewPager) container).addView(
					page_base, 0);
			view = page_base;
		} else if (position == 1) {
			txtFooter.setVisibility(View.VISIBLE);
			txtHeader.setText(ctx.getResources().getString(
					R.string.login_slideshow_p2_title));
			txtFooter.setText(ctx.getResources().getString(
					R.string.login_slideshow_p2_desc));
			image.setImageResource(R.drawable.loggin_slide_2);
			
			((SlideshowViewPager) container).addView(
					page_base, 0);

			view = page_base;

		} else if (position == 2) {
			txtHeader.setText(ctx.getResources().getString(
					R.string.login_slideshow_p3_title));
			image.setImageResource(R.drawable.loggin_slide_3);
			txtFooter.setVisibility(View.GONE);
			
			((SlideshowViewPager) container).addView(
					page_base, 0);
			view = page_base;

		} else if (position == 3) {
			txtFooter.setVisibility(View.VISIBLE);
			txtHeader.setText(ctx.getResources().getString(
					R.string.login_slideshow_p4_title));
			image.setImageResource(R.drawable.loggin_slide_4);
			txtFooter.setText(ctx.getResources().getString(
					R.string.login_slideshow_p4_desc));

			((SlideshowViewPager) container).addView(
					page_base, 0);
			view = page_base;

		} else if (position == 4) {
			txtHeader.setText(ctx.getResources().getString(
					R.string.login_slideshow_p5_title));
			image.setImageResource(R.drawable.loggin_slide_5);
			
			
			((SlideshowViewPager) container).addView(
					page_base, 0);
			view = page_base;

		} else if (position == 5) {
			txtFooter.setVisibility(View.VISIBLE);
			txtHeader.setText(ctx.getResources().getString(
					R.string.login_slideshow_p6_title));
			image.setImageResource(R.drawable.loggin_slide_6);
			txtFooter.setText(ctx.getResources().getString(
					R.string.login_slideshow_p6_desc));

			((SlideshowViewPager) container).addView(
					page_base, 0);
			view = page_base;
		} 

		return view;

	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved, and restoreState ignores whatever it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
