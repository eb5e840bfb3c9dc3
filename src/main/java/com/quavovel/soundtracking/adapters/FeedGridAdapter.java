/*
 * Lays out feed posts in a grid whose rows each hold three thumbnails; row p shows posts 3p, 3p+1
 * and 3p+2. Each visible thumbnail carries its Post in a keyed tag. The shared click listener
 * reads that tag and opens PostFragment with the post's image, id, text and time, plus author and
 * song details looked up in the response's user and song maps. The last row shows a loading
 * indicator until the post count reaches the limit given to setMaxItem. removePostById and
 * updateFeedResponse both end in notifyDataSetChanged.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.callbacks.Listeners;

import java.util.ArrayList;

public class FeedGridAdapter extends BaseAdapter {

   public static class ViewHolder {
      public ImageView img1;
      public ImageView img2;
      public ImageView img3;
      public LinearLayout loading;
   }

   private final LayoutInflater inflater;
   private final ImageLoader mImageLoader;
   private final STActivity act;
   public FeedResponse mFeedResponse;
   /**
    * Integer.MAX_VALUE by default, so the loading indicator keeps showing on the last row until
    * setMaxItem lowers the limit.
    */
   private int mMaxItemsToLoad = Integer.MAX_VALUE;

   static final String TAG = " FeedGridAdapter";
   /**
    * A resource id is used as the key because View.setTag(int, Object) rejects keys that are not
    * resource ids.
    */
   static final int TAG_POST = R.id.trending_item_3;

   public FeedGridAdapter(STActivity act, FeedResponse _feedResponse) {
      this.act = act;

      mFeedResponse = _feedResponse;
      inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mImageLoader  = ImageLoader.getInstance();
   }

   /**
    * Removes only the first post with a matching id. The break right after the removal stops the
    * for-each from advancing its iterator over the modified ArrayList, which would throw
    * ConcurrentModificationException.
    */
   public void removePostById(String postId) {
     ArrayList<Post> postList = mFeedResponse.posts;
     for (Post post : postList) {
       if (post.id.equals(postId)) {
         //this is the post we want to remove
         postList.remove(post);
         updateFeedResponse(mFeedResponse);
         break;
       }
     }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View vi = convertView;
      final ViewHolder holder;
      if(convertView == null) {
         vi = inflater.inflate(R.layout.trending_grid_item, null);
         holder = new ViewHolder();
         holder.img1 = (ImageView)vi.findViewById(R.id.trending_item_1);
         holder.img2 = (ImageView)vi.findViewById(R.id.trending_item_2);
         holder.img3 = (ImageView)vi.findViewById(R.id.trending_item_3);
         holder.loading = (LinearLayout)vi.findViewById(R.id.loading_more);
         vi.setTag(holder);
      } else {
         holder = (ViewHolder) vi.getTag();
      }

      // Maps the row to three post indexes. With 7 posts, row 2 covers 6, 7 and 8, so only post 6
      // exists and the other two slots stay null.
      int posA = position * 3;
      int posB = posA + 1;
      int posC = posA + 2;

      Post post1 = null;
      Post post2 = null;
      Post post3 = null;
      int posts_size = mFeedResponse.posts.size();
      if(posts_size-1 >= posA)
         post1 = mFeedResponse.posts.get(posA);
      if(posts_size-1 >= posB)
         post2 = mFeedResponse.posts.get(posB);
      if(posts_size-1 >= posC)
         post3 = mFeedResponse.posts.get(posC);

      View.OnClickListener ocl = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           Instrumentation.fireSimple("clicked post from trending wall");
            final Post post = (Post) v.getTag(TAG_POST);
            if(post != null) {
               User user = mFeedResponse.users.get(post.user_id);
               Song song = mFeedResponse.songs.get(post.song_id);

               Bundle bundle = new Bundle();
               bundle.putString("image", post.image_urls.large);
               bundle.putString("com.quavovel.soundtracking.POST_ID", post.id);
               bundle.putString("description", post.description);
               bundle.putString("timestamp", post.created_at);
               bundle.putString("username", user.username);
               bundle.putString("user_image", user.profile_image_urls.small);
               bundle.putString("artist_name", song.artist_display_name);
               bundle.putString("track_name", song.name);
               act.startFragment(PostFragment.class, bundle);
            }
         }
      };

      if(post1 != null) {
         mImageLoader.displayImage(post1.image_urls.medium, holder.img1);
         holder.img1.setTag(TAG_POST, post1);
         holder.img1.setOnClickListener(ocl);
         holder.img1.setVisibility(View.VISIBLE);
      } else {
         holder.img1.setVisibility(View.INVISIBLE);
      }
      
      if(post2 != null) {
         mImageLoader.displayImage(post2.image_urls.medium, holder.img2);
         holder.img2.setTag(TAG_POST, post2);
         holder.img2.setOnClickListener(ocl);
         holder.img2.setVisibility(View.VISIBLE);
      } else {
         holder.img2.setVisibility(View.INVISIBLE);
      }

      if(post3 != null) {
         mImageLoader.displayImage(post3.image_urls.medium, holder.img3);
         holder.img3.setTag(TAG_POST, post3);
         holder.img3.setOnClickListener(ocl);
         holder.img3.setVisibility(View.VISIBLE);
      } else {
         holder.img3.setVisibility(View.INVISIBLE);
      }

      // Only the final row can show the indicator, and only while fewer posts are loaded than the
      // limit.
      if(position == getCount() - 1 && mFeedResponse.posts.size() < mMaxItemsToLoad) {
         holder.loading.setVisibility(View.VISIBLE);
      }
      else {
         holder.loading.setVisibility(View.GONE);
      }
      
      holder.img1.setOnTouchListener(Listeners.colorOverlayListener);
      holder.img2.setOnTouchListener(Listeners.colorOverlayListener);
      holder.img3.setOnTouchListener(Listeners.colorOverlayListener);

      return vi;
   }

   public void setMaxItem(int maxItems) {
      mMaxItemsToLoad = maxItems;
   }

   @Override
   public int getCount() {
      int size = 0;
      if(mFeedResponse != null && mFeedResponse.posts != null) {
      	// Rounds up: 7 posts give 7/3 = 2 full rows plus 1 for the remainder, which makes 3 rows.
      	// With a null response or null post list the count is 0.
      	size = mFeedResponse.posts.size()/3;
         
         if (mFeedResponse.posts.size() % 3 > 0)
            size++;
      }
      return size;
   }

   @Override
   public Object getItem(int position) {
      return mFeedResponse.posts.get(position);
   }

   @Override
   public long getItemId(int position) {
       // Row index used as the id.
       return position;
   }

   public void updateFeedResponse(FeedResponse _feedResponse){
      mFeedResponse = _feedResponse;
      super.notifyDataSetChanged();
   }
}
