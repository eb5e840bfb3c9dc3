/*
 * Builds and shows a share chooser for one post. The constructor precomputes subject and body text
 * from the song and post. share() lists every installed app that accepts plain-text sends, adds
 * app-drawn Facebook and Instagram rows, then routes the row the user picks. Facebook rows go to
 * the fragment's page dialog or composer, and Instagram rows first render the post layout to an
 * image. Every other app gets a direct text intent, and the post's owner also gets a delete button
 * wired to the caller's listener.
 */
package com.quavovel.soundtracking.util.sharedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.STPlayerFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.util.ImageProcessor;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Logger;

import java.util.List;

public class ShareHelper
{
	public static final String TAG = "ShareHelper";

	private Context mContext;
	private View mLayoutPost;
	private STPlayerFragment mFragment;
	private String subject;
	private String body;
	private boolean isUserPost;
	private DialogInterface.OnClickListener deleteClickListener;
	private Post mPost;
	private Song mSong;

	/**
	 * The fragment must be attached, since its activity becomes the context used for strings and
	 * is later cast to Activity and STActivity.
	 */
	public ShareHelper(STPlayerFragment fragment, Post post, Song song, View layoutPost, DialogInterface.OnClickListener deleteClickListener)
	{
		mContext = fragment.getActivity();
		mFragment = fragment;
		subject = String.format(mContext.getString(R.string.share_message), song.name, song.artist_display_name);
		body = String.format(mContext.getString(R.string.share_message_detail), song.artist_display_name, post.short_url);
		// True only when the post's user id matches the signed-in user's id; this alone decides
		// whether share() offers the delete button.
		isUserPost = post.user_id.equals(UserSingleton.getUserId(mContext));
		this.deleteClickListener = deleteClickListener;
		mPost = post;
		mSong = song;
		mLayoutPost = layoutPost;
	}

	public void share()
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The list is final and changed in place, so the click handler indexes rows in the same
		// order the adapter shows them.
		final List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(sendIntent, 0);

		// Facebook is inserted at the top and Instagram appended at the end. A chooser with apps A
		// and B therefore becomes Facebook, A, B, Instagram when both options apply.
		addFacebookShareOption(activities);
		addInstagramShareOption(activities);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.share_with));
		ShareIntentListAdapter adapter = new ShareIntentListAdapter((Activity) mContext, activities);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ResolveInfo info = activities.get(which);
				Logger.e(TAG, info.activityInfo.name);

				// Matching is by substring of the activity name, so the app-drawn rows named
				// "Facebook" and "Instagram" land in their own branches. Without Facebook access,
				// a real Facebook app falls through to the plain send intent.
				if (info.activityInfo.name.toLowerCase().contains("facebook") && Persist.hasFbAccess(mContext))
				{
					// With known pages the fragment's dialog offers a choice; with none, the
					// composer opens directly for Facebook.
					if (UserSingleton.fbPages.size() > 0)
					{
						mFragment.showDialog(1, mPost, mSong).show();
					}
					else
					{
						mFragment.showComposer("Facebook", "", "facebook", null, mPost.id);
					}

				}
				else if (info.activityInfo.name.toLowerCase().contains("instagram"))
				{
					shareToInstagram();
				}
				else
				{
					// Naming the exact package and class skips the system chooser and opens the
					// app the user picked.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, body);

					((Activity) mContext).startActivity(intent);
				}
			}
		});

		// The neutral button hands the delete action to the caller's listener.
		if (isUserPost)
		{
			builder.setNeutralButton("Delete Post", deleteClickListener);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void addFacebookShareOption(final List<ResolveInfo> activityList)
	{
		// Does nothing without stored Facebook access, so no Facebook row is forced in.
		if (Persist.hasFbAccess(mContext))
		// adding FB app
		{
			boolean hasFacebook = false;
			// Any package name containing "facebook" counts, so the app-drawn row is added only
			// when no such app is already listed.
			for (int i = 0; i < activityList.size(); i++)
			{
				if (activityList.get(i).activityInfo.packageName.contains("facebook"))
				{
					hasFacebook = true;
					break;
				}
			}

			if (!hasFacebook)
			{
				ResolveInfo info = new ResolveInfo();
				info.activityInfo = new ActivityInfo();
				info.activityInfo.applicationInfo = new ApplicationInfo();

				info.activityInfo.packageName = "facebook";
				info.activityInfo.name = "Facebook";
				info.activityInfo.applicationInfo.nonLocalizedLabel = "Facebook";
				info.activityInfo.packageName = "com.quavovel.soundtracking";
				// The icon id doubles as the marker ShareIntentListAdapter checks in order to draw
				// the bundled drawable.
				info.activityInfo.icon = R.drawable.facebook_on;
				activityList.add(0, info);
			}

		}
	}

	private void addInstagramShareOption(List<ResolveInfo> activityList)
	{
		// Added whenever Instagram is installed, with no check for an entry already in the list.
		if (InstagramUtils.isInstagramInstalled(mContext))
		{

			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.applicationInfo = new ApplicationInfo();

			info.activityInfo.packageName = "instagram";
			info.activityInfo.name = "Instagram";
			info.activityInfo.applicationInfo.nonLocalizedLabel = "Instagram";
			info.activityInfo.packageName = "com.quavovel.soundtracking";
			info.activityInfo.icon = R.drawable.instagram_on;
			activityList.add(info);
		}

	}


	private void shareToInstagram()
	{
		try
		{
			// The progress modal stays up until one of the listener callbacks hides it.
			mFragment.showModalProgress();
			ImageProcessor.OnImageProcessedListener image_process_listener = new ImageProcessor.OnImageProcessedListener()
			{
				@Override
				public void onImageProcessingSuccess(String imageUri)
				{
					mFragment.hideModalProgress();
					InstagramUtils.startInstagram(mContext, imageUri);
					// The share is reported through STRequest only after Instagram has been
					// started with the rendered image.
					STRequest.sharePost((STActivity) mContext, mPost.id, "instagram", null, "", null).execute();
				}

				@Override
				public void onImageProcessingFailed()
				{
					mFragment.hideModalProgress();
					Toast.makeText(mContext, "Sorry, an error occured generating Instagram picture", Toast.LENGTH_LONG).show();
				}
			};

			// mLayoutPost is the view turned into an image; results arrive through the listener
			// above.
			ImageProcessor image_processor = new ImageProcessor(mLayoutPost, image_process_listener);
			image_processor.processPostView();
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(mContext, "You need the latest version of Instagram", Toast.LENGTH_SHORT).show();

		}
	}

}
