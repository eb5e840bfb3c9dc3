/*
 * Draws the Facebook, Twitter and Foursquare rows of an accounts screen and keeps them in step
 * with link results. Subclasses supply the layout in initUI, and updateUI then sets each row from
 * the linked and active flags of AccountsActivity. A linked row shows the cached nickname with
 * either a check mark (link mode) or a share toggle (settings mode), while an unlinked row becomes
 * a tap target for authentication. In settings mode, refreshAccounts also fetches the account's
 * authentications from the server and fills the inner name views. After a successful link,
 * onAuthSuccess either returns a result and closes the screen or redraws the rows.
 */
package com.quavovel.soundtracking.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.activities.FacebookSettingsActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LinkAccountsBase extends AccountsActivity {
	public static final String TAG = "LinkAccountsBase";
	public static final int RES_REAUTHED = 3;

	/**
	 * True shows check marks for linked services and hides the share toggles. False hides the
	 * checks, shows the toggles and asks the server for the account list.
	 */
	public boolean isLinkAccounts;

	TextView linkFacebook, linkFoursquare, linkTwitter;
	TextView nameFacebook, nameFoursquare, nameTwitter;
	ToggleButton toggleFacebook, toggleFoursquare, toggleTwitter;
	ViewGroup rowFacebook, rowFBSettings, rowFoursquare, rowTwitter;
	ImageView imgCheckFacebook, imgCheckFoursquare, imgCheckTwitter;
	public final static String ACTION_TRIGGER_FB_AUTH = "ACTION_TRIGGER_FB_AUTH";
	public final static String ACTION_FINISH_ONLOGIN = "ACTION_FINISH_ONLOGIN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initUI runs first because subclasses set the layout there; LinkAccountsActivity also
		// calls updateUI from it.
		initUI();

		// ACTION_TRIGGER_FB_AUTH starts Facebook linking as soon as the screen opens. The provider
		// is kept in mAuthProvider, which onAuthSuccess later reads for its event name and result
		// code.
		if(getIntent().getAction() != null &&
				getIntent().getAction().equals(ACTION_TRIGGER_FB_AUTH)) {
			mAuthProvider = new AuthProvider(AuthProvider.Type.FACEBOOK, AuthProvider.Mode.LINK_ACCOUNT);
			triggerAuthForLogin(this, mAuthProvider);
		}
	}

	public abstract void initUI();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clearing after the superclass has filled the menu leaves this screen with no option
		// items.
		menu.clear();
		return true;
	}

	public void updateUI() {
		// updateStatus runs before any of the linked or active flags below are read.
		updateStatus(this);
		
		// The views are looked up again on every call, because updateUI also runs after each
		// successful link.
		toggleFacebook = (ToggleButton) findViewById(R.id.settings_toggle_facebook);
		toggleFoursquare = (ToggleButton) findViewById(R.id.settings_toggle_foursquare);
		toggleTwitter = (ToggleButton) findViewById(R.id.settings_toggle_twitter);
		nameFacebook = (TextView) findViewById(R.id.settings_name_facebook);
		nameFoursquare = (TextView) findViewById(R.id.settings_name_foursquare);
		nameTwitter = (TextView) findViewById(R.id.settings_name_twitter);
		linkFacebook = (TextView) findViewById(R.id.settings_link_facebook);
		linkFoursquare = (TextView) findViewById(R.id.settings_link_foursquare);
		linkTwitter = (TextView) findViewById(R.id.settings_link_twitter);
		rowFacebook = (ViewGroup) findViewById(R.id.settings_row_facebook);
		rowFBSettings = (ViewGroup) findViewById(R.id.fb_extra_settings);
		rowFoursquare = (ViewGroup) findViewById(R.id.settings_row_foursquare);
		rowTwitter = (ViewGroup) findViewById(R.id.settings_row_twitter);
		imgCheckFacebook = (ImageView) findViewById(R.id.settings_check_facebook);
		imgCheckFoursquare = (ImageView) findViewById(R.id.settings_check_foursquare);
		imgCheckTwitter = (ImageView) findViewById(R.id.settings_check_twitter);
		// Each row's tag holds an AuthProvider for its own service in LINK_ACCOUNT mode.
		rowFoursquare.setTag(new AuthProvider(AuthProvider.Type.FOURSQUARE,
				AuthProvider.Mode.LINK_ACCOUNT));
		rowTwitter.setTag(new AuthProvider(AuthProvider.Type.TWITTER,
				AuthProvider.Mode.LINK_ACCOUNT));
		rowFacebook.setTag(new AuthProvider(AuthProvider.Type.FACEBOOK,
				AuthProvider.Mode.LINK_ACCOUNT));
		// Settings mode also asks the server for the accounts, which fills the inner name views
		// asynchronously.
		if (!isLinkAccounts) {
			imgCheckFacebook.setVisibility(View.GONE);
			imgCheckFoursquare.setVisibility(View.GONE);
			imgCheckTwitter.setVisibility(View.GONE);
			refreshAccounts();

		} else {
			// Hide the toggle if it's link account
			toggleFacebook.setVisibility(View.GONE);
			toggleFoursquare.setVisibility(View.GONE);
			toggleTwitter.setVisibility(View.GONE);
		}

		// Facebook display logic
		if (isFacebookLinked) {

			nameFacebook.setVisibility(View.VISIBLE);
			nameFacebook.setText(extractName("facebook"));
			rowFacebook.setClickable(false);
			
			// When the intent carries LOGIN_FLOW, the Facebook settings row stays hidden;
			// otherwise tapping it opens FacebookSettingsActivity.
			if (getIntent() != null && getIntent().hasExtra("LOGIN_FLOW")) {
				rowFBSettings.setVisibility(View.GONE);
			} else {
				rowFBSettings.setVisibility(View.VISIBLE);
			}

			linkFacebook.setVisibility(View.GONE);
			if (!isLinkAccounts) {
				toggleFacebook.setVisibility(View.VISIBLE);
			} else {
				imgCheckFacebook.setVisibility(View.VISIBLE);
			}
			// This only turns the toggle on; for an inactive service the toggle keeps whatever
			// state it already had.
			if (isFacebookActive) {
				toggleFacebook.setChecked(true);
			}
			// Each flip stores the new state under FBShare in Persist. The Twitter and Foursquare
			// toggles below do the same under TWShare and 4SqShare.
			toggleFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						Persist.setBoolean(LinkAccountsBase.this, "FBShare",
								true);
					} else {
						Persist.setBoolean(LinkAccountsBase.this, "FBShare",
								false);
					}
				}
			});
			
			rowFBSettings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LinkAccountsBase.this,  FacebookSettingsActivity.class);
					startActivity(i);
				}
			});

		} else {
			// An unlinked row becomes the tap target for starting authentication, and the link
			// label is shown in place of the name, check and toggle.
			rowFacebook.setOnClickListener(mAuthButtonClickListener);
			nameFacebook.setVisibility(View.GONE);
			imgCheckFacebook.setVisibility(View.GONE);
			toggleFacebook.setVisibility(View.GONE);
			linkFacebook.setVisibility(View.VISIBLE);
			rowFBSettings.setVisibility(View.GONE);

		}

		// Twitter display logic
		if (isTwitterLinked) {
			nameTwitter.setVisibility(View.VISIBLE);
			nameTwitter.setText(extractName("twitter"));
			linkTwitter.setVisibility(View.GONE);
			rowTwitter.setClickable(false);
			if (isLinkAccounts) {
				imgCheckTwitter.setVisibility(View.VISIBLE);
			} else {
				toggleTwitter.setVisibility(View.VISIBLE);
			}
			if (isTwitterActive) {
				toggleTwitter.setChecked(true);
			}

			toggleTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						Persist.setBoolean(LinkAccountsBase.this, "TWShare",
								true);
					} else {
						Persist.setBoolean(LinkAccountsBase.this, "TWShare",
								false);
					}
				}
			});

		} else {
			rowTwitter.setOnClickListener(mAuthButtonClickListener);

			nameTwitter.setVisibility(View.GONE);
			imgCheckTwitter.setVisibility(View.GONE);
			toggleTwitter.setVisibility(View.GONE);
			linkTwitter.setVisibility(View.VISIBLE);

		}

		// Foursquare display logic
		if (isFoursquareLinked) {
			rowFoursquare.setClickable(false);
			nameFoursquare.setVisibility(View.VISIBLE);
			nameFoursquare.setText(extractName("foursquare"));
			// Unlike the other linked rows, the Foursquare row also has its click listener
			// removed.
			rowFoursquare.setOnClickListener(null);
			linkFoursquare.setVisibility(View.GONE);
			if (isLinkAccounts) {
				imgCheckFoursquare.setVisibility(View.VISIBLE);
			} else {
				toggleFoursquare.setVisibility(View.VISIBLE);
			}
			if (isFoursquareActive) {
				toggleFoursquare.setChecked(true);
			}
			toggleFoursquare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						Persist.setBoolean(LinkAccountsBase.this, "4SqShare",
								true);
					} else {
						Persist.setBoolean(LinkAccountsBase.this, "4SqShare",
								false);
					}
				}
			});
		} else {
			rowFoursquare.setOnClickListener(mAuthButtonClickListener);
			nameFoursquare.setVisibility(View.GONE);
			imgCheckFoursquare.setVisibility(View.GONE);
			toggleFoursquare.setVisibility(View.GONE);
			linkFoursquare.setVisibility(View.VISIBLE);
		}
	}

	public void refreshAccounts() {
		// The request is made for the id stored under "id" in Persist.
		String myId = Persist.getString(this, "id");
		STRequest.getFullAccountInfo(this, myId,
				new STRequest.OnFinishListener() {

					@Override
					public void onFinish(STResponse resp) {
						// Progress stops before the null check, so it also ends when no response
						// arrives.
						stopProgress();
						if (resp == null) {
							return;
						}
						try {
							JSONObject jr = new JSONObject(resp.body);
							if (jr.has("user")) {
								JSONObject user = jr.getJSONObject("user");
								if (user.has("authentications")) {
									JSONArray auths = user
											.getJSONArray("authentications");
									// For each authentication entry, the matching service's inner
									// view is shown, its placeholder text is hidden and its name
									// is set. For example, {"provider":"twitter","name":"x"} shows
									// the Twitter block with "x". Providers other than these three
									// are skipped.
									for (int i = 0; i < auths.length(); i++) {
										Logger.v(TAG,"auths");
										JSONObject jo = auths.getJSONObject(i);
										// getString throws when provider or name is missing; the
										// catch below then ends the loop, so later entries are not
										// shown.
										String provider = jo
												.getString("provider");
										String name = jo.getString("name");

										if (provider.equals("facebook")) {
											findViewById(R.id.settings_inner_facebook)
													.setVisibility(
															View.VISIBLE);
											findViewById(R.id.settings_txt_facebook)
													.setVisibility(View.GONE);

											TextView nameText = (TextView) findViewById(R.id.settings_name_facebook);
											nameText.setText(name);

										} else if (provider
												.equals("foursquare")) {
											findViewById(R.id.settings_inner_foursquare)
													.setVisibility(
															View.VISIBLE);
											findViewById(R.id.settings_txt_foursquare)
													.setVisibility(View.GONE);
											TextView nameText = (TextView) findViewById(R.id.settings_name_foursquare);
											nameText.setText(name);

										}

										if (provider.equals("twitter")) {
											findViewById(R.id.settings_inner_twitter)
													.setVisibility(
															View.VISIBLE);
											findViewById(R.id.settings_txt_twitter)
													.setVisibility(View.GONE);
											TextView nameText = (TextView) findViewById(R.id.settings_name_twitter);
											nameText.setText(name);
										}
									}
								}
							}
						} catch (JSONException e) {
							Logger.d(TAG,e.getMessage(),e);
						}
					}
				}).execute();
	}

	public String extractName(String provider) {
		// Reads the nickname from the credentials cached under the provider key, such as
		// "twitter", the key AuthTwitter uses when it caches credentials.
		return Persist.getCacheCredentials(this, provider).getString("nickname");
	}

	@Override
	public void onAuthSuccess() {
		super.onAuthSuccess();
		// mAuthProvider must be set before success arrives: its name labels the event, and its
		// result_code becomes the activity result.
		Instrumentation.fireKeyValue("user linked an account", "which_account", mAuthProvider.name);
		// With ACTION_FINISH_ONLOGIN, the caller receives the provider's result code and this
		// screen closes; otherwise the rows are redrawn to show the new link.
		if (getIntent().getAction() != null && getIntent().getAction().equals(ACTION_FINISH_ONLOGIN)) {
			setResult(mAuthProvider.result_code);
			finish();
		} else {
			updateUI();
		}
	}
}
