/*
 * Builds a list dialog of share options for one post and carries out the option the user taps. The
 * full constructor captures the player fragment, post, song, track layout and feed adapter, and
 * builds the option rows at once, so the fragment must already have an activity when it is called.
 * Tapping a row dismisses the list and sends that row's instrumentation event. Depending on the
 * row, it then opens the settings screen to link an account, or calls getPostShareStringsV2 and
 * builds an SMS, email or Twitter composer from the strings held in Persist. Other rows render the
 * track view to an image for Instagram, copy the short URL, open the system chooser, or ask to
 * confirm deleting the post.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.adapters.VisualFeedAdapter;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.STPlayerFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.api_response.FeedResponse;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.util.ImageProcessor;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Instrumentation;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ShareDialog extends DialogFragment {
	static final String TAG = "ShareDialog";
	private Post mPost;
	private STPlayerFragment mFragment;
	private Song mSong;
	private RelativeLayout mLayoutTrack;
	private VisualFeedAdapter mAdapter;
	private Context mContext;
	/**
	 * Rows in display order; a row's position in the ListView is its index here, which is how
	 * onItemClick finds the tapped option. It stays empty when the no-argument constructor is
	 * used.
	 */
	private ArrayList<ShareChoice> mChoices = new ArrayList<ShareChoice>();
	/**
	 * Each ShareChoice carries one of these, and onItemClick and getStringsAndProceed branch on
	 * it.
	 */
	private enum ShareType {
		FACEBOOK, TWITTER, GOOGLE, INSTAGRAM, SMS, EMAIL, URL, MORE, DELETE_POST
	}
	/**
	 * Request codes for startActivityForResult. REQ_SHARE_FB and REQ_SHARE_TW are started from the
	 * fragment's activity, and REQ_CODE_SMS and REQ_CODE_EMAIL from the fragment, so each result
	 * returns to the one that started it.
	 */
	public static final int REQ_CODE_EMAIL = 0;
	public static final int REQ_CODE_SMS = 1;
	public static final int REQ_SHARE_FB = 2;
	public static final int REQ_SHARE_TW = 3;
	public static final int REQ_SHARE_GOOGLE = 4;
	public static final int REQ_SHARE_INSTAGRAM = 5;
	/**
	 * Used when the system re-creates the fragment; mContext stays null, and onCreate relies on
	 * that to close the dialog at once.
	 */
	public ShareDialog() {
		super();
	}

	@SuppressLint("ValidFragment")
	public ShareDialog(STPlayerFragment frag, Post post, Song song, RelativeLayout layout_track, VisualFeedAdapter adapter, FeedResponse response) {
		super();
		this.mPost = post;
		this.mSong = song;
		this.mAdapter = adapter;
		this.mFragment = frag;
		this.mContext = mFragment.getActivity();
		this.mLayoutTrack = layout_track;
		mChoices = createChoices(mSong);
		Instrumentation.fireSimple("user clicked share button");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system without the player and track it was made for, the dialog closes.
		if (mContext == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.share_dialog_title));

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alertdialog_custom_spinner, null);

		// The simple row layout shows each ShareChoice through toString, which returns its label.
		ArrayAdapter<ShareChoice> adapter = new ArrayAdapter<ShareChoice>(mContext, android.R.layout.simple_list_item_1, mChoices);

		ListView listView = (ListView) layout.findViewById(R.id.lv);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
				// The share list closes first; follow-up dialogs, composers and progress overlays
				// belong to the fragment or activity, so they outlive this dialog.
				dismiss();
				//Check what kind user selected
				final ShareChoice choice = mChoices.get(pos);
				Instrumentation.fireSimple(choice.mInst);
				switch (choice.mType) {
				case FACEBOOK:
					// With Facebook linked, the fragment's dialog 1 opens when UserSingleton holds
					// any Facebook pages, otherwise the composer targets Facebook directly;
					// without a link, the row's SettingsActivity intent opens.
					if(Persist.hasFbAccess(mContext)) {
						if(UserSingleton.fbPages.size() > 0) {
							mFragment.showDialog(1, mPost, mSong).show();
						} else {
							mFragment.showComposer("Facebook", "", "facebook", null, mPost.id);
						}
					} else {
						mFragment.getActivity().startActivityForResult(choice.mIntent, REQ_SHARE_FB);
					}
					break;
				case TWITTER:
					// A linked Twitter account goes through getStringsAndProceed, which opens the
					// composer once the strings arrive; otherwise the settings screen opens to
					// link one.
					if(Persist.hasTwitterAccess(mContext)) {
						getStringsAndProceed(choice);
					} else {
						mFragment.getActivity().startActivityForResult(choice.mIntent, REQ_SHARE_TW);
					}
					break;
				case INSTAGRAM:
					try {
						// The overlay stays up until the image listener reports back: on success
						// Instagram opens with the rendered image and the share is recorded with
						// the server, and on failure a toast appears.
						mFragment.showModalProgress();

						ImageProcessor.OnImageProcessedListener image_process_listener = 
								new ImageProcessor.OnImageProcessedListener() {
							@Override
							public void onImageProcessingSuccess(String imageUri) {
								mFragment.hideModalProgress();
								InstagramUtils.startInstagram(mContext, imageUri);
								// The cast requires the host activity to be an STActivity.
								STRequest.sharePost((STActivity) mContext, mPost.id, "instagram", null, "", null).execute();
							}
							@Override
							public void onImageProcessingFailed() {
								mFragment.hideModalProgress();
								Toast.makeText(mContext, "Sorry, an error occured generating Instagram picture", Toast.LENGTH_LONG).show();
							}
						};

						ImageProcessor image_processor = new ImageProcessor(mLayoutTrack, image_process_listener);
						image_processor.processPostView();
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(mContext, "You need the latest version of Instagram", Toast.LENGTH_SHORT).show();
					}
					break;
				case SMS:
					try {
						// The share is recorded with the server as soon as the string request
						// starts, without waiting for the SMS app to open.
						getStringsAndProceed(choice);
						STRequest.sharePost((STActivity) mContext, mPost.id, "sms", null, "", null).execute();
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(mContext, "Your device doesn't support text messaging, sorry!", Toast.LENGTH_LONG).show();
					}
					break;
				case EMAIL:
					try {
						getStringsAndProceed(choice);
						STRequest.sharePost((STActivity) mContext, mPost.id, "email", null, "", null).execute();
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(mContext, "Your device doesn't have an email app installed.", Toast.LENGTH_LONG).show();
					}
					break;
				case URL:
					ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					// Copies the post's short link as plain text through the text
					// ClipboardManager.
					clipboard.setText(mPost.short_url);
					Toast.makeText(mContext, getResources().getText(R.string.url_copy_toast).toString(), Toast.LENGTH_SHORT).show();
					break;
				case MORE:
					// Wraps the plain-text send intent in a chooser, so the user can pick any app
					// that accepts text.
					mFragment.getActivity().startActivity(Intent.createChooser(choice.mIntent, getResources().getText(R.string.share_more_dialog_title)));
					break;
				case GOOGLE:
					break;
				case DELETE_POST:
					deletePost();
					break;
				}
			}
		});
		builder.setView(layout);

		return builder.create();
	}

	private void deletePost() {
		// The confirmation cannot be cancelled by back or outside taps, so only Yes or No closes
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.delete_post_dialog_message));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mFragment instanceof STPlayerFragment) {
					// Playback stops before the delete request, since the post being removed may
					// be the one playing.
					mFragment.stop();
				}
				mFragment.showModalProgress();
				Instrumentation.fireKeyValue("user is deleting a post", "initiate deleting post", mPost.id);
				STRequest.deletePost((Activity) mContext, mPost.id, 
						new STRequest.OnFinishListener() {
					@Override
					public void onFinish(STResponse resp) {
						// A body containing "error", a body of NET_ERR, or a code listed in
						// STResponse.ErrorCodes counts as failure; then only the overlay is
						// removed and the post stays in the list.
						if(resp.body.contains("error") ||
								resp.body == "NET_ERR" ||
								STResponse.ErrorCodes.contains(resp.code)) {
							Instrumentation.fireKeyValue("user is deleting a post", "error deleting post", resp.body);
							mFragment.hideModalProgress();
						} else {
							Instrumentation.fireKeyValue("user is deleting a post", "success deleting post", mPost.id);
							if(mAdapter != null) {
								// On success the post is removed from the adapter when one was
								// passed in, and the application's feed, profile and trends update
								// flags are set for other screens to read.
								mAdapter.removePostById(mPost.id);
							}
							mFragment.hideModalProgress();
							STApplication app = ((STApplication) mContext.getApplicationContext());
							app.UPDATE_FEEDS = true;
							app.UPDATE_PROFILE = true;
							app.UPDATE_TRENDS = true;
							Toast.makeText(mFragment.getActivity(), 
									mFragment.getResources().getString(R.string.post_deleted_toast), 
									Toast.LENGTH_SHORT).show();
							// When the fragment is a PostFragment, TabsActivity is started with
							// FLAG_ACTIVITY_CLEAR_TOP, which finishes any activities stacked above
							// an existing TabsActivity.
							if(mFragment instanceof PostFragment) {
								Intent intent = new Intent(mFragment.getActivity(), TabsActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mFragment.getActivity().startActivity(intent);
							}
						}
					}
				}).execute();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Rows are added in display order: Facebook, Twitter, Instagram only when installed, SMS,
	 * email, copy URL, delete only for the signed-in user's own post, then More. The first three
	 * carry a SettingsActivity intent marked FROM_PREVIEW for the unlinked case.
	 */
	private ArrayList<ShareChoice> createChoices(Song song) {
		ArrayList<ShareChoice> arr = new ArrayList<ShareChoice>();
		Intent i = new Intent();
		//make strings
		String label_fb = mContext.getResources().getString(R.string.share_options_fb);
		String label_twitter = mContext.getResources().getString(R.string.share_options_twitter);
		String label_google = mContext.getResources().getString(R.string.share_options_google);
		String label_instagram = mContext.getResources().getString(R.string.share_on_instagram);
		String label_sms = mContext.getResources().getString(R.string.share_options_sms);
		String label_email = mContext.getResources().getString(R.string.share_options_email);
		String label_url = mContext.getResources().getString(R.string.share_options_url);
		String label_delete_post = mContext.getResources().getString(R.string.share_options_delete_post);
		String label_share_more = mContext.getResources().getString(R.string.share_options_more);

		i = new Intent(mContext, SettingsActivity.class);
		i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
		arr.add(new ShareChoice(
				ShareType.FACEBOOK, label_fb, 
				i, "user attempted to share a post via Facebook"));

		i = new Intent(mContext, SettingsActivity.class);
		i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
		arr.add(new ShareChoice(
				ShareType.TWITTER, label_twitter, 
				i, "user attempted to share a post via Twitter"));

		if(InstagramUtils.isInstagramInstalled(mContext)) {
			i = new Intent(mContext, SettingsActivity.class);
			i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
			arr.add(new ShareChoice(
					ShareType.INSTAGRAM, label_instagram,
					i, "user attempted to share a post via Instagram"));
		}

		// sms
		i = new Intent(Intent.ACTION_VIEW);
		//get sms string
		String sms_string = Persist.getString(mContext, "SHARE_SMS_STRING");
		i.putExtra("sms_body", sms_string);
		i.setType("vnd.android-dir/mms-sms");                
		arr.add(new ShareChoice(
				ShareType.SMS, label_sms, 
				i, "user attempted to share a post via SMS"));

		// email
		i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		//get email string and subject
		String email_string = Persist.getString(mContext, "SHARE_EMAIL_STRING");
		String email_subject = Persist.getString(mContext, "SHARE_EMAIL_SUBJECT_STRING");
		//parse out html enties
		i.putExtra(Intent.EXTRA_SUBJECT, email_subject);
		// Html.fromHtml turns the stored HTML body, entities included, into styled text before it
		// is put in EXTRA_TEXT.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_string));
		arr.add(new ShareChoice(
				ShareType.EMAIL, label_email,
				i, "user attempted to share a post via Email"));

		// url
		arr.add(new ShareChoice(ShareType.URL, label_url, "user clicked url copy"));

		// Delete is offered only when the post's owner id equals the signed-in user's id; a null
		// user_id here would throw.
		if(mPost.user_id.equals(UserSingleton.getUserId(mContext))) {
			arr.add(new ShareChoice(ShareType.DELETE_POST, label_delete_post, "user is deleting a post"));
		}
		i = new Intent(Intent.ACTION_SEND);  
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, Persist.getString(mContext, "SHARE_SMS_STRING"));
		arr.add(new ShareChoice(ShareType.MORE, label_share_more, i, "user attempted to share a post via More..."));
		return arr;
	}

	/**
	 * One list row: the branch to take, the visible label, an optional intent, and the
	 * instrumentation event sent on tap.
	 */
	public class ShareChoice {
		ShareType mType;
		String mLabel;
		Intent mIntent;
		String mInst;
		public ShareChoice(ShareType type, String label, Intent i, String inst) {
			mType = type;
			mLabel = label;
			mIntent = i;
			mInst = inst;
		}
		/**
		 * Used for the URL and delete rows, which start no activity, so mIntent stays null.
		 */
		public ShareChoice(ShareType type, String label, String inst) {
			mType = type;
			mLabel = label;
			mInst = inst;
		}
		@Override
		public String toString() {
			return mLabel;
		}	
	}

	/**
	 * Shows the activity's overlay and requests the post's share strings. When the request
	 * finishes, the overlay is hidden and the target is built from the strings now in Persist, not
	 * from resp. SMS and email intents replace the intent stored in the choice and are started
	 * from the fragment with REQ_CODE_SMS or REQ_CODE_EMAIL. Twitter opens the fragment's
	 * composer.
	 */
	private void getStringsAndProceed(final ShareChoice choice) {
		((STActivity) mContext).showModalProgress();
		STRequest.getPostShareStringsV2((Activity) mContext, mPost.id, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				((STActivity) mContext).hideModalProgress();
				if(choice.mType == ShareType.TWITTER) {
					//show composer for twitter
					mFragment.showComposer("Twitter", 
							Persist.getString(mContext, "SHARE_TWITTER_STRING"), 
							"twitter", null, mPost.id);
				} else if(choice.mType == ShareType.SMS) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.putExtra("sms_body", Persist.getString(mContext, "SHARE_SMS_STRING"));
						i.setType("vnd.android-dir/mms-sms");   
						choice.mIntent = i;
						mFragment.startActivityForResult(choice.mIntent, REQ_CODE_SMS);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(mContext, "SMS app not found", Toast.LENGTH_SHORT).show();
					}
				} else if(choice.mType == ShareType.EMAIL) {
					final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					i.putExtra(Intent.EXTRA_SUBJECT, Persist.getString(mContext, "SHARE_EMAIL_SUBJECT_STRING"));
					i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Persist.getString(mContext, "SHARE_EMAIL_STRING")));
					choice.mIntent = i;
					try {
						mFragment.startActivityForResult(choice.mIntent, REQ_CODE_EMAIL);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(mContext, "Your device doesn't have an email app installed.", Toast.LENGTH_LONG).show();
					}
				} else if(choice.mType == ShareType.INSTAGRAM) {
					STRequest.instrumentInstagramShare(mContext, mPost.id).execute();
				}
			}
		}).execute();
	}
}
