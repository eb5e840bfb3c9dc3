/*
 * Shows the trending feed as a list of post images and opens a post when its image is tapped. For
 * each row it takes the post at the position, then finds the author and song in the feed's users
 * and songs by the post's user_id and song_id. The tap either starts PostFragment with a bundle of
 * post, user and song fields, or asks the parent activity to open TrackActivity with the post id,
 * depending on the hosting activity's type.
 */
package com.quavovel.soundtracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.TrackActivity;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.callbacks.Listeners;

/**
 * A custom {@link BaseAdapter} for the trending wall of posts.
 *
 */
public class TrendingAdapter extends BaseAdapter {

    static final String TAG = "TrendingAdapter";

    // instance vars
    private final ImageLoader mImageLoader;
    private final LayoutInflater mInflater;
    public FeedResponse mFeedResponse;
    private final Activity mAct;
    public static ImageView img;

    public TrendingAdapter(Activity act, FeedResponse feed_response) {
        mAct = act;
        mFeedResponse = feed_response;
        mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.trending_item, null);

            img = (ImageView) convertView.findViewById(R.id.trending_item);
            // The tag holds the ImageView itself, since a row has no other view to cache.
            convertView.setTag(img);

        } else {
            img = (ImageView) convertView.getTag();
        }

        final Post post = mFeedResponse.posts.get(position);
        final User user = mFeedResponse.users.get(post.user_id);
        final Song song = mFeedResponse.songs.get(post.song_id);

        if (post != null) {
            // Lists show the medium image, while the bundle opened on tap carries the large one.
            mImageLoader.displayImage(post.image_urls.medium, img);


            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The user and song captured above are read only when the tap happens.
                    Instrumentation.fireSimple("clicked post from trending wall");

                    Bundle bundle = new Bundle();
                    bundle.putString("image", post.image_urls.large);
                    bundle.putString("com.quavovel.soundtracking.POST_ID", post.id);
                    bundle.putString("description", post.description);
                    bundle.putString("timestamp", post.created_at);
                    bundle.putString("username", user.username);
                    bundle.putString("user_image", user.profile_image_urls.small);
                    bundle.putString("artist_name", song.artist_display_name);
                    bundle.putString("track_name", song.name);

                    // Hosts that are neither STActivity nor BaseSoundTrackingActivity open nothing
                    // on tap.
                    if (mAct instanceof STActivity) ((STActivity) mAct).startFragment(PostFragment.class, bundle);
                    // An older screen opens the post inside its tab group.
                    else if (mAct instanceof BaseSoundTrackingActivity) ((BaseSoundTrackingActivity) mAct).getParentActivity()
                            .startChildActivity("TrackActivity", new Intent(mAct, TrackActivity.class).putExtra("track_id", post.id));

                }
            });

            // Tapping also goes through the shared color overlay touch listener, which gives the
            // image pressed feedback.
            img.setOnTouchListener(Listeners.colorOverlayListener);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Row count follows posts only; users and songs are used only as lookups.
        return mFeedResponse.posts.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeedResponse.posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
