/*
 * Shows a row of three quick-share buttons and one "more" button for a single post, and carries
 * out whichever share the user taps. When the host activity is ready, createChoices picks up to
 * three services in a fixed priority order, keeping those whose app is installed or account is
 * linked. It then orders them by per-service tap counts stored through Persist and appends a
 * generic chooser entry. onClick maps each button to a list index, and triggerShare then runs that
 * service's flow and bumps its stored count, so the order can change the next time the fragment is
 * built. The four-argument constructor must be used; otherwise no choices are built and the
 * buttons stay inert.
 */
package com.quavovel.soundtracking.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.models.v2.post.Post;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.ui.TextEntryDialog;
import com.quavovel.soundtracking.util.FacebookUtil;
import com.quavovel.soundtracking.util.ImageProcessor;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShareFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Request codes are passed to the activity's startActivityForResult, so results arrive at the
	 * host activity rather than at this fragment.
	 */
	public static final int REQ_CODE_EMAIL = 0;
	public static final int REQ_CODE_SMS = 1;
	public static final int REQ_SHARE_FB = 2;
	public static final int REQ_SHARE_GOOGLE = 4;
	public static final int REQ_SHARE_INSTAGRAM = 5;
	public static final int REQ_SHARE_TW = 3;
	
	/**
	 * View that ImageProcessor renders into a picture for the Instagram flow.
	 */
	private View mLayoutTrack;
	
	/**
	 * After onActivityCreated it always holds exactly four entries: three quick choices at indexes
	 * 0 to 2 and the MORE chooser at index 3.
	 */
	private ArrayList<ShareChoice> mChoices = new ArrayList<ShareChoice>();
	/**
	 * Host fragment; it supplies the modal progress indicator and the activity used for some app
	 * checks and string lookups.
	 */
	private STFragment mFragment;

	private ImageView btn1;
	private ImageView btn2;
	private ImageView btn3;
	private ImageView btnSharing;

	private Post mPost;
	private Song mSong;
	
	public static final String TAG = "ShareFragment";
	
	/**
	 * Used by the system when it recreates the fragment; no post is attached then.
	 */
	public ShareFragment() {
	}
	
	/**
	 * The post, song and track view are kept only in fields, so a system-recreated instance, built
	 * with the empty constructor, loses them.
	 */
	public ShareFragment(STFragment fragment, Post post, Song song, View layout_track) {
		this.mFragment = fragment;
		mLayoutTrack = layout_track;
		mPost = post;
		mSong = song;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// With a null parent, the layout_* attributes on the layout's root are not applied.
		View v = inflater.inflate(R.layout.share_fragment, null, false);
		btn1 = (ImageView) v.findViewById(R.id.btn_share_1);
		btn2 = (ImageView) v.findViewById(R.id.btn_share_2);
		btn3 = (ImageView) v.findViewById(R.id.btn_share_3);
		btnSharing = (ImageView) v.findViewById(R.id.btn_share);
		
		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A recreated instance has no host fragment or post, so it skips building choices; its
		// buttons keep their layout images and get no listeners.
		if (mFragment == null) {
			return;
		}
		
		// Must run before the images are set below, because they read indexes 0 to 2 of this list.
		mChoices = createChoices(mSong);
		
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btnSharing.setOnClickListener(this);
		
		btn1.setImageResource(mChoices.get(0).mImageResource);
		btn2.setImageResource(mChoices.get(1).mImageResource);
		btn3.setImageResource(mChoices.get(2).mImageResource);
	}
	
	/**
	 * Dispatches on the choice's type; some branches finish at once, while others start a server
	 * request or image render that completes later.
	 */
	private void triggerShare(final ShareChoice choice) {
		ShareType shareType = choice.mType;
		
		switch (shareType) {
			case FACEBOOK:
				// With stored Facebook access, a user who has pages first picks a target in a
				// dialog; otherwise the composer opens directly for the personal feed.
				if (Persist.hasFbAccess(getActivity())) {
					if (UserSingleton.fbPages.size() > 0) {
						showDialog(1, mPost, mSong).show();
					} else {
						showComposer("Facebook", "", "facebook", null, mPost.id);
					}
				} else {
					// Without stored access, choice.mIntent opens SettingsActivity flagged as
					// coming from preview so the account can be linked first.
					getActivity().startActivityForResult(choice.mIntent, REQ_SHARE_FB);
				}
				
				break;
				
			case TWITTER:
				if (Persist.hasTwitterAccess(getActivity())) {
					getStringsAndProceed(choice);
				} else {
					getActivity().startActivityForResult(choice.mIntent, REQ_SHARE_TW);
				}
				
				break;
				
			case INSTAGRAM:
				// The progress indicator stays up until the image listener reports success or
				// failure.
				try {
					mFragment.showModalProgress();
					
					ImageProcessor.OnImageProcessedListener image_process_listener = new ImageProcessor.OnImageProcessedListener() {
						@Override
						public void onImageProcessingSuccess(String imageUri) {
							mFragment.hideModalProgress();
							InstagramUtils.startInstagram(getActivity(), imageUri);
							STRequest.sharePost((STActivity) getActivity(), mPost.id, "instagram", null,
									"", null).execute();
						}
						@Override
						public void onImageProcessingFailed() {
							mFragment.hideModalProgress();
							Toast.makeText(getActivity(), R.string.sorry_an_error_occured_generating_instagram_picture,
									Toast.LENGTH_LONG).show();
						}
					};

					// Rendering completes through the listener; on success Instagram is launched
					// with the image and the share is reported to the server as "instagram".
					ImageProcessor image_processor = new ImageProcessor(mLayoutTrack, image_process_listener);
					image_processor.processPostView();
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.you_need_the_latest_version_of_instagram,
							Toast.LENGTH_SHORT).show();
				}
				break;
				
			case GOOGLEPLUS:
				getActivity().startActivityForResult(choice.mIntent, REQ_SHARE_GOOGLE);
				break;
			
			case SMS:
				try {
					// The share is reported to the server right away, while the SMS app itself is
					// launched only when the share-strings request finishes.
					getStringsAndProceed(choice);
					STRequest.sharePost((STActivity) getActivity(), mPost.id, "sms", null, "", null).execute();
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.your_device_doesn_t_support_text_messaging_, Toast.LENGTH_LONG).show();
				}
				break;
				
			case EMAIL:
				try {
					getStringsAndProceed(choice);
					STRequest.sharePost((STActivity) getActivity(), mPost.id, "email", null, "", null).execute();
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.your_device_doesn_t_have_an_email_app_installed_, Toast.LENGTH_LONG).show();
				}
				break;

			case URL:
				// URL choices carry no intent; the post's short link goes straight to the
				// clipboard.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(mPost.short_url);
				Toast.makeText(getActivity(), getResources().getText(R.string.url_copy_toast).toString(), Toast.LENGTH_SHORT).show();
				break;

			case MORE:
				// Index 3 is always the MORE entry, because it is appended after sorting.
				Intent open_in_chooser = Intent.createChooser(mChoices.get(3).mIntent,
						getActivity().getString(R.string.share_with));
				getActivity().startActivity(open_in_chooser);
				break;
		
			default:
				break;
		}
		
		// Runs after every branch, including those that caught an exception or only opened
		// settings, so counts track taps rather than completed shares; MORE has no counter.
		incrementShareCount(shareType);
	}
	
	/**
	 * Requests the post's share strings, then in the callback reads the texts from Persist keys
	 * rather than from resp and opens the matching composer or app.
	 */
	private void getStringsAndProceed(final ShareChoice choice) {
		((STActivity) getActivity()).showModalProgress();
		STRequest.getPostShareStringsV2(getActivity(), mPost.id, new STRequest.OnFinishListener() {
			
			@Override
			public void onFinish(STResponse resp) {
				((STActivity)getActivity()).hideModalProgress();
				
				// Twitter goes through the in-app composer with the stored tweet text, not through
				// an external intent.
				if (choice.mType == ShareType.TWITTER) {
					showComposer("Twitter", Persist.getString(getActivity(),
							"SHARE_TWITTER_STRING"), "twitter", null, mPost.id);
				} else if (choice.mType == ShareType.SMS) {
					try {
						// The intent is rebuilt here so the SMS body is read after the request
						// finishes, not the value that was stored when createChoices ran.
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.putExtra("sms_body", Persist.getString(getActivity(), "SHARE_SMS_STRING"));
						i.setType("vnd.android-dir/mms-sms");
						choice.mIntent = i;
						getActivity().startActivityForResult(choice.mIntent, REQ_CODE_SMS);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), "SMS app not found", Toast.LENGTH_SHORT).show();
					}
				} else if (choice.mType == ShareType.EMAIL) {
					Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					i.putExtra(Intent.EXTRA_SUBJECT, Persist.getString(getActivity(), "SHARE_EMAIL_SUBJECT_STRING"));
					i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Persist.getString(getActivity(), "SHARE_EMAIL_STRING")));
					choice.mIntent = i;
					try {
						getActivity().startActivityForResult(choice.mIntent, REQ_CODE_EMAIL);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), R.string.your_device_doesn_t_have_an_email_app_installed_, Toast.LENGTH_LONG).show();
					}
				} else if (choice.mType == ShareType.INSTAGRAM) {
					STRequest.instrumentInstagramShare(getActivity(), mPost.id).execute();
				}						
			}
		}).execute();
	}
	
	// Up to three quick-share choices ordered by past use, followed by the generic chooser.
	private ArrayList<ShareChoice> createChoices(Song song) {
		// This local list shadows the field; onActivityCreated assigns the returned list to the
		// field.
		ArrayList<ShareChoice> mChoices = new ArrayList<ShareChoice>();
		
		Intent i = new Intent();
		
		String fb = getActivity().getResources().getString(R.string.share_options_fb);		
		String twitter = getActivity().getResources().getString(R.string.share_options_twitter);
		String instagram = getActivity().getResources().getString(R.string.share_on_instagram);
		
		String sms = getActivity().getResources().getString(R.string.share_options_sms);
		String email = getActivity().getResources().getString(R.string.share_options_email);
		String url = getActivity().getResources().getString(R.string.share_options_url);
		String more = getActivity().getResources().getString(R.string.share_options_more);

		// Checks run in a fixed priority order (Facebook, Twitter, Instagram, Google Plus, SMS,
		// email, URL), and the first three that qualify are kept regardless of their counts.
		if (checkFacebook() && mChoices.size() < 3) {
			i = new Intent(getActivity(), SettingsActivity.class);
			i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
			mChoices.add(new ShareChoice(ShareType.FACEBOOK, fb, i, R.drawable.share_to_fb, "user attempted to share a post via Facebook", getShareCount(ShareType.FACEBOOK)));
		}
		
		if (checkTwitter() && mChoices.size() < 3) {
			i = new Intent(getActivity(), SettingsActivity.class);
			i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
			mChoices.add(new ShareChoice(ShareType.TWITTER, twitter, i, R.drawable.share_to_tw, "user attempted to share a post via Twitter", getShareCount(ShareType.TWITTER)));
		}
		
		if (checkInstagram() && mChoices.size() < 3) {
			i = new Intent(getActivity(), SettingsActivity.class);
			i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
			mChoices.add(new ShareChoice(ShareType.INSTAGRAM, instagram, i, R.drawable.share_to_ig, "user attempted to share a post via Instagram", getShareCount(ShareType.INSTAGRAM)));
		}
	
		if (checkGooglePlus() && mChoices.size() < 3) {
			i = new PlusShare.Builder(getActivity())
					.setType("text/plain")
					.setText(String.format(
							mFragment.getActivity().getString(R.string.share_message), mSong.name, mSong.artist_display_name))
					.setContentUrl(Uri.parse(mPost.short_url))
					.getIntent();
			mChoices.add(new ShareChoice(
					ShareType.GOOGLEPLUS,
					"Google Plus",
					i, R.drawable.share_to_gplus,
					"user attempted to share a post via Google Plus",
					getShareCount(ShareType.GOOGLEPLUS)));
		}

		// SMS, email and URL need no check, so at least these fill any gaps. For example, with no
		// social app the list becomes SMS, email, URL; with only Facebook it becomes Facebook,
		// SMS, email. The list therefore always reaches three.
		if (mChoices.size() < 3) {
			i = new Intent(android.content.Intent.ACTION_VIEW);
			i.putExtra("sms_body", Persist.getString(getActivity(), "SHARE_SMS_STRING"));
			i.setType("vnd.android-dir/mms-sms");
			mChoices.add(new ShareChoice(ShareType.SMS, sms, i, R.drawable.share_to_sms, "user attempted to share a post via SMS", getShareCount(ShareType.SMS)));
		}
		
		if (mChoices.size() < 3) {
			i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			i.putExtra(Intent.EXTRA_SUBJECT, Persist.getString(getActivity(), "SHARE_EMAIL_SUBJECT_STRING"));
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Persist.getString(getActivity(), "SHARE_EMAIL_STRING")));	
			mChoices.add(new ShareChoice(ShareType.EMAIL, email, i,
					R.drawable.share_to_email, "user attempted to share a post via Email",
					getShareCount(ShareType.EMAIL)));
		}

		if (mChoices.size() < 3) {
			mChoices.add(new ShareChoice(ShareType.URL, url, R.drawable.share_to_url,
					"user clicked url copy", getShareCount(ShareType.URL)));
		}
		
		// Sorting only reorders the three already chosen. For example, counts Facebook 2, Twitter
		// 5, SMS 9 give SMS, Twitter, Facebook. Collections.sort is stable, so ties keep priority
		// order.
		sortChoices(mChoices);

		// The chooser intent carries a subject built from song name and artist, and a body built
		// from artist and short link, for any app that accepts plain text.
		i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, String.format(
				mFragment.getActivity().getString(R.string.share_message), mSong.name, mSong.artist_display_name));
		i.putExtra(Intent.EXTRA_TEXT, String.format(
				mFragment.getActivity().getString(R.string.share_message_detail), mSong.artist_display_name,
				mPost.short_url));
		mChoices.add(new ShareChoice(ShareType.MORE, more, i, R.drawable.share_to,
				"user attempted to share a post via More...", 0));
		
		return mChoices;
	}
	
	private void sortChoices(ArrayList<ShareChoice> choices) {
		Collections.sort(choices, new Comparator<ShareChoice>() {
			@Override
			public int compare(ShareChoice lhs, ShareChoice rhs) {
				// Descending by count, so the most used service fills the first button.
				return rhs.mShareCount - lhs.mShareCount;
			}
		});
	}

	/**
	 * One share option: its type, label, the intent to launch (null for URL), its button image and
	 * a snapshot of its stored count used for ordering.
	 */
	public class ShareChoice {
		String mLabel;
		Intent mIntent;
		int mImageResource;
		String mInst;
		int mShareCount;
		ShareType mType;
		
		public ShareChoice(ShareType type, String label, Intent i, int imageResource, String inst, int shareCount) {
			mType = type;
			mLabel = label;
			mIntent = i;
			mImageResource = imageResource;
			mInst = inst;
			mShareCount = shareCount;
		}
		
		/**
		 * Leaves mIntent null; only the URL choice uses this form, and its branch never reads the
		 * intent.
		 */
		public ShareChoice(ShareType type, String label, int imageResource, String inst, int shareCount) {
			mType = type;
			mLabel = label;
			mImageResource = imageResource;
			mInst = inst;
			mShareCount = shareCount;
		}
		
		public String toString() {
			return mLabel;
		}
	}
	
	/**
	 * Only id 1 builds a dialog; any other id returns null, and the only call passes 1.
	 */
	public Dialog showDialog(int id, final Post post, final Song song) {
		Dialog dialog;
			
		switch (id) {
		case 1:
			Logger.w(TAG, "DIALOG_FB_WHERE");
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
			builder2.setTitle(
					getResources().getText(R.string.which_fb_page_dialog_title).toString());
			// Item 0 shares to the personal feed with no page id; each later item maps to a page
			// key.
			builder2.setItems(FacebookUtil.getPageNames(), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	String shareString = "";
			    	if (item == 0) 
			    		showComposer("Facebook", shareString, "facebook", null, post.id);
			    	else {
			        	// The minus one skips the personal entry; for example, item 2 picks the
			        	// key at position 1 of the fbPages key set.
			        	showComposer("Facebook", shareString, "facebook",
			        			String.valueOf(UserSingleton.fbPages.keySet().toArray()[item - 1]), post.id);
			    	}
			    }
			});
			dialog = builder2.create();
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Opens an in-app share dialog for the given service, prefilled with content, targeting
	 * fbPageId when it is not null.
	 */
	public void showComposer(String title, String content, String service, String fbPageId, String trackId) {
		TextEntryDialog shareDialog = new TextEntryDialog(
				getActivity(), title, content, trackId, service, R.style.dialog, fbPageId, TextEntryDialog.Type.SHARE);
		shareDialog.show();
	}
	
	public boolean checkGooglePlus() {
		return STUtils.isAppInstalled(mFragment.getActivity(), "com.google.android.apps.plus");
	}
	
	public boolean checkInstagram() {
		return InstagramUtils.isInstagramInstalled(getActivity());
	}
	
	/**
	 * Twitter and Facebook qualify when either the account is linked or the official app is
	 * installed; Instagram and Google Plus require the app.
	 */
	public boolean checkTwitter() {
		return AccountsActivity.isTwitterLinked ||
				STUtils.isAppInstalled(getActivity(), "com.twitter.android");
	}
	
	public boolean checkFacebook() {
		return AccountsActivity.isFacebookLinked ||
				STUtils.isAppInstalled(mFragment.getActivity(), "com.facebook.katana");
	}

	/**
	 * Read-modify-write of the per-service Persist counter named SHARE_COUNT_ plus the type; MORE
	 * falls through every case and changes nothing.
	 */
	public void incrementShareCount(ShareType shareType) {
		int count;
		
		switch (shareType) {
			case FACEBOOK:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_FACEBOOK") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_FACEBOOK", count);
				break;
			case TWITTER:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_TWITTER") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_TWITTER", count);
				break;
			case INSTAGRAM:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_INSTAGRAM") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_INSTAGRAM", count);
				break;
			case GOOGLEPLUS:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_GOOGLEPLUS") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_GOOGLEPLUS", count);
				break;
			case SMS:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_SMS") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_SMS", count);
				break;
			case EMAIL:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_EMAIL") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_EMAIL", count);
				break;
			case URL:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_URL") + 1;
				Persist.setInt(getActivity(), "SHARE_COUNT_URL", count);
				break;
		}
	}
	
	/**
	 * Reads the same keys that incrementShareCount writes; MORE has no key and always yields 0.
	 */
	public int getShareCount(ShareType shareType) {
		int count = 0;
		
		switch (shareType) {
			case FACEBOOK:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_FACEBOOK");
				break;
			case TWITTER:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_TWITTER");
				break;
			case INSTAGRAM:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_INSTAGRAM");
				break;
			case GOOGLEPLUS:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_GOOGLEPLUS");
				break;
			case SMS:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_SMS");
				break;
			case EMAIL:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_EMAIL");
				break;
			case URL:
				count = Persist.getInt(getActivity(), "SHARE_COUNT_URL");
				break;
		}
		
		return count;
	}
	
	private enum ShareType {
		FACEBOOK, TWITTER, INSTAGRAM, GOOGLEPLUS, SMS, EMAIL, URL, MORE;
	}

	@Override
	public void onClick(View v) {
		// Button positions map directly to list indexes, so the images set in onActivityCreated
		// match the choice each tap triggers.
		switch (v.getId()) {
		case R.id.btn_share_1:triggerShare(mChoices.get(0));break;
		case R.id.btn_share_2:triggerShare(mChoices.get(1));break;
		case R.id.btn_share_3:triggerShare(mChoices.get(2));break;
		case R.id.btn_share:triggerShare(mChoices.get(3));break;
		}
	}
}
