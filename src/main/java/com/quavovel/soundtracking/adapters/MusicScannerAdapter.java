package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Rows of the device's audio library: the column from[i] is shown in the view to[i]. Columns of
 * from that have no view in to are not shown.
 */
public class MusicScannerAdapter extends SimpleCursorAdapter {

	public MusicScannerAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
