/*
 * Fills each row of a user list, held as User models, with username, full name and avatar. A tap
 * on the row, the add area or the plus image is reported to a TagFriendListener set through
 * setTagFriendListener. setList replaces the whole list and redraws. followed_user_ids is a JSON
 * array of ids that isFollowing, addFollower and removeFollower read and change in place; getView
 * does not consult it.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.ui.TagFriendListener;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserTagAdapter extends BaseAdapter{
    STActivity act;
    public ArrayList<User> users;

    LayoutInflater inflater;
    Drawable fpo;
    public JSONArray followed_user_ids;
    private TagFriendListener mTagFriendListener;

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
     * Keeps the caller's list and array themselves. The tag listener stays null until
     * setTagFriendListener is called, and taps before then do nothing.
     */
    public UserTagAdapter(STActivity act, ArrayList<User> users, Boolean hasNextPage, JSONArray followed_user_ids) {
        this.act = act;
        this.users = users;
        this.followed_user_ids = followed_user_ids;
        fpo = act.getResources().getDrawable(R.drawable.default_avatar);
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mImageLoader	= ImageLoader.getInstance();
    }

    /**
     * Replaces the list reference, not its contents, then redraws every row from the new list.
     */
    public void setList(ArrayList<User> list) {
        this.users = list;
        notifyDataSetChanged();
    }

    static final String TAG = "UserTagAdapter";
    static final int IMAGE_NOT_FOUND = R.drawable.trans;
    static final int USER_IMAGE_SIZE = 50;
    public static class ViewHolder {

        public TextView userName;
        public TextView userFullName;
        public ImageView userImage;
        public ViewGroup layout;
        public ViewGroup btnTagUser;

        public ImageView imgPlus;

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;
        // With no row to reuse, a new row is inflated and its holder is attached with setTag;
        // otherwise the holder comes back from the tag.
        if(convertView==null) {

            vi = inflater.inflate(R.layout.usertag_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) vi.findViewById(R.id.userlist_username);
            holder.userFullName = (TextView) vi.findViewById(R.id.userlist_fullname);
            holder.userImage = (ImageView) vi.findViewById(R.id.userlist_userimage);
            holder.btnTagUser = (ViewGroup) vi.findViewById(R.id.usertag_add);
            holder.imgPlus = (ImageView) vi.findViewById(R.id.usertag_add_button);
            holder.layout = (ViewGroup) vi.findViewById(R.id.userlist_layout);
            vi.setTag(holder);


        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final User user = users.get(position);

        // All three targets look up users.get(position) at click time, so after setList they
        // report whatever user now sits at that position.
        holder.btnTagUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTagFriendListener != null) {
                    mTagFriendListener.onTagFriend(users.get(position));
                }
            }
        });
        holder.imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTagFriendListener != null) {
                    mTagFriendListener.onTagFriend(users.get(position));
                }
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTagFriendListener != null) {
                    mTagFriendListener.onTagFriend(users.get(position));
                }
            }
        });

        holder.userName.setText(user.username);
        holder.userFullName.setText(user.name);

        // Every User must have non-null profile_image_urls, or this line throws.
        String imageUri = user.profile_image_urls.small;
        mImageLoader.displayImage(imageUri, holder.userImage);


        return vi;
    }
    /**
     * Compares the array's stored objects with equals, so an id stored as a number does not match
     * its string form; for example, 42 stored as an Integer never equals "42".
     */
    public boolean isFollowing(String userID) throws JSONException {
        for(int i=0;i < followed_user_ids.length();i++){
            if (followed_user_ids.get(i).equals(userID)){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true in both cases; the id is appended only when no entry equals it.
     */
    public boolean addFollower(String userID) throws JSONException {

        for(int i=0;i < followed_user_ids.length();i++){
            if (followed_user_ids.get(i).equals(userID)){
                Logger.e(TAG, "Follower already added");
                return true;
            }
        }
        followed_user_ids.put(userID);
        Logger.i(TAG, "Follower with id "+userID+" added!");
        return true;
    }
    public boolean removeFollower(String userID) throws JSONException {


        // Only the first matching slot is overwritten, and the array keeps its length.
        for(int i=0;i < followed_user_ids.length();i++){
            if (followed_user_ids.get(i).equals(userID)){
                // overwrite the id with a placeholder instead of removing the entry
                followed_user_ids.put(i, "00000");
                Logger.i(TAG, "Follower with id "+userID+" removed!");
                return true;
            }
        }
        return false;
    }

    /**
     * Passing null turns the tap callbacks off.
     */
    public void setTagFriendListener(TagFriendListener l) {
        mTagFriendListener = l;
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
        // The position serves as the id, so ids shift when setList swaps in a new list.
        return position;
    }
}
