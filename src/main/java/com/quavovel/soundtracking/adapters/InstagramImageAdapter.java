/*
 * Feeds a list or grid with one thumbnail per post: getView inflates or reuses a row, and the
 * shared ImageLoader instance fetches that post's thumbnail into the row's ImageView. The whole
 * list can be swapped through setContent, which asks the attached view to redraw.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.models.v2.other.InstagramPost;

import java.util.ArrayList;

public class InstagramImageAdapter extends BaseAdapter {

	final static String TAG = " TrendingAdapter";
	private final LayoutInflater mInflater;
	/**
	 * getCount, getItem and getView all read this field directly, so a list assigned here without
	 * going through setContent is not announced to the view.
	 */
	public ArrayList<InstagramPost> mInstagramImageList;
	private final ImageLoader mImageLoader;

	public InstagramImageAdapter(STActivity act,	ArrayList<InstagramPost> instagramImageList) {
		super();
		mInstagramImageList = instagramImageList;

		mInflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = ImageLoader.getInstance();
	}

	// replaces all of the content in the list
	public void setContent(ArrayList<InstagramPost> instagramList) {

		mInstagramImageList = instagramList;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ImageView is kept as the view's tag to avoid
		// unneccessary calls to findViewById() on each row.

		ImageView img;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.trending_item, null);
			img = (ImageView) convertView.findViewById(R.id.trending_item);
			convertView.setTag(img);

		} else {// reuse
			// A recycled row carries its ImageView as the tag, so this cast depends on every row
			// having been built by the branch above.
			img = (ImageView) convertView.getTag();
		}
		

		// The position indexes the current list, and the reused ImageView is handed to the loader,
		// which fills it with that post's thumbnail.
		mImageLoader.displayImage(mInstagramImageList.get(position).thumbnail, img);

		return convertView;
	}

	@Override
	public int getCount() {
		return mInstagramImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInstagramImageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when setContent brings a different list.
		return position;
	}

}
