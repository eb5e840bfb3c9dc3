/*
 * Fills each row of a list of users, held as JSON objects, with the user's avatar, name, verified
 * mark and a follow or unfollow button, and reuses row views through a ViewHolder stored in each
 * view's tag. getView reads the user at a position. On the signed-in user's own row it hides both
 * buttons; on other rows it picks the button from the user's current_user_following flag and
 * disables follow for ids in UserSingleton's blocked list. A click swaps the buttons at once,
 * sends the request through STRequest, and the callback updates the same JSON object the list
 * holds, so the next redraw agrees. The last row shows a loading footer while hasNextPage is true.
 */
package com.quavovel.soundtracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.fragments.STFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter{
    private Activity act;
    /**
     * Shared with the caller, not copied: rows read from it by position and follow callbacks write
     * back into it, and getCount is its size.
     */
    public ArrayList<JSONObject> users;

    private LayoutInflater inflater;
    Drawable fpo;
    STFragment mFrag;
    /**
     * Decides only whether the footer on the last row shows.
     */
    private Boolean hasNextPage;


    // Universal Image Loader
    private ImageLoader mImageLoader;


    static class TextDrawableLoader extends AsyncTask<String,String,String>
    {
        String imgUrl;
        TextView tv;

        public TextDrawableLoader(TextView tv, String imgUrl)
        {
            this.tv = tv;
            this.imgUrl = imgUrl;
        }

        @Override
        protected String doInBackground(String... params) {


            return null;

        }

    }

    /**
     * Keeps the caller's list itself, so the caller's later changes appear once the list is
     * redrawn. The inflater and the image loader singleton are fetched once here and used for
     * every row.
     */
    public UserListAdapter(Activity act, STFragment frag, ArrayList<JSONObject> users, Boolean hasNextPage) {
        this.act = act;
        this.users = users;
        this.mFrag = frag;
        this.hasNextPage = hasNextPage;
        fpo = act.getResources().getDrawable(R.drawable.default_avatar);
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mImageLoader	= ImageLoader.getInstance();
    }

    static final String TAG = "UserListAdapter";
    static final int IMAGE_NOT_FOUND = R.drawable.trans;
    static final int USER_IMAGE_SIZE = 25;


    /**
     * Caches a row's child views so a recycled row needs no findViewById; getView sets these views
     * again on each call because a reused row still shows the previous user's state.
     */
    public static class ViewHolder {

        public TextView userName;
        public ImageView userImage;
        public Button followButton;
        public Button unfollowButton;
        public ViewGroup layout;
        public ImageView userVarified;
        public LinearLayout loading_more;


    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final ViewHolder holder;
        // A null convertView means there is no row to reuse, so a new one is inflated and its
        // holder is attached with setTag; otherwise the holder is read back from the tag.
        if(convertView==null) {

            vi = inflater.inflate(R.layout.userlist_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) vi.findViewById(R.id.userlist_username);
            holder.userImage = (ImageView) vi.findViewById(R.id.userlist_userimage);
            holder.followButton = (Button) vi.findViewById(R.id.userlist_btn_follow);
            holder.unfollowButton = (Button) vi.findViewById(R.id.userlist_btn_unfollow);
            holder.layout = (ViewGroup) vi.findViewById(R.id.userlist_layout);
            holder.loading_more = (LinearLayout) vi.findViewById(R.id.loading_more);
            holder.userVarified = (ImageView) vi.findViewById(R.id.img_verified);

            vi.setTag(holder);

        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // A missing or mistyped id, current_user_following, image or username key throws
        // JSONException, which is logged and ends the binding early; the footer below is still
        // set.
        try {
            JSONObject user = users.get(position);
            final String userId = user.getString("id");

            // The signed-in user's id, compared with the row's id to hide the follow buttons on
            // the user's own row.
            String myId = Persist.getString(act, "id");

            boolean isFollowing = user.getBoolean("current_user_following");

            // Reset to the normal follow state first, since a reused row may still show another
            // user's blocked state.
            holder.followButton.setEnabled(true);
            holder.followButton.setText(R.string.user_follow_button);
            // Scans UserSingleton.blockedUserList for this id and stops at the first match, which
            // disables and relabels the follow button. For example, with list [a, b] and id b, the
            // first pass resets to follow and the second disables it. Visibility is chosen later
            // from the following flag, so a blocked user who is already followed still shows the
            // unfollow button.
            if(UserSingleton.blockedUserList != null){
                for(int x = 0; x < UserSingleton.blockedUserList.size(); x++){
                    if(UserSingleton.blockedUserList.get(x).equals(userId)){
                        holder.followButton.setEnabled(false);
                        holder.followButton.setText(R.string.user_is_blocked);
                        break;
                    } else {
                        holder.followButton.setEnabled(true);
                        holder.followButton.setText(R.string.user_follow_button);
                    }
                }
            }

            if (userId.equals(myId)) {
                holder.followButton.setVisibility(View.GONE);
                holder.unfollowButton.setVisibility(View.GONE);
            } else {
                // Final copies let the click listeners and request callbacks reach this holder and
                // this user object after getView returns.
                final ViewHolder clickHolder = holder;
                final JSONObject clickUser = user;

                // The buttons swap at once, before the request finishes. When it finishes, the
                // user object is marked as followed and stored back, so a redrawn row shows the
                // unfollow button. The write goes to wherever that user object now sits in the
                // list, and is skipped when it is no longer there.
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickHolder.followButton.setVisibility(View.GONE);
                        clickHolder.unfollowButton.setVisibility(View.VISIBLE);
                        STRequest.followUser(act, userId, new STRequest.OnFinishListener() {
                            @Override
                            public void onFinish(STResponse resp) {
                                Instrumentation.fireKeyValue("user followed some users", "count", String.valueOf(1));
                                try {
                                    clickUser.put("current_user_following", true);
                                    // JSONObject does not override equals, so indexOf finds this
                                    // exact object, and set stores the same object back in its
                                    // slot.
                                    int index = users.indexOf(clickUser);
                                    if (index >= 0) {
                                        users.set(index, clickUser);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).execute();

                    }
                });
                // Same immediate swap as follow. A response whose code is in ErrorCodes reverts
                // the buttons; otherwise the result is written back to that user's entry, if still
                // in the list, once the request finishes.
                holder.unfollowButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clickHolder.unfollowButton.setVisibility(View.GONE);
                        clickHolder.followButton.setVisibility(View.VISIBLE);
                        STRequest.unFollowUser(act, userId, new STRequest.OnFinishListener() {
                            @Override
                            public void onFinish(STResponse resp) {
                                // A null response counts as success and goes on to clear the
                                // following flag.
                                if (resp != null && STResponse.ErrorCodes.contains(resp.code)) {
                                    clickHolder.unfollowButton.setVisibility(View.VISIBLE);
                                    clickHolder.followButton.setVisibility(View.GONE);
                                    return;
                                }
                                Instrumentation.fireKeyValue("user unfollowed a user", "count", String.valueOf(1));
                                try {
                                    clickUser.put("current_user_following", false);
                                    int index = users.indexOf(clickUser);
                                    if (index >= 0) {
                                        users.set(index, clickUser);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).execute();
                    }
                });

                // The JSON flag read above picks the visible button; later clicks flip both
                // buttons directly without calling getView.
                if(isFollowing){
                    holder.unfollowButton.setVisibility(View.VISIBLE);
                    holder.followButton.setVisibility(View.GONE);

                }else{
                    holder.unfollowButton.setVisibility(View.GONE);
                    holder.followButton.setVisibility(View.VISIBLE);

                }
            }


            // The image loader fetches the avatar asynchronously and puts it into the row's
            // ImageView.
            mImageLoader.displayImage(user.getString("image"), holder.userImage);
            holder.userName.setText(user.getString("username"));

            // A missing verified key counts as not verified.
            if(user.has("verified")){
                if(user.getBoolean("verified"))
                    holder.userVarified.setVisibility(View.VISIBLE);
                else
                    holder.userVarified.setVisibility(View.GONE);
            }else{
                holder.userVarified.setVisibility(View.GONE);
            }
            final String user_id = user.getString("id");

            View.OnClickListener profileListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", user_id);
                    ((STActivity) act).startFragment(ProfileFragment.class, bundle);
                }
            };
            // The profile listener casts act to STActivity, so it is attached only when the
            // activity is one; otherwise no row click listener is set here.
            if (act instanceof STActivity) holder.layout.setOnClickListener(profileListener);
        } catch (JSONException e) {
            Logger.v(TAG, e.getMessage(), e);
        }

        // Only the last position can show the footer, and every other row hides it, since a reused
        // row may still show it. For example, with 20 users, position 19 shows it while
        // hasNextPage is true.
        if(position == getCount()-1){

            if(hasNextPage){
                holder.loading_more.setVisibility(View.VISIBLE);
            }else{
                holder.loading_more.setVisibility(View.GONE);
            }
        }else{
            holder.loading_more.setVisibility(View.GONE);
        }
        return vi;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id changes when the list is reordered.
        return position;
    }
    /**
     * Triggers no redraw; the new value shows the next time the last row is bound.
     */
    public void setHasNextPage(Boolean has) {
        hasNextPage = has;
    }
}
