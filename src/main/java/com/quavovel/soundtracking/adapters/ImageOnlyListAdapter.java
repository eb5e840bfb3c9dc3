/*
 * Shows each drawable id from the array as the background of the view with id R.id.image inside
 * the given row layout. A recycled convertView is reused instead of inflating a new row. The
 * public field v always holds the most recently returned row view.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quavovel.soundtracking.R;

public class ImageOnlyListAdapter extends ArrayAdapter<Integer> {
	
	private int layoutResId;
	private Context context;
	private Integer[] drawableIds;
	public View v;
	
	public ImageOnlyListAdapter(Context context, int layoutResourceId, Integer[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.drawableIds = data;
    }
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) { 
		v = convertView;
		if(v == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			v = vi.inflate(layoutResId, null);
		}
		
		ImageView iv = (ImageView)v.findViewById(R.id.image);
		iv.setBackgroundResource(drawableIds[pos]);
		return v; 
	}

}
