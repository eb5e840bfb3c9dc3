/*
 * Narrows a list of songs to those whose name contains the typed text, ignoring case, for a
 * SongSearchAdapter. Android's Filter runs performFiltering on a worker thread and then
 * publishResults on the UI thread. The filtered list is returned in FilterResults, and
 * publishResults only tells the adapter its data changed.
 */
package com.quavovel.soundtracking.filters;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.quavovel.soundtracking.adapters.SongSearchAdapter;
import com.quavovel.soundtracking.models.v1.SongST;

import java.util.ArrayList;

public class SongFilter extends Filter {
	
	private ArrayList<SongST> initialList;
	private SongSearchAdapter searchAdapter;
	private final Object mLock = new Object();
	private Runnable updateList;

	/**
	 * The adapter must be a SongSearchAdapter, or the cast throws ClassCastException. The song
	 * list is kept by reference, so later changes to it are seen by the next filtering pass.
	 */
	public SongFilter(ArrayList<SongST> songs, BaseAdapter adapter, Activity activity) {
		initialList = songs;
		searchAdapter = (SongSearchAdapter) adapter;
		updateList = new Runnable() {
			public void run() {
				searchAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected FilterResults performFiltering(CharSequence prefix) {
		FilterResults results = new FilterResults();
		
		synchronized (mLock) {}
		// A null or empty prefix returns the initial list itself, and its count is its size.
		if (prefix == null || prefix.length() == 0) {
			synchronized (mLock) {
			results.values = initialList;
			results.count = initialList.size();
			}
		} else {
			// Both sides are lowercased and matched with contains, so "love" matches "Summer Love"
			// even in mid-name.
			String prefixString = prefix.toString().toLowerCase();
			ArrayList<SongST> filteredSongs = new ArrayList<SongST>();
			
			for (int i=0; i < initialList.size(); i++) {
				SongST song = initialList.get(i);
				
				String songName = song.getName().toLowerCase();
				if (songName.contains(prefixString)) {
					filteredSongs.add(song);
				}
			}
			
			results.values = filteredSongs;
			results.count = filteredSongs.size();
		}

		return results;
	}

	@Override
	protected void publishResults(CharSequence prefix, FilterResults results) {
		// Zero results invalidate the adapter's data before notifying it of the change.
		if (results.count > 0) {
			synchronized (updateList) {
				searchAdapter.notifyDataSetChanged();
				}
		} else {
			searchAdapter.notifyDataSetInvalidated();
			searchAdapter.notifyDataSetChanged();
		}
	}
}
