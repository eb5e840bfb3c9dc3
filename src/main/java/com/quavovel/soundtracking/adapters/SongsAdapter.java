/*
 * Backs a song list with a JSON array, one row per object. Each row shows the song's name and,
 * when artist_display_name is present, the artist. Rows reuse their looked-up views through a tag
 * holder. The array is read on every call, so getCount follows its current length.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lazylist.ImageLoader;
import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongsAdapter extends BaseAdapter
{
	static final String TAG = "SongsAdapter";

	public JSONArray songs;
	BaseSoundTrackingActivity act;
    LayoutInflater inflater;
    ImageLoader imageLoader;

	public SongsAdapter(BaseSoundTrackingActivity act, JSONArray objects)
	{
		this.act = act;
        songs = objects;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ((STApplication) act.getApplication()).getImgLoader();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

        View vi = convertView;
        ViewHolder holder;

        if(convertView==null){
			vi = inflater.inflate(R.layout.song_item, null);

			holder = new ViewHolder();
			holder.title = (TextView)vi.findViewById(R.id.songlist_songname);
			holder.artist = (TextView)vi.findViewById(R.id.songlist_artist);

			vi.setTag(holder);
        } else {
        	holder = (ViewHolder)vi.getTag();
        }

    	try
		{
			// If the entry is not an object or has no name key, the exception is logged and the
			// row's text is left as it was.
			JSONObject track = songs.getJSONObject(position);


			holder.title.setText(track.getString("name"));
			if(track.has("artist_display_name"))
				holder.artist.setText(track.getString("artist_display_name"));
			else
				holder.artist.setText("");

		}
		catch (JSONException e)
		{
			Log.d(TAG, e.getMessage(), e);
		}


        return vi;
    }


	@Override
	public int getCount(){
	    return songs.length();

	}

	@Override
	public Object getItem(int position){
		Object ret;
		try
		{
			// When JSONArray cannot resolve the index, the boxed Integer 0 is returned in place of
			// an entry.
			ret = songs.get(position);
		}
		catch (JSONException e)
		{
			ret = 0;
		}
		return ret;
	}


	@Override
	public long getItemId(int position){
	     return position;
	}

	public static class ViewHolder{
		public TextView title;
		public TextView artist;
	}
}
