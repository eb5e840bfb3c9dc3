/*
 * Backs a list view with hashtag strings: getCount and getItem read the list held in mHashtags,
 * and getView reuses the recycled row or inflates a new one. setList only swaps the list
 * reference; it does not call notifyDataSetChanged itself.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavovel.soundtracking.R;

import java.util.ArrayList;

/**
 * Rows of hashtag strings. Each row is a single TextView showing the tag with a leading "#".
 */
public class HashtagSearchAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<String> mHashtags;

	public HashtagSearchAdapter(Context context, ArrayList<String> hashtags) {
		mInflater = LayoutInflater.from(context);
		mHashtags = hashtags;
	}

	public void setList(ArrayList<String> hashtags) {
		mHashtags = hashtags;
	}

	@Override
	public int getCount() {
		return mHashtags.size();
	}

	@Override
	public String getItem(int position) {
		return mHashtags.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so an item's id changes when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root is the TextView itself.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) mInflater.inflate(R.layout.artist_search_list_item, parent, false);
		}

		String hashtag = mHashtags.get(position);
		// A tag that already starts with "#" is shown as is, so "rock" and "#rock" both show
		// "#rock".
		row.setText(hashtag.startsWith("#") ? hashtag : "#" + hashtag);
		return row;
	}
}
