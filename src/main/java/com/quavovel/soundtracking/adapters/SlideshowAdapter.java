/*
 * Supplies the pages of a what's-new slideshow shown in a dialog. Each page is inflated from one
 * layout and given a title, text under the image and an image. Only the fourth page shows an OK
 * button wired to dismiss the dialog passed in. Pages are added and removed through the View-based
 * PagerAdapter callbacks, which cast the container to SlideshowViewPager, and no paging state is
 * saved or restored.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.dialogs.SlideshowDialog;
import com.quavovel.soundtracking.ui.STButton;
import com.quavovel.soundtracking.ui.SlideshowViewPager;

public class SlideshowAdapter extends PagerAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Holds the most recently inflated page; each instantiateItem call replaces it.
	 */
	ViewGroup mPageBase;
	/**
	 * Page count reported to the pager; instantiateItem builds content only for positions 0 to 3.
	 */
	int pages;
    /**
     * Dialog closed by the OK button on the last page.
     */
    SlideshowDialog d;
	
	public SlideshowAdapter(SlideshowDialog d, Context ctx, int pages) 
	{
        mContext = ctx;
        this.pages = pages;
        this.d = d;
        
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return pages;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View viewPager, int position) {
		// A new page is inflated on every call. All four pages show the title and the text under
		// the image and hide the upper description.
		mPageBase = (ViewGroup) inflater.inflate(R.layout.slideshow_page_standard, null);

        TextView title = (TextView)mPageBase.findViewById(R.id.title);
        TextView desc = (TextView)mPageBase.findViewById(R.id.desc);
        ImageView image = (ImageView)mPageBase.findViewById(R.id.image);
        TextView desc_under = (TextView)mPageBase.findViewById(R.id.desc_under);
        STButton ok = (STButton)mPageBase.findViewById(R.id.ok);
		
		// Each position picks its own strings and image. The view is added at index 0 of the pager
		// and also returned as the key object that isViewFromObject and destroyItem use.
		if (position == 0) 
		{
            title.setVisibility(View.VISIBLE);
            desc.setVisibility(View.GONE);
            desc_under.setVisibility(View.VISIBLE);
            title.setText(R.string.new_design_whats_new_title);
            desc_under.setText(R.string.new_design_whats_new_text);
			image.setImageResource(R.drawable.slide_wn_newdesign);
			((SlideshowViewPager) viewPager).addView(mPageBase, 0);
			return mPageBase;
		} 
		else if (position == 1) 
		{
            title.setVisibility(View.VISIBLE);
            desc.setVisibility(View.GONE);
            desc_under.setVisibility(View.VISIBLE);
            title.setText(R.string.discover_whats_new_title);
            desc_under.setText(R.string.discover_whats_new_text);
			image.setImageResource(R.drawable.slide_wn_discover);
			((SlideshowViewPager) viewPager).addView(mPageBase, 0);
			return mPageBase;
		} 
		else if (position == 2) 
		{
            title.setVisibility(View.VISIBLE);
            desc.setVisibility(View.GONE);
            desc_under.setVisibility(View.VISIBLE);
            title.setText(R.string.pull_to_refresh_whats_new_title);
            desc_under.setText(R.string.pull_to_refresh_whats_new_text);
			image.setImageResource(R.drawable.slide_wn_pulltorefresh);
			((SlideshowViewPager) viewPager).addView(mPageBase, 0);
			return mPageBase;
		} 
		else if (position == 3) 
		{
            title.setVisibility(View.VISIBLE);
            desc.setVisibility(View.GONE);
            desc_under.setVisibility(View.VISIBLE);
            title.setText(R.string.sul_whats_new_title);
            desc_under.setText(R.string.sul_whats_new_text);
			image.setImageResource(R.drawable.slide_wn_sul_improvements);
			((SlideshowViewPager) viewPager).addView(mPageBase, 0);
            // Only the page at position 3 sets the OK button visible and wires it to dismiss the
            // dialog.
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });
			return mPageBase;
		}
		
		// Positions outside 0 to 3 add nothing and return null.
		return null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches its key by identity, because instantiateItem returns the page view
		// itself.
		return view == ((View) object);
	}

	/**
	 * Removes the page view that instantiateItem added and returned.
	 */
	@Override
	public void destroyItem(View viewPager, int position, Object object) {
		((SlideshowViewPager) viewPager).removeView((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		// Returns null, so there is no saved state for restoreState, which ignores its input
		// anyway.
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}

}
