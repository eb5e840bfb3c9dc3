/*
 * Lists the users who reacted to something, one row per Reaction, with username, optional full
 * name, verified badge, avatar, reaction icon and a follow or unfollow button. Rows come from a
 * map of reactions whose keys are copied into a list at construction, so getItem turns a position
 * into a key through that list and each row's user is looked up in the user map by the reaction's
 * user id. The shared mFollowedUsers map decides which button a row shows. Each tap updates the
 * map before the network request is sent, so rows drawn later show the new state. Tapping the row
 * body opens the reacting user's profile.
 */
package com.quavovel.soundtracking.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v1.Reaction;
import com.quavovel.soundtracking.models.v1.User;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

import java.util.ArrayList;
import java.util.HashMap;

public class ReactionAdapter extends BaseAdapter {

    private static final String TAG = ReactionAdapter.class.getSimpleName();
    private STActivity mContext;
    private HashMap<String, Reaction> mReactionMap;
    private HashMap<String, User> mUserMap;
    /**
     * Maps a user id to whether the current user follows that user; a missing key and false both
     * count as not followed. It is shared with the caller and written by the follow buttons.
     */
    private HashMap<String, Boolean> mFollowedUsers;
    /**
     * Keys of mReactionMap copied once in the constructor, in the map's iteration order; the list
     * index is the row position.
     */
    private ArrayList<String> mKeySet;
    private LayoutInflater inflater;
    private ImageLoader mImageLoader;
    /**
     * Current user's id, read once from persisted storage at construction; it may be null, which
     * the button logic checks before comparing.
     */
    private String mSelfId;
    /**
     * Badge drawn to the right of a verified user's name.
     */
    private Drawable mVerified;

    public ReactionAdapter(STActivity act,
                           HashMap<String, Reaction> reactions,
                           HashMap<String, User> users,
                           HashMap<String, Boolean> followedUsers) {
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = act;
        mImageLoader = ImageLoader.getInstance();
        mReactionMap = reactions;
        mUserMap = users;
        mFollowedUsers = followedUsers;
        mKeySet = new ArrayList<String>(mReactionMap.keySet());
        mVerified = act.getResources().getDrawable(R.drawable.verified_userlists);
        mSelfId = Persist.getString(act, "id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are inflated and looked up only when no recycled row is given; otherwise the
        // holder kept in the view's tag is reused. A recycled view keeps the previous row's state,
        // so each field set below is set again for every row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reaction_list_item, null);
            holder = new ViewHolder();

            holder.profileImage = (ImageView) convertView
                    .findViewById(R.id.img_user_profile);
            holder.txtUserName = (STTextView) convertView
                    .findViewById(R.id.user_name);
            holder.txtUserFullName = (STTextView) convertView
                    .findViewById(R.id.user_fullname);
            holder.layout = (ViewGroup) convertView
                    .findViewById(R.id.notiflist_layout);
            holder.loading_more = (LinearLayout) convertView
                    .findViewById(R.id.loading_more);
            holder.txtTimeStamp = (STTextView) convertView
                    .findViewById(R.id.reaction_time);
            holder.layout_clickable = (ViewGroup) convertView
                    .findViewById(R.id.reaction_clickable);
            holder.followButton = (Button) convertView.findViewById(R.id.btn_follow);
            holder.unFollowButton = (Button) convertView.findViewById(R.id.btn_unfollow);
            holder.imgReaction = (ImageView) convertView.findViewById(R.id.img_reaction_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Reaction reaction = getItem(position);
        // The reaction's user id must be present in mUserMap, since the lines below use the user
        // without a null check.
        final User user = mUserMap.get(reaction.getUserId());
        holder.txtTimeStamp.setText(STUtils.fuzzyDateStr(reaction.getCreatedAt(), true));
        holder.txtUserName.setText(user.getUsername());
        // Users without a full name get the line hidden, so a recycled row does not show the
        // previous user's full name.
        if (user.getFullName() != null) {

            holder.txtUserFullName.setVisibility(View.VISIBLE);
            holder.txtUserFullName.setText(user.getFullName());
        } else {
            holder.txtUserFullName.setVisibility(View.GONE);
        }

        // Verified users get the badge on the right; for others the compound drawables are
        // cleared, which also removes a badge left by a recycled row.
        if (user.isVerified())
            holder.txtUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, mVerified, null);
        else
            holder.txtUserName.setCompoundDrawables(null, null, null, null);

        mImageLoader.displayImage(user.getImage(), holder.profileImage,
                new OnLoadCircleImage());

        // A new listener is made on every bind and captures this row's user, so a recycled row
        // opens the profile of the user it now shows.
        View.OnClickListener profileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", user.getId());
                mContext.startFragment(ProfileFragment.class, bundle);
            }
        };

        holder.layout_clickable.setOnClickListener(profileListener);
        // The reaction type picks the icon, "like" or "love"; the type must be non-null because
        // equals is called on it.
        if (reaction.getReactionType().equals("like"))
            holder.imgReaction.setImageResource(R.drawable.icon_liker);
        else if (reaction.getReactionType().equals("love"))
            holder.imgReaction.setImageResource(R.drawable.icon_lover);
        // Final copy so the click listeners below can change this row's buttons.
        final ViewHolder finalHolder = holder;
        String myId = Persist.getString(mContext, "id");
        if (user.getId().equals(myId)) {
            holder.followButton.setVisibility(View.INVISIBLE);
            holder.unFollowButton.setVisibility(View.INVISIBLE);
        }

        // Own row hides both buttons; a user mapped to true in mFollowedUsers shows unfollow;
        // everyone else, including users missing from the map, shows follow. Example: a user
        // mapped to false gets the follow button.
        if (mSelfId != null && user.getId().equals(mSelfId)) {
            holder.followButton.setVisibility(View.INVISIBLE);
            holder.unFollowButton.setVisibility(View.INVISIBLE);
        } else if (mFollowedUsers.size() > 0 && mFollowedUsers.containsKey(user.getId()) && mFollowedUsers.get(user.getId())) {
            holder.followButton.setVisibility(View.INVISIBLE);
            holder.unFollowButton.setVisibility(View.VISIBLE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
            holder.unFollowButton.setVisibility(View.INVISIBLE);
        }
        // Follow swaps the buttons and records true in mFollowedUsers at once, before the request
        // runs, so the change shows without waiting for a response.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.followButton.setVisibility(View.INVISIBLE);
                finalHolder.unFollowButton.setVisibility(View.VISIBLE);
                mFollowedUsers.put(user.getId(), true);
                STRequest.followUser(mContext, user.getId(), new STRequest.OnFinishListener() {
                    @Override
                    public void onFinish(STResponse resp) {
                        // Logs one follow to instrumentation once the request finishes.
                        Instrumentation.fireKeyValue("user followed some users", "count", String.valueOf(1));
                        STRequest.followUser(mContext, user.getId(), null);
                    }
                }).execute();
            }
        });

        // Unfollow mirrors follow: it shows the follow button again and records false for this
        // user before the request is sent.
        holder.unFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.unFollowButton.setVisibility(View.INVISIBLE);
                finalHolder.followButton.setVisibility(View.VISIBLE);
                mFollowedUsers.put(user.getId(), false);
                STRequest.unFollowUser(mContext, user.getId(), new STRequest.OnFinishListener() {

                    @Override
                    public void onFinish(STResponse resp) {
                        Instrumentation.fireKeyValue("user unfollowed a user", "count", String.valueOf(1));
                        STRequest.unFollowUser(mContext, user.getId(), null);
                    }
                }).execute();
            }
        });

        return convertView;
    }

    /**
     * Holds the child views of one row and is stored as that row view's tag, so findViewById runs
     * only when a row is inflated.
     */
    public static class ViewHolder {
        ImageView profileImage;
        ImageView trackImage;
        STTextView txtUserName;
        STTextView txtUserFullName;
        STTextView txtTimeStamp;
        ViewGroup layout;
        LinearLayout loading_more;
        ViewGroup layout_clickable;
        Button followButton;
        Button unFollowButton;
        ImageView imgReaction;

    }

    @Override
    public int getCount() {
        // Count is the reaction map's current size.
        return mReactionMap.size();
    }

    @Override
    public Reaction getItem(int position) {
        // Position indexes the key list built in the constructor, and that key is then looked up
        // in the reaction map.
        return mReactionMap.get(mKeySet.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the item id.
        return position;
    }
}
