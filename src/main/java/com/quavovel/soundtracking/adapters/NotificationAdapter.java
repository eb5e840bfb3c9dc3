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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.ProfileActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.TrackActivity;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.Notification;
import com.quavovel.soundtracking.models.v2.api_response.NotificationResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.callbacks.OnLoadCircleImage;

import java.util.HashMap;

/**
 * List adapter for notifications. Each row's actor and post are looked up in the response's users
 * and posts maps by actor_id and post_id.
 */
public class NotificationAdapter extends BaseAdapter {

	private static final String TAG = "NotificationAdapter";

	/**
	 * Rows clicked during this adapter's life, keyed by row position rather than by notification.
	 * Entries are cleared when setData brings a new response; a further page appended to the same
	 * response keeps them.
	 */
	private final HashMap<Integer, Boolean> mReadList;
	private final Activity act;
	private final LayoutInflater inflater;

	/**
	 * Shared by all getView calls and cleared at the start of each one.
	 */
	private StringBuilder commentBuilder;

	
	private NotificationResponse mNotificationResponse;

	public static String ACTION_FOLLOW = "follow";
	public static String ACTION_LOVE = "love";
	public static String ACTION_LIKE = "like";
	public static String ACTION_TAG = "tag";
	public static String ACTION_REPLY = "reply";
	public static String ACTION_TAG_REPLY = "tag_reply";
	public static String ACTION_TAG_COMMENT = "tag_comment";
	public static String ACTION_COMMENT = "comment";
	public static String ACTION_DEDICATE = "dedication";
	public static String ACTION_AT_MENTION = "at_mention";

	private long mLastReadNotif = 0;
	private final ImageLoader mImageLoader;
	static final int IMAGE_NOT_FOUND = R.drawable.trans;

	public NotificationAdapter(Activity act,
			NotificationResponse notificationResponse) {

		this.act = act;

		mNotificationResponse = notificationResponse;
		commentBuilder = new StringBuilder();

		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mReadList = new HashMap<Integer, Boolean>();
		// Last-read time in milliseconds. Newer notifications are highlighted as unread.
		mLastReadNotif = Persist.getLong(act, "NOTIF_LAST_READ");

		mImageLoader = ImageLoader.getInstance();

	}

	public static class ViewHolder {
		ImageView imgProfile;
		ImageView imgAction;
		ImageView imgPost;
		TextView txtNotificationMessage;
		TextView txtTimeStamp;
		ImageView imgUser;

		ViewGroup layout;
		ViewGroup layout_clickable;
		LinearLayout loading_more;
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the view supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notif_item, null);

			// Creates a ViewHolder and stores references to the child
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.imgProfile = (ImageView) convertView
					.findViewById(R.id.img_notif_user);
			holder.imgAction = (ImageView) convertView
					.findViewById(R.id.img_notif_action);
			holder.txtNotificationMessage = (TextView) convertView
					.findViewById(R.id.txt_notification_text);
			holder.layout = (ViewGroup) convertView
					.findViewById(R.id.notiflist_layout);
			holder.imgPost = (ImageView) convertView.findViewById(R.id.img_post);
			
			holder.loading_more = (LinearLayout) convertView.findViewById(R.id.loading_more);

			holder.txtTimeStamp = (TextView) convertView
					.findViewById(R.id.txt_notification_time);
			holder.layout_clickable = (ViewGroup) convertView
					.findViewById(R.id.notiflist_clickable);
			
			holder.imgUser = (ImageView) convertView.findViewById(R.id.img_notif_action_profile);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Notification notification = mNotificationResponse.notifications.get(position);
		// user is dereferenced on every row. post is dereferenced only in the post-preview branch,
		// so follow rows may lack one.
		final User user = mNotificationResponse.users.get(notification.actor_id);
		final Post post = mNotificationResponse.posts.get(notification.post_id);

		// Bind the data efficiently with the holder.
		commentBuilder.delete(0, commentBuilder.length());

		// highlight all new notifications
		if (STUtils.dateToMilliseconds(notification.created_at) > mLastReadNotif
				&& mReadList.get(position) == null) {
			// Unread means created after the last-read time and not yet clicked in this adapter.
			holder.layout_clickable
					.setBackgroundResource(R.drawable.notif_unread);
		} else {
			holder.layout_clickable.setBackgroundResource(R.drawable.notif_read);
		}

		
		mImageLoader.displayImage(user.profile_image_urls.small,
				holder.imgProfile, new OnLoadCircleImage());

		// Both are reset on every bind because a recycled follow row may have hidden imgAction and
		// shown imgUser.
		holder.imgAction.setVisibility(View.VISIBLE);
		holder.imgUser.setVisibility(View.GONE);
		// Set the action for the notification by displaying the appropriate
		// action icon
		if (notification.action.equals(ACTION_LIKE)) {
			holder.imgAction.setImageResource(R.drawable.notes_type_icon_like);
		} else if (notification.action.equals(ACTION_LOVE)) {
			holder.imgAction.setImageResource(R.drawable.notes_type_icon_love);
		} else if (notification.action.equals(ACTION_TAG)) {
			holder.imgAction.setImageResource(R.drawable.notes_type_icon_tagged);
		} else if (notification.action.equals(ACTION_REPLY)
				|| notification.action.equals(ACTION_TAG_REPLY)
				|| notification.action.equals(ACTION_TAG_COMMENT)
				|| notification.action.equals(ACTION_COMMENT)) {
			// comment icon for replies and comments
			holder.imgAction.setImageResource(R.drawable.notes_type_icon_comment);

		} else if (((notification.action.equals(ACTION_FOLLOW)))) {
			// hide the action icon in the case of 'follow' and show
			// the user's own picture instead

			holder.imgAction.setVisibility(View.GONE);
			
			// Follow rows show the current user's stored picture. If none is stored, imgUser keeps
			// whatever image it already had.
			String user_image = Persist.getString(act, "USER_PICTURE");
			if(user_image != null){
				mImageLoader.displayImage(user_image,
						holder.imgUser, new OnLoadCircleImage());
			}
			
			holder.imgUser.setVisibility(View.VISIBLE);
			
		} else if ((notification.action.equals(ACTION_DEDICATE))) {
			holder.imgAction.setImageResource(R.drawable.notes_type_icon_nudge);
		} else if (notification.action.equals(ACTION_AT_MENTION)){
			holder.imgAction.setImageResource(R.drawable.notes_type_icon_mention);
		} else {
			holder.imgAction.setImageResource(IMAGE_NOT_FOUND);
		}

		holder.txtTimeStamp.setText(STUtils.fuzzyDateShort(
				notification.created_at, true));

		final ViewHolder rowHolder = holder;

		// load the post preview
		if (notification.action.equals(ACTION_LOVE)
				|| notification.action.equals(ACTION_LIKE)
				|| notification.action.equals(ACTION_TAG)
				|| notification.action.equals(ACTION_REPLY)
				|| notification.action.equals(ACTION_TAG_REPLY)
				|| notification.action.equals(ACTION_TAG_COMMENT)
				|| notification.action.equals(ACTION_COMMENT)
				|| notification.action.equals(ACTION_DEDICATE)
				|| notification.action.equals(ACTION_AT_MENTION)) {

			// These actions match the icon branches above, except follow. For other actions
			// the post image is hidden and the click listener is cleared, so nothing stays from
			// the recycled row.
			holder.imgPost.setVisibility(View.VISIBLE);
			
			mImageLoader.displayImage(post.image_urls.small,
					holder.imgPost);
			
			
			
			// The listener is replaced on each bind so the row opens this notification's post.
			holder.layout_clickable.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Instrumentation.fireSimple("user clicked notification within app");					
					// Gives immediate feedback. Later binds show notif_read because of the
					// mReadList entry.
					rowHolder.layout_clickable.setBackgroundResource(R.color.white_background);
					
					// set this view to read
					mReadList.put(position, true);

					Bundle args = new Bundle();
					args.putString("com.quavovel.soundtracking.POST_ID", post.id);
					if (act instanceof STActivity) ((STActivity) act).startFragment(PostFragment.class, args);
					else openInTabGroup(TrackActivity.class, "track_id", post.id);

				}
			});
		} else if (notification.action.equals(ACTION_FOLLOW)) {

			holder.imgPost.setVisibility(View.GONE);

			holder.layout_clickable.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Instrumentation.fireSimple("user clicked profile from notification");
					rowHolder.layout_clickable.setBackgroundResource(R.color.white_background);

					// set this view to read
					mReadList.put(position, true);

					Bundle args = new Bundle();
					args.putString("user_id", user.id);

					if (act instanceof STActivity) ((STActivity) act).startFragment(ProfileFragment.class, args);
					else openInTabGroup(ProfileActivity.class, "user_id", user.id);
				}

			});
		} else {
			holder.imgPost.setVisibility(View.GONE);
			holder.layout_clickable.setOnClickListener(null);
		}
		
			
		
		String message = null;
		// Here we format the message for the notification by updating the
		// comment differently than other messages
		if (notification.comment != null) {
			// Replaces the message's last character with a space, then appends the quoted comment.
			// For example, "commented." with body "Nice" becomes: commented :  "Nice". An empty
			// message makes replace throw.
			message = commentBuilder
					.append(notification.message)
					.replace(notification.message.length() - 1,
							notification.message.length(), " ").append(":  ")
					.append("\"").append(notification.comment.body)
					.append("\"").toString();
		} else {
			message = notification.message;
		}

		holder.txtNotificationMessage.setText(message);

		holder.imgProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle args = new Bundle();
				args.putString("user_id", user.id);

				if (act instanceof STActivity) ((STActivity) act).startFragment(ProfileFragment.class, args);
				else openInTabGroup(ProfileActivity.class, "user_id", user.id);
			}

		});
		
		// The loading-more indicator shows only on the last row, when there are at least 14 rows
		// and hasNextPage is set.
		if(position == this.getCount() -1){
			
			if(this.getCount() >= 14 && hasNextPage)
				holder.loading_more.setVisibility(View.VISIBLE);
			else
				holder.loading_more.setVisibility(View.GONE);
		}
		else{
			holder.loading_more.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * An older screen opens a post or a user inside its tab group, as the older screens do.
	 */
	private void openInTabGroup(Class<? extends Activity> screen, String key, String id) {
		if (act instanceof BaseSoundTrackingActivity)
			((BaseSoundTrackingActivity) act).getParentActivity().startChildActivity(screen.getSimpleName(), new Intent(act, screen).putExtra(key, id));
	}

	/**
	 * Set from outside the adapter. It only affects the last row's loading indicator.
	 */
	public boolean hasNextPage = true;
	
	@Override
	public int getCount() {
		int count = 0;
		// Returns 0 when there is no response or no notification list.
		if (mNotificationResponse != null
				&& mNotificationResponse.notifications != null)
			count = mNotificationResponse.notifications.size();

		return count;
	}

	@Override
	public Object getItem(int position) {
		return mNotificationResponse.notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must.
	 */
	public void setData(NotificationResponse notificationResponse) {

		if (notificationResponse != mNotificationResponse)
			mReadList.clear();
		mNotificationResponse = notificationResponse;

	}

}
