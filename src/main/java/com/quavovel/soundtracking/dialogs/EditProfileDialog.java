/*
 * Edits a profile's name, website, bio and which linked social accounts are shown publicly. The
 * old values travel as the fragment's arguments and the calling ProfileFragment as its target
 * fragment, and both are read back in onCreateDialog. Pressing OK copies the fields into a new
 * Bundle, adds a bracketed list of the selected provider buttons, and sends it with
 * STRequest.putProfileInfo. The callback either shows an error and re-enables the buttons, or
 * calls the fragment's updateUI and dismisses. updateSocialButtons shows each provider button only
 * when access for that provider is stored, and lets taps toggle its selection.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.ui.STButton;
import com.quavovel.soundtracking.ui.STEditText;
import com.quavovel.soundtracking.util.Instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class EditProfileDialog extends DialogFragment {
	static final String		TAG							= "EditProfileDialog";
	private Context			mContext;
	private ProfileFragment	mFragment;
	private Bundle			mOldInfo;
	private boolean			mIsFacebookVisible;
	private boolean			mIsTwitterVisible;
	private boolean mIsFoursquareVisible = false;

	/** Needed for #ValidFragment */
	public EditProfileDialog() {
	}

	/**
	 * Arguments and target fragment are kept by the framework, so they are still available if the
	 * dialog is re-created through the empty constructor.
	 */
	public EditProfileDialog(ProfileFragment frag, Bundle oldInfo) {
		setTargetFragment(frag, 0);
		setArguments(oldInfo);
		Instrumentation.fireSimple("user clicked dialog to edit profile");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.mFragment = (ProfileFragment) getTargetFragment();
		this.mContext = getActivity();
		this.mOldInfo = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(this.mContext.getResources().getString(R.string.bio_edit_title));
		View layout = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_edit_profile, null);

		final STButton ok = (STButton) layout.findViewById(R.id.button_ok);
		final STButton cancel = (STButton) layout.findViewById(R.id.button_cancel);
		final STEditText et_realname = (STEditText) layout.findViewById(R.id.realname);
		final STEditText et_website = (STEditText) layout.findViewById(R.id.website);
		final STEditText et_bio = (STEditText) layout.findViewById(R.id.bio);
		final ImageButton btn_preview_facebook = (ImageButton) layout.findViewById(R.id.btn_preview_fb);
		final ImageButton btn_preview_twitter = (ImageButton) layout.findViewById(R.id.btn_preview_tw);
		final ImageButton btn_preview_foursquare = (ImageButton) layout.findViewById(R.id.btn_preview_4sq);

		// Missing boolean keys read as false, so an unknown provider starts unselected.
		String old_name_str = mOldInfo.getString("name");
		String old_website_str = mOldInfo.getString("website_url");
		String old_bio_str = mOldInfo.getString("bio");
		this.mIsFacebookVisible = mOldInfo.getBoolean("facebook");
		this.mIsTwitterVisible = mOldInfo.getBoolean("twitter");
		this.mIsFoursquareVisible = mOldInfo.getBoolean("foursquare");

		et_realname.setText(old_name_str);
		et_website.setText(old_website_str);
		et_bio.setText(old_bio_str);

		// One Bundle is shared by every OK press; each press overwrites the same keys before
		// sending.
		final Bundle newInfo = new Bundle();

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons stay disabled while the request is in flight to block double
				// submits. The error paths turn them back on.
				ok.setEnabled(false);
				cancel.setEnabled(false);
				((STActivity) mContext).showModalProgress();
				newInfo.putString("name", et_realname.getText().toString());
				newInfo.putString("website_url", et_website.getText().toString());
				newInfo.putString("bio", et_bio.getText().toString());

				// Social provider buttons
				newInfo.putString("public_linked_accounts", getSocialNetworkVisibilityString(btn_preview_facebook,
						btn_preview_twitter, btn_preview_foursquare));

				STRequest.putProfileInfo((Activity) mContext, newInfo, new STRequest.OnFinishListener() {

					@Override
					public void onFinish(STResponse resp) {
						((STActivity) mContext).hideModalProgress();
						// Used when an error body has no "description" or cannot be parsed as
						// JSON.
						String errorMessage = "An error occurred.";
						// The body "NET_ERR" marks a network failure.
						if ("NET_ERR".equals(resp.body)) {
							Toast.makeText(mContext, mContext.getString(R.string.error_updating_profile),
									Toast.LENGTH_LONG).show();
							ok.setEnabled(true);
							cancel.setEnabled(true);

						} else if (resp != null && resp.body != null && resp.body.contains("error")) {
							// Any body containing the text "error" is parsed, but only a real
							// "error" key counts as failure. Otherwise it falls through to the
							// success steps.
							try {
								JSONObject response = new JSONObject(resp.body);
								if (response.has("error")) {
									if (response.has("description")) {
										errorMessage = response.getString("description");
									}
									Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
									ok.setEnabled(true);
									cancel.setEnabled(true);
									return;
								}
								Instrumentation.fireSimple("user successfully edited their profile");
								mFragment.updateUI();
								dismiss();
							} catch (JSONException e) {
								Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
								ok.setEnabled(true);
								cancel.setEnabled(true);
								e.printStackTrace();
							}

						} else {
							// Every other body is treated as a successful update.
							mFragment.updateUI();
							dismiss();
						}

					}
				}).execute();
			}

		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});

		builder.setView(layout);
		// Runs after the mOld* flags are read above, so each provider button starts with its saved
		// selection.
		updateSocialButtons(btn_preview_facebook, btn_preview_foursquare, btn_preview_twitter);
		return builder.create();
	}

	/**
	 * Each selected button appends a name and a comma, then a trailing comma is trimmed and the
	 * result is bracketed. For example, only the first button selected gives "[facebook,", which
	 * is trimmed to "[facebook]". Nothing selected gives "[]".
	 */
	private String getSocialNetworkVisibilityString(ImageButton btn_preview_facebook,
			ImageButton btn_preview_foursquare, ImageButton btn_preview_twitter) {
		String public_linked_accounts = "[";
		if (btn_preview_facebook.isSelected()) {
			public_linked_accounts += "facebook,";
		}
		if (btn_preview_twitter.isSelected()) {
			public_linked_accounts += "foursquare,";
		}
		if (btn_preview_foursquare.isSelected()) {
			public_linked_accounts += "twitter";
		}
		// A trailing comma remains only when the final check appended nothing.
		if (public_linked_accounts.endsWith(",")) {
			public_linked_accounts = public_linked_accounts.substring(0, public_linked_accounts.length() - 1);
		}
		public_linked_accounts += "]";
		return public_linked_accounts;
	}

	/**
	 * Check whether the user has access tokens for each of these social
	 * networks. If not, hide the icon.
	 */
	private void updateSocialButtons(ImageButton ibtn_facebook, ImageButton ibtn_foursquare, ImageButton ibtn_twitter) {
		// Visibility depends only on stored access. Selection is set from the old values whether
		// or not the button is shown.
		ibtn_facebook.setVisibility(Persist.hasFbAccess(this.mContext) ? View.VISIBLE : View.GONE);
		ibtn_twitter.setVisibility(Persist.hasTwitterAccess(this.mContext) ? View.VISIBLE : View.GONE);
		ibtn_foursquare.setVisibility(Persist.has4SqAccess(this.mContext) ? View.VISIBLE : View.GONE);
		ibtn_facebook.setSelected(this.mIsFacebookVisible);
		ibtn_twitter.setSelected(this.mIsTwitterVisible);
		ibtn_foursquare.setSelected(this.mIsFoursquareVisible);

		View.OnClickListener provider_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves all three buttons and simply flips the tapped view's
				// selected state.
				v.setSelected(!v.isSelected());
			}
		};
		ibtn_facebook.setOnClickListener(provider_listener);
		ibtn_twitter.setOnClickListener(provider_listener);
		ibtn_foursquare.setOnClickListener(provider_listener);
	}

}
