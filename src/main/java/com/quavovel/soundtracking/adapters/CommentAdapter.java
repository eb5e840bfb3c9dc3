/*
 * Shows a post's comments as list rows with the author's avatar and name, a linkified body and a
 * short relative time. Authors are looked up by user id in the feed response's user map. Rows for
 * comments the current user may delete get a swipe-dismiss listener. A dismiss removes the comment
 * locally, tells the visual feed adapter to drop it, then sends the delete request; on success the
 * application's feed and profile refresh flags are raised. Until updateComments swaps it, the
 * adapter shares its comment list with the Post it was built from.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Comment;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Linkifier;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommentAdapter extends BaseAdapter {

   static final String TAG = "CommentAdapter";
   static final int IMAGE_NOT_FOUND = R.drawable.trans;

   private LayoutInflater mInflater;
   private ImageLoader mImageLoader;
   private FeedResponse mFeedResponse;
   private Post mPost;
   /**
    * Same list object as mPost.comments, so removals here also change the post's own list until
    * updateComments assigns a different list.
    */
   private CopyOnWriteArrayList<Comment> mComments;
   /**
    * Author lookup keyed by comment.user_id; a missing key yields null and triggers the
    * stored-name fallback in getView.
    */
   private LinkedHashMap<String, User> mUsers;
   private STActivity mActivity;
   /**
    * Visual feed adapter kept in step on deletes; may be null, in which case only this list
    * changes.
    */
   private VisualFeedAdapter mAdapter;


   public CommentAdapter(STActivity act, FeedResponse feedResponse, Post post, VisualFeedAdapter adapter) {
      mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mImageLoader  = ImageLoader.getInstance();
      mFeedResponse = feedResponse;
      mPost = post;
      mComments = mPost.comments;
      mUsers = feedResponse.users;
      mActivity = act;
      mAdapter = adapter;
   }

   public static class ViewHolder {
       public ImageView imgUser;
       public TextView txtUserName;
       public TextView txtComment;
       public TextView txtTimeStamp;
   }

   /**
    * Updates the UI first, then the server. The comment is removed from the list, the list is
    * redrawn, and the visual feed adapter is told before the asynchronous delete request is
    * executed. A null comment does nothing.
    */
   private void removeComment(Comment comment, final View convView) {
      if (comment != null) {
         mComments.remove(comment);
         updateComments(mComments);
         if (mAdapter != null) {
           mAdapter.removeCommentById(mPost.id, comment.id);
         }
         // Copied into a final local so the anonymous listener below can read its id when the
         // request finishes.
         final Comment finalComment = comment;
         Instrumentation.fireKeyValue("user is deleting a comment", "initiate deleting comment", comment.id);
         STRequest.deleteComment(mActivity, mPost.id, comment.id, new STRequest.OnFinishListener() {
             @Override
             public void onFinish(STResponse resp) {
                 // An error response is recognised by the body text. In that case only an
                 // instrumentation event is fired, and the local removal stays as it is.
                 if (resp.body.contains("error") || resp.body == "NET_ERR") {
                    //error on the dismissal
                     Instrumentation.fireKeyValue("user is deleting a comment", "error deleting comment", resp.body);
                 }
                 else {
                   //success
                   convView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                   // Other screens read these flags to decide that their data is stale after a
                   // successful delete.
                   STApplication app = (STApplication) mActivity.getApplicationContext();
                   app.UPDATE_FEEDS = true;
                   app.UPDATE_PROFILE = true;
                   Instrumentation.fireKeyValue("user is deleting a comment", "success deleting comment", finalComment.id);
                 }
             }
         }).execute();
      }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Standard holder pattern: child views are looked up once per inflated row and kept in the
      // tag, so recycled rows skip findViewById.
      if (convertView == null) {
         holder = new ViewHolder();
         convertView = mInflater.inflate(R.layout.comment_item, null);
         holder.imgUser = (ImageView) convertView.findViewById(R.id.comment_img);
         holder.txtUserName = (TextView) convertView.findViewById(R.id.comment_username);
         holder.txtComment = (TextView) convertView.findViewById(R.id.comment_comment);
         holder.txtTimeStamp = (TextView) convertView.findViewById(R.id.comment_time);
         convertView.setTag(holder);
      }
      else {
         holder = (ViewHolder) convertView.getTag();
      }
      
      String user_image, user_name;
      final Comment comment = mComments.get(position);

      final User user = mUsers.get(comment.user_id);

      // Final copy of the row view for the dismiss callback, which passes it to removeComment.
      final View convView = convertView;
      //add on touch for swipe dismissal listeners. check if it is allowed to dismiss, if it can't, don't add on touch listener
      if (mPost.user_id.equals(UserSingleton.getUserId(mActivity)) || comment.user_id.equals(UserSingleton.getUserId(mActivity))) {
         SwipeDismissTouchListener listener = new SwipeDismissTouchListener(
                 mActivity,
                 convertView,
                 null,
                 new SwipeDismissTouchListener.OnDismissCallback() {
                     @Override
                     public void onDismiss(View view, Object token) {
                       removeComment(comment,convView);
                     }
                 });
         convertView.setOnTouchListener(listener);
      }
      else {
         convertView.setOnTouchListener(null);
      }

      if (user != null) {
         user_name = user.username;
         user_image = user.profile_image_urls.small;
      } else {
         user_name = Persist.getString(mActivity, "USERNAME");
         user_image = Persist.getString(mActivity, "USER_PICTURE");
      }
      holder.txtUserName.setText(user_name);
      holder.txtComment.setText(STUtils.removeEndingBackLines(comment.body));
      holder.txtTimeStamp.setText(STUtils.fuzzyDateShort(comment.created_at, false));
      // URL links are applied first, then mentions from the feed response's at_mentions list, on
      // the same text view.
      Linkifier.get().linkify(holder.txtComment);
      Linkifier.get().linkifyMentions(holder.txtComment, mFeedResponse.at_mentions);
      mImageLoader.displayImage(user_image, holder.imgUser, new OnLoadCircleImage());

      // Avatar and name share this listener. Tapping opens the author's profile by id, and does
      // nothing when the author was not found in the map.
      View.OnClickListener profileListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (user != null) {
               Bundle bundle = new Bundle();
               bundle.putString("user_id", user.id );
               mActivity.startFragment(ProfileFragment.class, bundle);
            }
         }
      };

      holder.txtUserName.setOnClickListener(profileListener);
      holder.imgUser.setOnClickListener(profileListener);

      return convertView;
   }

   public CopyOnWriteArrayList<Comment> getList(){
      return mComments;
   }

   @Override
   public int getCount() {
      return mComments.size();
   }

   @Override
   public Object getItem(int position) {
      return mComments.get(position);
   }

   @Override
   public long getItemId(int position) {
       // The position doubles as the id, so ids shift when a comment above is removed.
       return position;
   }

   /**
    * Replaces the backing list outright and redraws. After this, mComments may no longer be the
    * Post's own list.
    */
   public void updateComments(CopyOnWriteArrayList<Comment> comments) {
      mComments = comments;
      super.notifyDataSetChanged();
   }

   static class TextDrawableLoader extends AsyncTask<String, String, String> {
      TextView tv;
      String imgUrl;

      public TextDrawableLoader (TextView tv, String imgUrl) {
         this.tv = tv;
         this.imgUrl = imgUrl;
      }

      @Override
      protected String doInBackground(String... params) {
         return null;
      }
   }
}
