/*
 * Turns a list of feed posts into rows of the feed list. Each post is a JSON object holding nested
 * track and user objects plus like, love and comment counts. init must run before the list draws,
 * since it supplies the inflater, the shared image loader and the activities that row clicks use.
 * Each row shows the poster's name and photo, the title, artist and message, a relative time with
 * an optional place, and counters and icons that hide at zero. Tapping the user area pushes that
 * user's profile onto the parent tab's stack.
 */
package com.quavovel.soundtracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lazylist.ImageLoader;
import com.quavovel.soundtracking.ProfileActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.TabbableActivity;
import com.quavovel.soundtracking.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends ArrayAdapter<JSONObject>
{
	/**
	 * The same list passed to the constructor; getCount and getItem read it directly.
	 */
	public ArrayList<JSONObject> tracks;
	TabbableActivity tAct;
	Activity act;
    LayoutInflater inflater;
    ImageLoader imageLoader;

    /**
     * Size handed to the image loader for each poster's photo.
     */
    static final int USER_IMAGE_SIZE = 50;


	public FeedAdapter(Context context, int textViewResourceId,
		ArrayList<JSONObject> objects)
	{
		super(context, textViewResourceId, objects);
        tracks = objects;
	}

	public void init(Activity act, TabbableActivity tAct)
	{
		this.tAct = tAct;
		this.act = act;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ((STApplication) act.getApplication()).getImgLoader();
	}
	static final String TAG = "FeedAdapter";


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

        View vi = convertView;
        ViewHolder holder;

        // A row's views are inflated and looked up once. After that, the holder kept in the row's
        // tag is reused whenever the list recycles the row.
        if(convertView==null){
			vi = inflater.inflate(R.layout.feed_item, null);

			holder = new ViewHolder();
			holder.userName = (TextView)vi.findViewById(R.id.feed_username);
			holder.title = (TextView)vi.findViewById(R.id.feed_title);
			holder.artist = (TextView)vi.findViewById(R.id.feed_artist);
			holder.stMsg = (TextView)vi.findViewById(R.id.feed_stmsg);
			holder.loves = (TextView)vi.findViewById(R.id.feed_loves);
			holder.likes = (TextView)vi.findViewById(R.id.feed_likes);
			holder.comments = (TextView)vi.findViewById(R.id.feed_comments);
			holder.hasMusic = (ImageView)vi.findViewById(R.id.feed_hasmusic);
			holder.hasPhoto = (ImageView)vi.findViewById(R.id.feed_hasphoto);
			holder.userImage = (ImageView)vi.findViewById(R.id.feed_userimage);
			holder.imgComments = (ImageView)vi.findViewById(R.id.feed_img_comments);
			holder.imgLoves = (ImageView)vi.findViewById(R.id.feed_img_loves);
			holder.imgLikes = (ImageView)vi.findViewById(R.id.feed_img_likes);
			holder.timeStamp = (TextView)vi.findViewById(R.id.feed_timestamp);
			holder.userClickZone = (ViewGroup)vi.findViewById(R.id.feed_click_user);

			vi.setTag(holder);
        } else {
        	holder = (ViewHolder)vi.getTag();
        }

    	// A JSONException from a required key, such as likes_count or created_at, stops filling at
    	// that step and is only logged. The row is still returned.
    	try
		{
			JSONObject outerTrack = tracks.get(position);
			JSONObject track = outerTrack.getJSONObject("track");
			JSONObject user = outerTrack.getJSONObject("user");

			int trackLikes = outerTrack.getInt("likes_count");
			int trackLoves = outerTrack.getInt("loves_count");
			int trackComments = outerTrack.getInt("comments_count");

			boolean hasImage = track.getBoolean("has_image");
			// Music is flagged by the key merely existing, without the isNull test used for the
			// text fields.
			boolean hasMusic = track.has("itunes_preview_url");

			holder.userName.setText(user.getString("username"));

			//Set user photo
			if(!isNull(user, "image"))
				imageLoader.DisplayImage(user.getString("image"), act, holder.userImage, USER_IMAGE_SIZE);
			else
				holder.userImage.setImageDrawable(null);

			// The user id is stored on the click zone's tag, so the click handler reads it from
			// the tapped view.
			holder.userClickZone.setTag(user.getString("id"));
			holder.userClickZone.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String userId = (String)v.getTag();
					Intent i = new Intent(act, ProfileActivity.class);
					i.putExtra("user_id", userId);
					// The profile is pushed onto the tab group's stack, so Back finishes it and
					// the group shows the feed again.
					tAct.getParentActivity().startChildActivity("userProfile", i);
				}
			});





			//Set Title
			if(!isNull(track, "track_name"))
				holder.title.setText(track.getString("track_name"));
			else
				holder.title.setText("");

			//Set Artist
			if(!isNull(track, "artist_name"))
				holder.artist.setText(track.getString("artist_name"));
			else
				holder.artist.setText("");

			//Set message
			if(!isNull(track, "description"))
				holder.stMsg.setText(track.getString("description"));
			else
				holder.stMsg.setText("");

			//Set time
			holder.timeStamp.setText(Util.fuzzyDateStr(track.getString("created_at"), true));
			// The place prefers venue_name over region_name. For example, a post with only a
			// region shows the time, then " from " and the region; a post with neither shows just
			// the time.
			String geoStr = "";
			if(!isNull(track, "venue_name"))
				geoStr = track.getString("venue_name");
			else if(!isNull(track, "region_name"))
				geoStr = track.getString("region_name");
			if(!geoStr.equals(""))
				holder.timeStamp.append(" from "+geoStr);

			//Set comments
			if(trackComments > 0){
				// Each count and its icon are shown together or hidden together. For example, 3
				// comments shows "3" beside the icon, and 0 hides both.
				holder.comments.setText(""+trackComments);
				holder.comments.setVisibility(View.VISIBLE);
				holder.imgComments.setVisibility(View.VISIBLE);
			} else {
				holder.comments.setVisibility(View.GONE);
				holder.imgComments.setVisibility(View.GONE);
			}

			//Set likes
			if(trackLikes > 0){
				holder.likes.setText(""+trackLikes);
				holder.likes.setVisibility(View.VISIBLE);
				holder.imgLikes.setVisibility(View.VISIBLE);
			} else {
				holder.likes.setVisibility(View.GONE);
				holder.imgLikes.setVisibility(View.GONE);
			}

			//Set loves
			if(trackLoves > 0){
				holder.loves.setText(""+trackLoves);
				holder.loves.setVisibility(View.VISIBLE);
				holder.imgLoves.setVisibility(View.VISIBLE);
			} else {
				holder.loves.setVisibility(View.GONE);
				holder.imgLoves.setVisibility(View.GONE);
			}

			if(hasImage)
				holder.hasPhoto.setVisibility(View.VISIBLE);
			else
				holder.hasPhoto.setVisibility(View.GONE);

			if(hasMusic)
				holder.hasMusic.setVisibility(View.VISIBLE);
			else
				holder.hasMusic.setVisibility(View.GONE);

		}
		catch (JSONException e)
		{
			Log.d(TAG, e.getMessage(), e);
		}


        return vi;
    }

	public boolean isNull(JSONObject jo, String str) throws JSONException
	{
		// A key counts as empty when it is missing or holds JSON null. For example, {} and
		// {"image": null} both return true, while {"image": ""} returns false.
		if (!jo.has(str) || jo.get(str) == JSONObject.NULL || jo.getString(str) == null)
		{
			return true;
		}
		return false;
	}

	@Override
	public int getCount(){
	    return tracks.size();

	}

	@Override
	public JSONObject getItem(int position){
	     return tracks.get(position);
	}


	@Override
	public long getItemId(int position){
	     // The id is the row position, not an id taken from the post.
	     return position;
	}

	/**
	 * Caches a row's child views so getView can fill them without repeated lookups.
	 */
	public static class ViewHolder{
		public TextView userName;
		public TextView title;
		public TextView artist;
		public TextView comments;
		public TextView stMsg;
		public TextView likes;
		public TextView loves;
		public ViewGroup userClickZone;
		public ImageView userImage;
		public ImageView hasPhoto;
		public ImageView hasMusic;
		public ImageView imgComments;
		public ImageView imgLikes;
		public ImageView imgLoves;
		public TextView timeStamp;
	}
}
