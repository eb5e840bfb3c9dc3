/*
 * Each row is inflated from image_list_item, and a recycled row is filled again. Its ImageView
 * gets the image resource and its TextView gets the label at the same index.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavovel.soundtracking.R;

/**
 * Rows of an icon and a label. images and texts are parallel: row n shows images[n] and texts[n].
 */
public class ImageListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int[] mImages;
	private String[] mTexts;

	public ImageListAdapter(Context context, int[] images, String[] texts) {
		mInflater = LayoutInflater.from(context);
		mImages = images;
		mTexts = texts;
	}

	@Override
	public int getCount() {
		// The row count comes from texts alone, so images must hold at least as many entries, or
		// getView fails on the last rows.
		return mTexts.length;
	}

	@Override
	public String getItem(int position) {
		return mTexts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already has both child views, so only their contents are set again.
		if (row == null) {
			row = mInflater.inflate(R.layout.image_list_item, parent, false);
		}

		((ImageView) row.findViewById(R.id.image)).setImageResource(mImages[position]);
		((TextView) row.findViewById(R.id.title)).setText(mTexts[position]);
		return row;
	}
}
