/*
 * Shows a dialog where the user edits text and sends it through a service, either as a post share
 * or as an invite. The OK button routes SHARE to shareTrack and the other types to sendInvite,
 * then dismisses the dialog. For a twitter service, a text watcher enforces a character limit and
 * shows a remaining count. Both requests show the spinner and lock the buttons until the request
 * listener's onFinish runs. onFinish reads the response body as success or as a JSON error and
 * reports the result with toasts or by opening settings. Recipients for invites come from
 * addEmails, which has to be called before OK is pressed.
 */
package com.quavovel.soundtracking.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.auth.AuthFacebook;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TextEntryDialog extends Dialog {

	protected static final String TAG = "TextEntryDialog";

	/**
	 * SHARE goes through shareTrack, while INVITE and PROMOTE_TWITTER both go through sendInvite
	 * and differ only in the Twitter hint and character limit.
	 */
	public enum Type {
		SHARE, INVITE, PROMOTE_TWITTER
	}

	public Type type;

	/**
	 * The text watcher sets this on each edit: 115 for INVITE and 140 for the other types; it is
	 * used only when the service is twitter.
	 */
	private int CHAR_MAX;
	private int TWITTER_SHARE_MAX_CHARS = 140;
	private int TWITTER_INVITE_MAX_CHARS = 115;

	private ProgressBar spinner;
	private EditText etBody;
	private TextView tvTitle;
	private TextView charCount;
	private ImageButton btnOk, btnCancel;
	private Context context;
	/**
	 * Recipient list passed to sendInvite; it stays null unless addEmails was called first.
	 */
	private String emails;
	private String postID;
	private String service;
	private String fbPageId;
	private String title;
	private String message;

	/**
	 * The context is kept for resources, toasts and starting activities; sendInvite casts it to
	 * Activity and shareTrack and the permission branch cast it to STActivity, so it must be one
	 * of those.
	 */
	public TextEntryDialog(Context context, String title, String message,
			String postID, String service, int theme, String fbPageId,
			Type type) {
		super(context, theme);
		this.context = context;
		this.title = title;
		this.message = message;
		this.postID = postID;
		this.service = service;
		this.fbPageId = fbPageId;
		this.type = type;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_textentry);

		tvTitle = (TextView) findViewById(R.id.title);
		etBody = (EditText) findViewById(R.id.txt_description);
		charCount = (TextView) findViewById(R.id.txt_char_count);
		spinner = (ProgressBar) findViewById(R.id.spinner);

		btnOk = (ImageButton) findViewById(R.id.btn_ok);
		btnCancel = (ImageButton) findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss runs right after the request starts, so the outcome is reported from the
				// callback by toasts or a started activity, not inside this dialog.
				if (type == Type.SHARE) {
					shareTrack();
				} else {
					sendInvite();
				}
				dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		tvTitle.setText(title);
		// The service name is compared case-insensitively here and in the spinner methods; the
		// hint and the limit apply only to twitter.
		if (service.equalsIgnoreCase("twitter")) {
			if (type == Type.PROMOTE_TWITTER) {
				etBody.setHint(context.getResources().getString(
						R.string.twitter_promote_hint));
			}
			etBody.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int c = s.length();

					if (type == Type.INVITE)
						CHAR_MAX = TWITTER_INVITE_MAX_CHARS;
					else
						CHAR_MAX = TWITTER_SHARE_MAX_CHARS;

					// At or above the limit OK is disabled and dimmed to alpha 50 of 255, and the
					// count turns red.
					if (c >= CHAR_MAX) {
						btnOk.setEnabled(false);
						btnOk.setAlpha(50);
						charCount.setTextColor(context.getResources().getColor(
								R.color.bright_red));
					} else {
						btnOk.setEnabled(true);
						btnOk.setAlpha(255);
						charCount.setTextColor(context.getResources().getColor(
								R.color.light_grey));
					}

					// Shows the limit minus the length minus one; for example, a 10-character
					// share shows 140 - 10 - 1 = 129, and an INVITE of 115 characters shows -1.
					charCount.setText(String.valueOf(CHAR_MAX - s.length() - 1));
				}

			});

		}

		// Set after the watcher is attached so the prefilled message is counted at once, then the
		// cursor moves to the end.
		etBody.setText(message);
		etBody.setSelection(etBody.getText().length());

		// This compares the title case-sensitively, not the service, so the counter is hidden for
		// any other title; hideSpinner shows it again for a twitter service regardless.
		if (!title.equals("Twitter")) {
			charCount.setVisibility(View.GONE);
		}
	}

	public void addEmails(String emailList) {
		emails = emailList;
	}

	public void sendInvite() {
		// The buttons stay disabled until onFinish re-enables them, which blocks a second submit
		// while the request runs.
		showSpinner();
		btnOk.setEnabled(false);
		btnCancel.setEnabled(false);

		STRequest.sendInvite((Activity) context, service, etBody.getText()
				.toString(), emails, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				hideSpinner();
				btnOk.setEnabled(true);
				btnCancel.setEnabled(true);

				// A body of two characters or fewer, such as empty or "{}", counts as success
				// without parsing.
				if (resp.body.length() <= 2) {
					Toast.makeText(
							context,
							context.getResources()
									.getString(R.string.invite_success),
							Toast.LENGTH_LONG).show();
				} else {
					try {
						JSONObject postResp = new JSONObject(resp.body);
						if (postResp.has("error")) {
							JSONObject error = postResp
									.getJSONObject("error");
							// display_message is preferred; if neither key exists, getString
							// throws and the catch shows the server error toast.
							String error_message = "";
							if (error.has("display_message"))
								error_message = error
										.getString("display_message");
							else
								error_message = error
										.getString("description");

							// An error type containing unlinked_account opens settings with
							// ACTION_FINISH_ONLOGIN so the account can be linked.
							if (error.has("type")
									&& error.getString("type").contains(
											"unlinked_account")) {
								Toast.makeText(
										context,
										context.getString(R.string.link_that_account_first),
										Toast.LENGTH_LONG).show();
								Intent settings = new Intent(context,
										SettingsActivity.class);
								settings.setAction("ACTION_FINISH_ONLOGIN");
								context.startActivity(settings);
							} else if ((error_message != null)
									&& (error_message.contains("permission"))) {
								final AuthProvider ap = new AuthProvider(
										AuthProvider.Type.FACEBOOK,
										AuthProvider.Mode.LINK_ACCOUNT);
								new AuthFacebook((STActivity) context, ap);

								Toast.makeText(
										context,
										context.getString(R.string.please_re_authenticate),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, error_message,
										Toast.LENGTH_LONG).show();
							}
						} else {
							// A JSON body with no error key reports share_success here, not
							// invite_success.
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.share_success),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Logger.v(TAG, e.getMessage(), e);
						Toast.makeText(
								context,
								context.getString(R.string.st_server_error),
								Toast.LENGTH_LONG).show();
					}
				}

			}
		}).execute();

	}

	public void shareTrack() {
		showSpinner();
		btnOk.setEnabled(false);
		btnCancel.setEnabled(false);

		// With no page id given and the persisted FB_PAGE_POST_ON flag set, the user's stored page
		// id is used, and it stays in the field for later shares from this dialog.
		if ((fbPageId == null)
				&& Persist.getBoolean(context, "FB_PAGE_POST_ON")) {
			this.fbPageId = UserSingleton.getFbPageId(context);
		}

		STRequest.sharePost((STActivity) context, postID, service, etBody
				.getText().toString(), fbPageId, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {

				hideSpinner();
				btnOk.setEnabled(true);
				btnCancel.setEnabled(true);

				// Result handling matches sendInvite except that there is no permission branch and
				// a timeout message is treated as success.
				if (resp.body.length() <= 2) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.share_success), Toast.LENGTH_LONG)
							.show();
				} else {
					try {
						JSONObject postResp = new JSONObject(resp.body);
						if (postResp.has("error")) {
							JSONObject error = postResp
									.getJSONObject("error");
							String error_message = "";
							if (error.has("display_message"))
								error_message = error
										.getString("display_message");
							else
								error_message = error
										.getString("description");

							if (error.has("type")
									&& error.getString("type").contains(
											"unlinked_account")) {
								Toast.makeText(context,
										R.string.link_that_account_first,
										Toast.LENGTH_LONG).show();
								Intent settings = new Intent(context,
										SettingsActivity.class);
								settings.setAction("ACTION_FINISH_ONLOGIN");
								context.startActivity(settings);
							} else if ((error_message != null)
									&& (error_message.equals("read timeout reached"))) {
								Toast.makeText(
										context,
										context.getResources().getString(
												R.string.share_success),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, error_message,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.share_success),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Logger.v(TAG, e.getMessage(), e);
						Toast.makeText(
								context,
								context.getString(R.string.st_server_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}).execute();
	}

	public void showSpinner() {
		// For a twitter service the counter is hidden while the spinner shows, and hideSpinner
		// restores it.
		if (service.equalsIgnoreCase("twitter")) {
			charCount.setVisibility(View.GONE);
		}
		spinner.setVisibility(View.VISIBLE);
	}

	public void hideSpinner() {
		if (service.equalsIgnoreCase("twitter")) {
			charCount.setVisibility(View.VISIBLE);
		}
		spinner.setVisibility(View.GONE);
	}
}
