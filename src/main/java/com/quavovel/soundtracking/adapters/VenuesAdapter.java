/*
 * Binds a list of Place objects to list rows. Each row shows the place's name, its formatted
 * address and an icon that the shared ImageLoader loads from the place's icon URL. getView reuses
 * a recycled row when one is passed in and finds its child views through a ViewHolder stored as
 * the row's tag, so findViewById runs only when a row is first inflated. Count, item and id all
 * read the same places list that was handed to the superclass.
 */
package com.quavovel.soundtracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v1.Place;

import java.util.ArrayList;

public class VenuesAdapter extends ArrayAdapter<Place> {

    static final String TAG = "SongsAdapter";
    LayoutInflater inflater;
    Drawable fpo;
    static final int IMAGE_NOT_FOUND = R.drawable.trans;
    Activity act;
    final ImageLoader mImageLoader;
    /**
     * This is the same list object given to the constructor and the superclass; getCount, getItem
     * and getView index it directly, so a position past its end throws.
     */
    public ArrayList<Place> places;

    public VenuesAdapter(final Activity act, int textViewResourceId, ArrayList<Place> _places) {
        super(act, textViewResourceId, _places);
        this.act = act;
        places = _places;
        fpo = act.getResources().getDrawable(R.drawable.fpo_track_image);
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter uses the library's process-wide ImageLoader instance rather than creating
        // its own.
        mImageLoader = ImageLoader.getInstance();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (convertView == null) {
            v = inflater.inflate(R.layout.venue_item, null);
            holder = new ViewHolder();
            holder.venue = (TextView) v.findViewById(R.id.venue_item_venue);
            holder.address = (TextView) v.findViewById(R.id.venue_item_address);
            holder.venue_icon = (ImageView) v.findViewById(R.id.venue_icon);
            v.setTag(holder);
        } else {
            // A recycled row already carries its ViewHolder in its tag, set when it was first
            // inflated above.
            holder = (ViewHolder) v.getTag();
        }

        Place place = places.get(position);

        holder.venue.setText(place.getName());
        holder.address.setText(place.getFormatted_address());

        // This runs on every bind, including for reused rows, so a recycled row's icon is
        // requested again for its new place.
        mImageLoader.displayImage(place.getIcon_url(), holder.venue_icon);

        return v;
    }

    public int getCount() {
        return places.size();
    }

    public Place getItem(int position) {
        return places.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    public static class ViewHolder {
        public TextView venue;
        public TextView address;
        public ImageView venue_icon;
    }
}
