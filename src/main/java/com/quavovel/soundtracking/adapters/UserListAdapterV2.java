/*
 * Fills each row of a list of users, held as JSON objects, with avatar, name, verified mark, a bio
 * or full-name line, and one of a follow, unfollow or blocked button, and reuses row views through
 * a ViewHolder in each view's tag. Follow and block state comes from two id lists passed in by the
 * caller, followed_user_ids and blocked_user_ids, which isFollowing and isBlocking check on each
 * bind. A follow or unfollow click swaps the buttons at once and sends the request through
 * STRequest. The result then either updates followed_user_ids through addFollower or
 * removeFollower, or puts the buttons back. Tapping the avatar or the row opens ProfileFragment
 * for that user, and the last row shows a loading footer while hasNextPage is true.
 */
package com.quavovel.soundtracking.adapters;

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
import android.widget.Toast;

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
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapterV2 extends BaseAdapter{
    STActivity act;
    public ArrayList<JSONObject> users;

    LayoutInflater inflater;
    Drawable fpo;
    STFragment mFrag;
    Boolean hasNextPage;
    /**
     * Shared with the caller, not copied: follow results are written into it. When it is null,
     * every user shows as not followed, and addFollower and removeFollower return false.
     */
    public ArrayList<String> followed_user_ids;
    /**
     * Read only by isBlocking; a match shows the blocked button in place of both follow buttons.
     */
    public ArrayList<String> blocked_user_ids;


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
     * Keeps the caller's lists themselves, so ids the caller adds later are seen on the next bind.
     * The inflater and the image loader singleton are fetched once here for all rows.
     */
    public UserListAdapterV2(STActivity act, STFragment frag, ArrayList<JSONObject> users, Boolean hasNextPage, ArrayList<String> followed_user_ids,
                             ArrayList<String> blocked_user_ids) {
        this.act = act;
        this.users = users;
        this.mFrag = frag;
        this.hasNextPage = hasNextPage;
        this.followed_user_ids = followed_user_ids;
        this.blocked_user_ids = blocked_user_ids;
        fpo = act.getResources().getDrawable(R.drawable.default_avatar);
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mImageLoader	= ImageLoader.getInstance();
    }

    static final String TAG = "UserListAdapterV2";
    static final int IMAGE_NOT_FOUND = R.drawable.trans;
    static final int USER_IMAGE_SIZE = 50;
    public static class ViewHolder {

        public TextView userName;
        public ImageView userImage;
        public Button followButton;
        public Button unfollowButton;
        public Button blockedButton;
        public ViewGroup layout;
        public ImageView userVarified;
        public LinearLayout loading_more;
        public TextView userBio;


    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        final ViewHolder holder;
        // With no row to reuse, a new row is inflated and its holder is attached with setTag;
        // otherwise the holder comes back from the tag.
        if(convertView==null) {

            vi = inflater.inflate(R.layout.userlist_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) vi.findViewById(R.id.userlist_username);
            holder.userImage = (ImageView) vi.findViewById(R.id.userlist_userimage);
            holder.followButton = (Button) vi.findViewById(R.id.userlist_btn_follow);
            holder.unfollowButton = (Button) vi.findViewById(R.id.userlist_btn_unfollow);
            holder.blockedButton = (Button) vi.findViewById(R.id.userlist_btn_blocked);
            holder.layout = (ViewGroup) vi.findViewById(R.id.userlist_layout);
            holder.loading_more = (LinearLayout) vi.findViewById(R.id.loading_more);
            holder.userVarified = (ImageView) vi.findViewById(R.id.img_verified);
            holder.userBio = (TextView) vi.findViewById(R.id.user_bio);

            vi.setTag(holder);

        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // A missing or mistyped id or username key, or a bad profile_image_urls entry, throws
        // JSONException, which is logged and ends the binding early; the footer below is still
        // set.
        try {
            JSONObject user = users.get(position);
            final String userId = user.getString("id");

            // Reset first, because a reused row may still show another user's blocked label.
            holder.followButton.setEnabled(true);
            holder.followButton.setText(R.string.user_follow_button);
            // UserSingleton.blockedUserList only disables and relabels follow; which button is
            // visible comes later from blocked_user_ids. So an id found only in the singleton list
            // keeps follow visible but disabled.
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

            String myId = Persist.getString(act, "id");

            // The signed-in user's own row hides all three buttons.
            if (userId.equals(myId)) {
                holder.followButton.setVisibility(View.GONE);
                holder.unfollowButton.setVisibility(View.GONE);
                holder.blockedButton.setVisibility(View.GONE);
            } else {
                // A final copy lets the click listeners and request callbacks reach this holder
                // after getView returns.
                final ViewHolder clickHolder = holder;

                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickHolder.followButton.setVisibility(View.GONE);
                        clickHolder.unfollowButton.setVisibility(View.VISIBLE);
                        STRequest.followUser(act, userId, new STRequest.OnFinishListener() {
                            @Override
                            public void onFinish(STResponse resp) {
                                // A null response also counts as success. Only a code listed in
                                // ErrorCodes brings the follow button back and shows the
                                // can't-follow toast.
                                if (resp == null || !STResponse.ErrorCodes.contains(resp.code)) {
                                    Instrumentation.fireKeyValue("user followed some users", "count", String.valueOf(1));
                                    try {
                                        // Adds the id only if it is absent, so a redraw keeps the
                                        // unfollow button.
                                        addFollower(userId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    clickHolder.followButton.setVisibility(View.VISIBLE);
                                    clickHolder.unfollowButton.setVisibility(View.GONE);
                                    Toast.makeText(act, act.getString(R.string.cant_follow), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute();

                    }
                });
                holder.unfollowButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clickHolder.unfollowButton.setVisibility(View.GONE);
                        clickHolder.followButton.setVisibility(View.VISIBLE);
                        // A response whose code is in ErrorCodes reverts the buttons and keeps the
                        // id; otherwise the id is removed from followed_user_ids.
                        STRequest.unFollowUser(act, userId, new STRequest.OnFinishListener() {
                            @Override
                            public void onFinish(STResponse resp) {
                                // A null response falls through and is treated as success.
                                if (resp != null && STResponse.ErrorCodes.contains(resp.code)) {
                                    clickHolder.unfollowButton.setVisibility(View.VISIBLE);
                                    clickHolder.followButton.setVisibility(View.GONE);
                                    return;
                                }
                                Instrumentation.fireKeyValue("user unfollowed a user", "count", String.valueOf(1));
                                try {
                                    removeFollower(userId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).execute();
                    }
                });

                // Blocked wins over followed, so an id in both lists shows only the blocked
                // button; the blocked button gets no click listener here.
                if(isBlocking(userId)){
                    holder.unfollowButton.setVisibility(View.GONE);
                    holder.followButton.setVisibility(View.GONE);
                    holder.blockedButton.setVisibility(View.VISIBLE);
                }else if(isFollowing(userId)) {
                    holder.unfollowButton.setVisibility(View.VISIBLE);
                    holder.followButton.setVisibility(View.GONE);
                    holder.blockedButton.setVisibility(View.GONE);
                } else {
                    holder.unfollowButton.setVisibility(View.GONE);
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.blockedButton.setVisibility(View.GONE);
                }
            }
            holder.userName.setText(user.getString("username"));

            // Load user image
            String imageUri = null;
            // getString either returns a string or throws, so the top-level image key is used only
            // when profile_image_urls is absent; a profile_image_urls without a small entry throws
            // instead of falling back. With neither key, an empty string goes to the loader.
            if (user.has("profile_image_urls")) {
                imageUri = user.getJSONObject("profile_image_urls").getString("small");
            }
            if (imageUri == null) {
                if (user.has("image")) {
                    imageUri = user.getString("image");
                } else {
                    imageUri = "";
                }
            }
            mImageLoader.displayImage(imageUri, holder.userImage, new OnLoadCircleImage());

            // The avatar and the whole row both open the same profile through fireOnClick.
            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fireOnClick(userId);
                }
            });

            holder.layout.setTag(user.getString("id"));
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.w(TAG, "layout onClick");
                    fireOnClick(userId);
                }
            });

            if(user.has("verified")){
                if(user.getBoolean("verified"))
                    holder.userVarified.setVisibility(View.VISIBLE);
                else
                    holder.userVarified.setVisibility(View.GONE);
            }else{
                holder.userVarified.setVisibility(View.GONE);
            }

            // The second line shows the bio if it is non-empty, otherwise the full name if that is
            // non-empty, otherwise it is hidden. For example, bio "" and fullname "x" shows x.
            boolean hasBio = false;
            if (user.has("bio")) {
                String bio = user.getString("bio");
                if (bio.length() > 0) {
                    holder.userBio.setText(user.getString("bio"));
                    holder.userBio.setVisibility(View.VISIBLE);
                    hasBio = true;
                }
            }
            if (!hasBio && user.has("fullname")) {
                String fullname = user.getString("fullname");
                if (fullname.length() > 0) {
                    holder.userBio.setText(user.getString("fullname"));
                    holder.userBio.setVisibility(View.VISIBLE);
                    hasBio = true;
                }
            }
            if (!hasBio) {
                holder.userBio.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Logger.v(TAG, e.getMessage(), e);
        }

        // Only the last position can show the footer, and every other row hides it, since a reused
        // row may still show it; with 20 users, position 19 shows it while hasNextPage is true.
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
    /**
     * A linear scan using equals, where a null list means not following; callers still have to
     * handle the declared JSONException.
     */
    public boolean isFollowing(String userID) throws JSONException {

        if(followed_user_ids != null){
            for(int i=0;i < followed_user_ids.size();i++){
                if (followed_user_ids.get(i).equals(userID)){
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Same scan over blocked_user_ids, where a null list means not blocked.
     */
    public boolean isBlocking(String userID) throws JSONException {
        if(blocked_user_ids != null){
            for(int i=0;i < blocked_user_ids.size();i++){
                if (blocked_user_ids.get(i).equals(userID)){
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * Returns true whether the id was just added or was already there, and false only when the
     * list is null, so the list never gains a duplicate. For example, [a] plus b gives [a, b],
     * while [a] plus a stays [a].
     */
    public boolean addFollower(String userID) throws JSONException {

        if(followed_user_ids != null) {
            for(int i=0;i < followed_user_ids.size();i++){
                if (followed_user_ids.get(i).equals(userID)){
                    return true;
                }
            }
            followed_user_ids.add(userID);
            return true;

        }else{
            return false;
        }
    }
    /**
     * Removes only the first match and returns false when the id is absent or the list is null.
     */
    public boolean removeFollower(String userID) throws JSONException {

        if(followed_user_ids != null) {
            for(int i=0;i < followed_user_ids.size();i++){
                if (followed_user_ids.get(i).equals(userID)){
                    followed_user_ids.remove(i);
                    return true;
                }
            }
            return false;

        }else{
            return false;
        }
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

    /**
     * Puts the id under the user_id key and has the activity open ProfileFragment with it.
     */
    private void fireOnClick(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        act.startFragment(ProfileFragment.class, bundle);
    }
}
