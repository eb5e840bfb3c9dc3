/*
 * Lets a newly signed-in user pick a username, check it with the server and register it. The Check
 * button or the keyboard's Done action calls checkAvailability, which validates the name locally,
 * then asks SongCheckRequest.isUsernameAvailable and switches between the taken and available
 * views. Once a name is available, the Use button calls SongCheckRequest.registerUser with the
 * credentials cached for the provider named in the launching intent's "provider" extra. A returned
 * access_token is cached and the user moves on to LinkAccountsActivity. hideAll runs before each
 * state change, so only the views for the current state are shown.
 */
package com.quavovel.soundtracking.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimYourNameActivity extends BaseSoundTrackingActivity {

	static String TAG = "ClaimYourNameActivity";
	Button btnCheck;
	EditText textField;
	TextView textTaken;
	TextView textAvailable;
	Button btnUseName;
	TextView txtChecking;
	TextView txtCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, because Android rejects
		// requestWindowFeature once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.claim_name);
		initUI();
	}

	public void initUI() {
		Util.movePbarRight(this);
		btnCheck = (Button) findViewById(R.id.claim_name_avail);
		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAvailability(textField.getEditableText().toString());
			}
		});
		findViewById(R.id.title_soundtrack).setVisibility(View.GONE);
		findViewById(R.id.title_divider).setVisibility(View.GONE);
		txtChecking = (TextView) findViewById(R.id.claim_checking);
		txtCreate = (TextView) findViewById(R.id.claim_create_txt);
		textField = (EditText) findViewById(R.id.claim_name_edit);
		textField.setSingleLine(true);
		// Returning false lets the keyboard also handle the Done action in its default way.
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkAvailability(v.getEditableText().toString());
				}
				return false;
			}
		});
		textField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit re-enables the Check button.
				btnCheck.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		textTaken = (TextView) findViewById(R.id.claim_name_taken);
		textAvailable = (TextView) findViewById(R.id.claim_name_available);
		btnUseName = (Button) findViewById(R.id.claim_name_use);
		btnUseName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled while registration runs, until one of the failure
				// paths below re-enables it.
				btnUseName.setEnabled(false);
				initProgress();
				Intent mIntent = getIntent();
				String provider = mIntent.getStringExtra("provider");
				// The token, secret and uid cached for this provider are read from cc and sent
				// with the chosen name.
				Bundle cc = Persist.getCacheCredentials(ClaimYourNameActivity.this, provider);
				SongCheckRequest.registerUser(ClaimYourNameActivity.this, textField.getEditableText().toString(),
						provider, cc.getString("token"), cc.getString("secret"), cc.getString("uid"),
						new SongCheckRequest.OnFinishListener() {
							@Override
							public void onFinish(String resp) {
								stopProgress();
								try {
									JSONObject job = new JSONObject(resp);
									// A reply without access_token only re-enables the button; the
									// failure dialog appears only when the reply is not valid
									// JSON.
									if (job.has("access_token")) {
										Persist.cacheAccessToken(ClaimYourNameActivity.this,
												job.getString("access_token"));
										Intent linkIntent = new Intent(ClaimYourNameActivity.this,
												LinkAccountsActivity.class);
										startActivity(linkIntent);
										// finish removes this screen from the back stack once the
										// account exists.
										finish();
									} else {
										btnUseName.setEnabled(true);
									}
								} catch (JSONException e) {
									Log.d(TAG, e.getMessage(), e);
									btnUseName.setEnabled(true);
									new AlertDialog.Builder(ClaimYourNameActivity.this)
											.setMessage("Registration failed, please try again.")
											.setPositiveButton("OK", null).show();
								}
							}
						}).execute();
			}
		});
	}

	public void showClaimProgress() {
		hideAll();
		findViewById(R.id.claim_pbar).setVisibility(View.VISIBLE);
		findViewById(R.id.claim_checking).setVisibility(View.VISIBLE);
	}

	public void stopClaimProgress() {
		hideAll();
		findViewById(R.id.claim_pbar).setVisibility(View.GONE);
		findViewById(R.id.claim_checking).setVisibility(View.GONE);
		findViewById(R.id.claim_create_txt).setVisibility(View.VISIBLE);
	}

	public void checkAvailability(String inTxt) {
		// Names that fail validation never reach the server; they get an explanatory dialog
		// instead.
		if (validateName(inTxt)) {
			// The keyboard is hidden and the progress views shown before the request starts.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			showClaimProgress();
			SongCheckRequest.isUsernameAvailable(ClaimYourNameActivity.this, inTxt, new SongCheckRequest.OnFinishListener() {
				@Override
				public void onFinish(String resp) {
					stopClaimProgress();
					try {
						JSONObject job = new JSONObject(resp);
						// getBoolean throws JSONException if "available" is missing or not a
						// boolean, which lands in the catch that only brings back the Check
						// button.
						boolean avail = job.getBoolean("available");
						if (avail) {
							hideAll();
							textAvailable.setVisibility(View.VISIBLE);
							btnUseName.setVisibility(View.VISIBLE);
							btnCheck.setVisibility(View.GONE);
							// After a name proves available, any later edit hides Use and shows
							// Check again, so a changed name must be rechecked before it can be
							// claimed.
							textField.addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									btnUseName.setVisibility(View.GONE);
									btnCheck.setVisibility(View.VISIBLE);
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								@Override
								public void afterTextChanged(Editable s) {
								}
							});
						} else {
							hideAll();
							textTaken.setVisibility(View.VISIBLE);
							btnCheck.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage(), e);
						btnCheck.setVisibility(View.VISIBLE);
					}
				}
			}).execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ClaimYourNameActivity.this);
			builder.setMessage("Please choose a valid username consisting of 1-15 characters from the following set [a-zA-Z0-9_]");
			builder.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void hideAll() {
		// Hides every status view and both buttons; each caller then shows only the views for the
		// new state.
		textAvailable.setVisibility(View.GONE);
		textTaken.setVisibility(View.GONE);
		btnUseName.setVisibility(View.GONE);
		btnCheck.setVisibility(View.GONE);
		txtChecking.setVisibility(View.GONE);
		txtCreate.setVisibility(View.GONE);
	}

	public boolean validateName(String txt) {
		// The whole string must match: "dj_mix42" passes, while "dj-mix" (hyphen), "" and any
		// 16-character name fail.
		String regex = "[A-Za-z0-9_]{1,15}";
		return txt.matches(regex);
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}

}
