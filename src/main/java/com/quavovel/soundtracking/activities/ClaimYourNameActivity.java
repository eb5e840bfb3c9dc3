/*
 * Runs the account sign-up, sign-in and password-reset screens in one activity, with the mode
 * taken from the integer extra "SIGNUP_KEY_TYPE" of the launching intent. onCreate registers a
 * local receiver for the login action and collects device account names that look like email
 * addresses for autocomplete. initUI then shows or hides the name, email and password rows and
 * wires the keyboard Done action and the buttons to the request for that mode. While a request
 * runs, enableAll(false) locks the form, and each STRequest callback unlocks it again on failure.
 * On success the access token is stored through Persist, the login action is broadcast so that
 * every open instance finishes, and the next screen is started.
 */
package com.quavovel.soundtracking.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.KillLoginActivityInterface;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.ui.STAutoCompleteTextView;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimYourNameActivity extends STActivity implements KillLoginActivityInterface {

	static String TAG = ClaimYourNameActivity.class.getSimpleName();

	/**
	 * Email field with autocomplete, backed by accountList through the adapter built in initUI.
	 */
	private STAutoCompleteTextView editUserEmail;
	private EditText editUserPassword;
	private EditText editUserName;
	private Button btnCheck;
	private TextView txtChecking;
	private TextView txtCreate;
	private TextView textTaken;
	private TextView textAvailable;
	private Button btnUseName;
	/**
	 * Distinct device account names that pass STUtils.isValidEmail. It is filled in onCreate
	 * before initUI hands it to the adapter, so the order of those two steps matters.
	 */
	private ArrayList<String> accountList;
	private TextView forgotPasswordTxt;
	private View alreadyHaveAccount;
	private View logInWithEmail;
	private View claim_password_layout;
	private View claim_name_layout;
	private View claim_email_layout;
	private TextView lblName;
	private TextView lblPassword;
	private TextView lblEmail;
	/**
	 * Kept in a field so onDestroy can unregister the same receiver instance that onCreate
	 * registered.
	 */
	private BroadcastReceiver loginReciever = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewUtils();

		// Finishes this instance when the login action is broadcast. loginWithEmail and
		// finishLogin_GoToSUL send that broadcast after a successful auth. Because the
		// forgot-password and log-in links start further instances of this class on top, one
		// broadcast closes the whole stack, including the sender.
		loginReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ClaimYourNameActivity.this.finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quavovel.soundtracking.ACTION_LOGIN");
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReciever, intentFilter);

		// Keeps the soft keyboard hidden when the screen opens, so the form is visible before any
		// field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Main.addLoginActivity(this);
		// The launching intent must carry extras, because b is dereferenced right away. If
		// "SIGNUP_KEY_TYPE" is absent, getInt yields 0, which matches no branch in initUI, and the
		// layout stays as inflated.
		Bundle b = getIntent().getExtras();
		int signupType = b.getInt("SIGNUP_KEY_TYPE");

		accountList = new ArrayList<String>();
		// A null type asks AccountManager for accounts of every type. The contains check drops
		// duplicates, so an address registered under two account types appears once in the
		// suggestions.
		for (Account act : AccountManager.get(this).getAccountsByType(null)) {
			if (STUtils.isValidEmail(act.name) && !accountList.contains(act.name)) {
				accountList.add(act.name);
			}
		}

		stopProgress();
		// The layout must be inflated before initUI, because every findViewById call there would
		// otherwise return null.
		setContentView(R.layout.claim_name);
		initUI(signupType);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginReciever != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReciever);
		}
		Main.removeLoginActivity(this);
	}

	public void initUI(final int signupType) {
		editUserEmail = (STAutoCompleteTextView) findViewById(R.id.claim_email_edit);
		editUserPassword = (EditText) findViewById(R.id.claim_password_edit);
		editUserName = (EditText) findViewById(R.id.claim_name_edit);
		btnCheck = (Button) findViewById(R.id.claim_name_avail);
		txtChecking = (TextView) findViewById(R.id.claim_checking);
		txtCreate = (TextView) findViewById(R.id.claim_create_txt);
		textTaken = (TextView) findViewById(R.id.claim_name_taken);
		textAvailable = (TextView) findViewById(R.id.claim_name_available);
		btnUseName = (Button) findViewById(R.id.claim_name_use);
		alreadyHaveAccount = findViewById(R.id.already_have_account_text);
		logInWithEmail = findViewById(R.id.login_with_email);
		forgotPasswordTxt = (TextView) findViewById(R.id.forgot_password_text);
		claim_password_layout = findViewById(R.id.claim_password_layout);
		claim_name_layout = findViewById(R.id.claim_name_layout);
		claim_email_layout = findViewById(R.id.claim_email_layout);

		lblName = (TextView) findViewById(R.id.username_lbl);
		lblPassword = (TextView) findViewById(R.id.password_lbl);
		lblEmail = (TextView) findViewById(R.id.email_lbl);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.artist_search_list_item, accountList);
		editUserEmail.setAdapter(adapter);

		// Starts with everything enabled. Later enableAll(false) calls are undone by the request
		// callbacks or by the invalid-name dialog.
		enableAll(true);

		// 1-3: name/email signup, 4: signup with password, 5: login, 6: password reset
		if (signupType == 2 || signupType == 3 || signupType == 1) {
			// Sign-up modes 1 to 3 hide the password row, so the Use button click passes an empty
			// password to signupWithCreds.
			claim_password_layout.setVisibility(View.GONE);
			txtCreate.setText(getString(R.string.claim_name_act_just_few_steps));
			getSupportActionBar().setTitle(getString(R.string.claim_name_act_sign_up));
			alreadyHaveAccount.setVisibility(View.GONE);
			editUserName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			editUserEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Done on the email field checks the visible rows in the order name, then email. It
			// returns true only after it has started a request. When a field is empty or the
			// action is not Done, it returns false and the IME keeps its default handling.
			editUserEmail.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (claim_name_layout.getVisibility() == View.VISIBLE && editUserName.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_name));
						} else if (claim_email_layout.getVisibility() == View.VISIBLE && editUserEmail.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_email));
						} else {
							enableAll(false);
							textTaken.setVisibility(View.GONE);
							// The button that is currently visible decides the step. Before a name
							// has been found available only the check button shows, so Done runs
							// the availability check. After a successful check the Use button
							// shows, so Done submits the sign-up.
							if (btnUseName.getVisibility() == View.VISIBLE) {
								// Falls back to an empty provider when the intent has no
								// "provider" extra, and that value is also the key passed to
								// Persist.getCacheCredentials.
								String provider = "";
								if (getIntent().hasExtra("provider")) {
									provider = getIntent().getStringExtra("provider");
								}
								Bundle cc = Persist.getCacheCredentials(ClaimYourNameActivity.this, provider);
								signupWithCreds(editUserName.getText().toString(), editUserEmail.getText().toString(), editUserPassword.getText().toString(), provider, cc);
							} else if (btnCheck.getVisibility() == View.VISIBLE) {
								checkAvailability(editUserName.getText().toString());
							}
							return true;
						}
					}
					return false;
				}
			});
		} else if (signupType == 5) {
			// Login mode moves from email to password with Next and submits on Done in the
			// password field.
			editUserEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			editUserPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editUserPassword.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (claim_email_layout.getVisibility() == View.VISIBLE && editUserEmail.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_email));
						} else if (claim_password_layout.getVisibility() == View.VISIBLE && editUserPassword.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_password));
						} else {
							enableAll(false);
							// Unlike the Use button path, this goes straight to loginWithEmail
							// without initProgress here. loginWithEmail starts the progress
							// itself.
							loginWithEmail(editUserEmail.getText().toString(), editUserPassword.getText().toString());
							textTaken.setVisibility(View.GONE);
							return true;
						}
					}
					return false;
				}
			});
			lblName.setText(getString(R.string.claim_name_act_user_or_email));
			lblPassword.setText(getString(R.string.claim_name_act_password));
			btnUseName.setText(getString(R.string.claim_name_act_signin));
			btnUseName.setVisibility(View.VISIBLE);
			btnCheck.setVisibility(View.GONE);
			forgotPasswordTxt.setVisibility(View.VISIBLE);
			alreadyHaveAccount.setVisibility(View.GONE);
			txtCreate.setText(getString(R.string.claim_name_act_just_few_steps));
			// With the name row hidden, the Use button click reads only the email and password
			// rows in this mode.
			claim_name_layout.setVisibility(View.GONE);
			getSupportActionBar().setTitle(getString(R.string.claim_name_act_signin));
		} else if (signupType == 6) {
			// Reset mode takes a single field. An empty value shows the user-or-email label text
			// as the prompt, and anything else is passed to resetPassword, which checks its
			// format.
			editUserEmail.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (editUserEmail.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_user_or_email));
						} else {
							enableAll(false);
							resetPassword(editUserEmail.getText().toString());
							textTaken.setVisibility(View.GONE);
							return true;
						}
					}
					return false;
				}
			});
			editUserEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
			lblEmail.setText(getString(R.string.claim_name_act_enter_address));
			txtCreate.setVisibility(View.GONE);
			forgotPasswordTxt.setVisibility(View.VISIBLE);
			forgotPasswordTxt.setText(getString(R.string.claim_name_act_we_will_email_the_password));
			btnCheck.setVisibility(View.GONE);
			btnUseName.setText(getString(R.string.claim_name_act_reset_button));
			btnUseName.setVisibility(View.VISIBLE);
			alreadyHaveAccount.setVisibility(View.GONE);
			claim_name_layout.setVisibility(View.GONE);
			claim_password_layout.setVisibility(View.GONE);
			getSupportActionBar().setTitle(getString(R.string.claim_name_act_reset_password));
		} else if (signupType == 4) {
			editUserName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			editUserEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			editUserPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editUserPassword.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (claim_email_layout.getVisibility() == View.VISIBLE && editUserEmail.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_email));
						} else if (claim_password_layout.getVisibility() == View.VISIBLE && editUserPassword.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_password));
						} else if (claim_name_layout.getVisibility() == View.VISIBLE && editUserName.length() <= 0) {
							textTaken.setVisibility(View.VISIBLE);
							textTaken.setText(getString(R.string.claim_name_act_enter_name));
						} else {
							enableAll(false);
							textTaken.setVisibility(View.GONE);
							if (btnUseName.getVisibility() == View.VISIBLE) {
								String provider = "";
								if (getIntent().hasExtra("provider")) {
									provider = getIntent().getStringExtra("provider");
								}
								Bundle cc = Persist.getCacheCredentials(ClaimYourNameActivity.this, provider);
								signupWithCreds(editUserName.getText().toString(), editUserEmail.getText().toString(), editUserPassword.getText().toString(), provider, cc);
							} else if (btnCheck.getVisibility() == View.VISIBLE) {
								checkAvailability(editUserName.getText().toString());
							}
							return true;
						}
					}
					return false;
				}
			});
			alreadyHaveAccount.setVisibility(View.VISIBLE);
			txtCreate.setText(getString(R.string.claim_name_act_just_few_steps));
			getSupportActionBar().setTitle(getString(R.string.claim_name_act_sign_up));
		}

		// Opens a separate instance in reset mode (6) on top of this one. This instance stays open
		// until a login broadcast or onKillLoginActivity closes it.
		forgotPasswordTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(ClaimYourNameActivity.this, ClaimYourNameActivity.class);
				mainIntent.putExtra("SIGNUP_KEY_TYPE", 6);
				startActivity(mainIntent);

			}
		});
		// Opens a separate instance in login mode (5) on top of this one.
		logInWithEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(ClaimYourNameActivity.this, ClaimYourNameActivity.class);
				mainIntent.putExtra("SIGNUP_KEY_TYPE", 5);
				startActivity(mainIntent);
			}
		});
		// The click path does not call enableAll(false) first. checkAvailability locks the form
		// itself only when the name passes the regex.
		btnCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAvailability(editUserName.getEditableText().toString());
			}
		});

		btnUseName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only visible rows are validated, and the first empty one stops the click with
				// its message. Example: in login mode the name row is hidden, so an empty email
				// shows the enter-email text.
				if (claim_name_layout.getVisibility() == View.VISIBLE && editUserName.length() <= 0) {
					textTaken.setVisibility(View.VISIBLE);
					textTaken.setText(getString(R.string.claim_name_act_enter_name));
					return;
				} else if (claim_email_layout.getVisibility() == View.VISIBLE && editUserEmail.length() == 0) {
					textAvailable.setVisibility(View.GONE);
					textTaken.setVisibility(View.VISIBLE);
					textTaken.setText(getString(R.string.claim_name_act_enter_email));
					return;
				} else if (claim_password_layout.getVisibility() == View.VISIBLE && editUserPassword.length() == 0) {
					textAvailable.setVisibility(View.GONE);
					textTaken.setVisibility(View.VISIBLE);
					textTaken.setText(getString(R.string.claim_name_act_enter_password));
					return;
				} else {
					textAvailable.setVisibility(View.GONE);
					textTaken.setVisibility(View.GONE);
				}

				enableAll(false);
				initProgress();
				String username = "";
				String email = "";
				String password = "";
				String provider = "";
				if (getIntent().hasExtra("provider")) {
					provider = getIntent().getStringExtra("provider");
				}

				// Credentials are looked up for every mode, but only the sign-up branch uses them.
				Bundle cc = Persist.getCacheCredentials(ClaimYourNameActivity.this, provider);
				// Each value is read only when its row is visible, so hidden fields reach the
				// request as empty strings rather than stale text.
				if (claim_email_layout.getVisibility() == View.VISIBLE) {
					email = editUserEmail.getText().toString();
				}
				if (claim_password_layout.getVisibility() == View.VISIBLE) {
					password = editUserPassword.getEditableText().toString();
				}
				if (claim_name_layout.getVisibility() == View.VISIBLE) {
					username = editUserName.getEditableText().toString();
				}

				if (signupType == 6) {
					resetPassword(email);
				} else if (signupType == 5) {
					// In login mode the email row is visible and was checked to be non-empty
					// above, so the email text is sent. The username is used only when the email
					// value is empty.
					String emailOrUsername = email.length() > 0 ? email : username;
					loginWithEmail(emailOrUsername, password);
				} else if (signupType == 2 || signupType == 3 || signupType == 1 || signupType == 4) {
					signupWithCreds(username, email, password, provider, cc);
				}
			}
		});
	}

	/**
	 * Checks the email format locally before sending anything. Example: "abc" shows the
	 * invalid-format toast with no request made. The form is unlocked and the progress stopped
	 * here because the caller has already locked it. The token, secret and uid sent with the
	 * request come from the cached credentials bundle cc.
	 */
	public void signupWithCreds(String username, final String email, String password, String provider, Bundle cc) {
		if (!STUtils.isValidEmail(email)) {
			enableAll(true);
			stopProgress();
			Toast.makeText(this, getString(R.string.claim_name_act_email_fortmat_invalid), Toast.LENGTH_LONG).show();
		} else {
			initProgress();
			// The callback parses the body as JSON and takes one of three outcomes: an
			// access_token signs in, an error object shows its display_message inside the
			// can't-create text, and anything else shows the generic message.
			STRequest.registerUser(this, username, email, password, provider, cc.getString("token"), cc.getString("secret"), cc.getString("uid"), new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					ClaimYourNameActivity.this.stopProgress();
					try {
						JSONObject authResp = new JSONObject(resp.body);
						if (authResp.has("access_token")) {
							Instrumentation.fireSimple("new user claimed their name");
							Persist.cacheAccessToken(ClaimYourNameActivity.this, authResp.getString("access_token"));
							finishLogin_GoToSUL();
						} else if (authResp.has("error")) {
							enableAll(true);
							// If the error object has no display_message, getString throws
							// JSONException, and the catch below shows the generic message
							// instead.
							String message = authResp.getJSONObject("error").getString("display_message");
							Toast.makeText(ClaimYourNameActivity.this, String.format(getString(R.string.claim_name_act_cant_create_account), message), Toast.LENGTH_LONG).show();
						} else {
							enableAll(true);
							Toast.makeText(ClaimYourNameActivity.this, getString(R.string.claim_name_act_enter_valid_email_password_user), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						enableAll(true);
						Logger.v(TAG, e.getMessage(), e);
						Toast.makeText(ClaimYourNameActivity.this, getString(R.string.claim_name_act_enter_valid_email_password_user), Toast.LENGTH_LONG).show();
					}
				}
			}).execute();
		}
	}

	/**
	 * Rejects a badly formatted address locally and unlocks the form the caller locked. A valid
	 * address is sent to the reset request.
	 */
	public void resetPassword(String email) {
		if (!STUtils.isValidEmail(email)) {
			enableAll(true);
			stopProgress();
			Toast.makeText(this, getString(R.string.claim_name_act_enter_valid_email), Toast.LENGTH_LONG).show();
		} else {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			initProgress();
			STRequest.resetPassword(ClaimYourNameActivity.this, email, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					ClaimYourNameActivity.this.stopProgress();
					enableAll(true);
					Toast.makeText(ClaimYourNameActivity.this, getString(R.string.claim_name_act_password_instructions_sent), Toast.LENGTH_LONG).show();
				}
			}).execute();
		}
	}

	/**
	 * Sends the value as entered, with no local format check, because in login mode the field also
	 * accepts a username.
	 */
	public void loginWithEmail(String email, String password) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		initProgress();
		STRequest.loginWithEmailAct(ClaimYourNameActivity.this, email, password, new STRequest.OnFinishListener() {
			@Override
			public void onFinish(STResponse resp) {
				ClaimYourNameActivity.this.stopProgress();
				try {
					JSONObject authResp = new JSONObject(resp.body);
					// On success the token is cached before Main starts. NEW_TASK together with
					// CLEAR_TASK makes Main the root of a fresh task, so the login screens are not
					// left behind it. The broadcast then closes every other instance of this
					// activity.
					if (authResp.has("access_token")) {
						Instrumentation.fireSimple("new user claimed their name");
						Persist.cacheAccessToken(ClaimYourNameActivity.this, authResp.getString("access_token"));
						Intent mainIntent = new Intent(ClaimYourNameActivity.this, Main.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mainIntent);

						Intent loginIntent = new Intent();
						loginIntent.setAction("com.quavovel.soundtracking.ACTION_LOGIN");
						LocalBroadcastManager.getInstance(ClaimYourNameActivity.this).sendBroadcast(loginIntent);
						ClaimYourNameActivity.this.finish();
					} else if (authResp.has("error")) {
						enableAll(true);
						String message = authResp.getJSONObject("error").getString("display_message");
						String s = String.format(getString(R.string.claim_name_act_unable_to_login), message);
						Toast.makeText(ClaimYourNameActivity.this, s, Toast.LENGTH_LONG).show();
					} else {
						enableAll(true);
						Toast.makeText(ClaimYourNameActivity.this, getString(R.string.claim_name_act_unable_to_login_try_again), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					enableAll(true);
					Logger.v(TAG, e.getMessage(), e);
					Toast.makeText(ClaimYourNameActivity.this, getString(R.string.claim_name_act_unable_to_login_try_again), Toast.LENGTH_LONG).show();
				}
			}
		}).execute();
	}

	/**
	 * hideAll also hides txtChecking, which is the same view as claim_checking, so that view is
	 * shown again right after.
	 */
	public void showClaimProgress() {
		hideAll();
		findViewById(R.id.claim_pbar).setVisibility(View.VISIBLE);
		findViewById(R.id.claim_checking).setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves both buttons hidden. checkAvailability's callback decides afterwards which button
	 * reappears.
	 */
	public void stopClaimProgress() {
		hideAll();
		findViewById(R.id.claim_pbar).setVisibility(View.GONE);
		findViewById(R.id.claim_checking).setVisibility(View.GONE);
		txtCreate.setVisibility(View.VISIBLE);
	}

	public void onResult(Intent i, int requestCode, int resultCode) {
	}

	/**
	 * Used after a successful registration. It starts LinkAccountsActivity with LOGIN_FLOW set to
	 * true, then broadcasts the login action so that stacked instances finish, and also finishes
	 * this one.
	 */
	private void finishLogin_GoToSUL() {
		Intent mainIntent = new Intent(ClaimYourNameActivity.this, LinkAccountsActivity.class);
		mainIntent.setAction("ACTION_LOGIN");
		mainIntent.putExtra("LOGIN_FLOW", true);
		Logger.v("link accounts", "done");
		startActivity(mainIntent);
		Intent loginIntent = new Intent();
		loginIntent.setAction("com.quavovel.soundtracking.ACTION_LOGIN");
		LocalBroadcastManager.getInstance(ClaimYourNameActivity.this).sendBroadcast(loginIntent);
		finish();
	}

	/**
	 * Only a name that matches the regex is sent to the server. Otherwise a dialog explains the
	 * rules, and its OK button unlocks the form, which matters when the keyboard Done path locked
	 * it before calling here.
	 */
	public void checkAvailability(String inTxt) {
		if (validateName(inTxt)) {
			enableAll(false);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editUserName.getWindowToken(), 0);
			showClaimProgress();
			STRequest.isUsernameAvailable(this, inTxt, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					// The progress UI is cleared and the form unlocked before parsing, so both
					// happen even if the body fails to parse.
					stopClaimProgress();
					try {
						enableAll(true);
						boolean avail = (new JSONObject(resp.body)).getBoolean("available");
						// Available: only the available text and the Use button remain visible.
						// Taken: the taken message and the check button are shown so the user can
						// try another name.
						if (avail) {
							hideAll();
							textAvailable.setVisibility(View.VISIBLE);
							btnCheck.setVisibility(View.GONE);
							btnUseName.setVisibility(View.VISIBLE);
							// Editing the name again requires a new availability check
							editUserName.addTextChangedListener(new TextWatcher() {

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
							textTaken.setText(getString(R.string.claim_name_act_username_taken));
							textTaken.setVisibility(View.VISIBLE);
							btnCheck.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						// Fields were already re-enabled above. The check button is shown again so
						// the name can be rechecked.
						Logger.v(TAG, e.getMessage(), e);
						btnCheck.setVisibility(View.VISIBLE);
					}
				}
			}).execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.claim_name_act_use_valid_username_with_rules));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					enableAll(true);
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Hides both status texts and both action buttons. Every caller must re-show the elements it
	 * needs afterwards.
	 */
	public void hideAll() {
		textAvailable.setVisibility(View.GONE);
		textTaken.setVisibility(View.GONE);
		btnUseName.setVisibility(View.GONE);
		btnCheck.setVisibility(View.GONE);
		txtChecking.setVisibility(View.GONE);
	}

	/**
	 * String.matches requires the whole name to match the pattern from the string resources, not
	 * just part of it.
	 */
	public boolean validateName(String txt) {
		String regex = getString(R.string.claim_name_act_name_regex);
		return txt.matches(regex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.clear();
		return true;
	}

	@Override
	public void onKillLoginActivity() {
		finish();
	}

	/**
	 * Besides enabled, focusability and clickability are changed on the three edit fields, so a
	 * locked field can neither take focus nor receive typing while a request is pending.
	 */
	private void enableAll(boolean enable) {
		editUserEmail.setEnabled(enable);
		editUserEmail.setFocusable(enable);
		editUserEmail.setFocusableInTouchMode(enable);
		editUserEmail.setClickable(enable);
		editUserPassword.setEnabled(enable);
		editUserPassword.setFocusable(enable);
		editUserPassword.setFocusableInTouchMode(enable);
		editUserPassword.setClickable(enable);
		editUserName.setEnabled(enable);
		editUserName.setFocusable(enable);
		editUserName.setFocusableInTouchMode(enable);
		editUserName.setClickable(enable);
		btnCheck.setEnabled(enable);
		txtChecking.setEnabled(enable);
		txtCreate.setEnabled(enable);
		textTaken.setEnabled(enable);
		textAvailable.setEnabled(enable);
		btnUseName.setEnabled(enable);
		alreadyHaveAccount.setEnabled(enable);
		logInWithEmail.setEnabled(enable);
		forgotPasswordTxt.setEnabled(enable);
		claim_password_layout.setEnabled(enable);
		claim_name_layout.setEnabled(enable);
		claim_email_layout.setEnabled(enable);
	}
}
