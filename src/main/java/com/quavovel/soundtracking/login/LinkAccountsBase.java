/*
 * Shows whether Facebook, Foursquare and Twitter are linked, and lets the user link the ones that
 * are not. onCreate calls initUI, which each subclass supplies to build its screen. updateUI then
 * binds the views, and for each provider it either shows the nickname with a share toggle or
 * checkmark, or makes the row start a login in link mode. A successful link stores that provider's
 * share flag as true and redraws through updateUI. When the intent action is
 * ACTION_FINISH_ONLOGIN, it also returns the provider's result code and finishes. Share choices
 * are kept through Persist under FBShare, TWShare and 4SqShare.
 */
package com.quavovel.soundtracking.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;

public abstract class LinkAccountsBase extends AccountsActivity {

	TextView nameFacebook, nameFoursquare, nameTwitter, linkFacebook,
			linkFoursquare, linkTwitter;
	ToggleButton toggleFacebook, toggleFoursquare, toggleTwitter;
	ViewGroup rowFacebook, rowFoursquare, rowTwitter;
	ImageView imgCheckFacebook, imgCheckFoursquare, imgCheckTwitter;
	/**
	 * Chooses the mode. When true, each linked provider shows a checkmark and never its toggle;
	 * when false, it shows a share toggle and never a checkmark.
	 */
	public boolean isLinkAccounts;
	/**
	 * Intent action that makes this screen set a result code and finish right after a successful
	 * link, rather than stay open.
	 */
	public static final String ACTION_FINISH_ONLOGIN = "ACTION_FINISH_ONLOGIN";

	/**
	 * Result codes sent back under ACTION_FINISH_ONLOGIN, one per provider, so the caller can tell
	 * which account was just linked.
	 */
	public static final int RES_FB = 0;
	public static final int RES_4SQ = 1;
	public static final int RES_TW = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	/**
	 * Called once from onCreate, after super.onCreate; each subclass does its own screen setup
	 * here.
	 */
	public abstract void initUI();

	/**
	 * Rebuilds the whole screen from the current link state, and the login callbacks call it again
	 * after each link. updateStatus runs before any of the linked or active flags below are read,
	 * and the views are looked up again on every call.
	 */
	public void updateUI() {
		updateStatus(this);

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
		rowFoursquare = (ViewGroup) findViewById(R.id.settings_row_foursquare);
		rowTwitter = (ViewGroup) findViewById(R.id.settings_row_twitter);

		imgCheckFacebook = (ImageView) findViewById(R.id.settings_check_facebook);
		imgCheckFoursquare = (ImageView) findViewById(R.id.settings_check_foursquare);
		imgCheckTwitter = (ImageView) findViewById(R.id.settings_check_twitter);

		// Hides the element the current mode never uses; the linked branches below bring back only
		// the other one. For example, in link mode with Facebook linked, the toggle is hidden here
		// and the checkmark is shown again in the Facebook branch.
		if (!isLinkAccounts) {
			imgCheckFacebook.setVisibility(View.GONE);
			imgCheckFoursquare.setVisibility(View.GONE);
			imgCheckTwitter.setVisibility(View.GONE);
		}
		else {
			toggleFacebook.setVisibility(View.GONE);
			toggleFoursquare.setVisibility(View.GONE);
			toggleTwitter.setVisibility(View.GONE);
		}

		// Linked: show the nickname, hide the link label and make the row not clickable.
		if (isFacebookLinked) {
			nameFacebook.setVisibility(View.VISIBLE);
			nameFacebook.setText(extractName("facebook"));
			rowFacebook.setClickable(false);
			linkFacebook.setVisibility(View.GONE);
			if (isLinkAccounts) {
				imgCheckFacebook.setVisibility(View.VISIBLE);
			}
			else {
				toggleFacebook.setVisibility(View.VISIBLE);
			}
			// The toggle starts from the stored active state, and its listener writes every change
			// straight to FBShare.
			if (isFacebookActive)
				toggleFacebook.setChecked(true);
			toggleFacebook
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								Persist.setBoolean(LinkAccountsBase.this,
										"FBShare", true);
							else
								Persist.setBoolean(LinkAccountsBase.this,
										"FBShare", false);
						}
					});
		}
		else {
			// Not linked: only the link label shows, and tapping the row starts a Facebook login
			// with link set to true.
			nameFacebook.setVisibility(View.GONE);
			imgCheckFacebook.setVisibility(View.GONE);
			toggleFacebook.setVisibility(View.GONE);
			linkFacebook.setVisibility(View.VISIBLE);
			rowFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginFB(true, new OnLoginFinishedListener() {
						@Override
						public void onLogin() {
							// After a link, sharing for this provider starts on and the screen is
							// redrawn, now through the linked branch.
							hideModalProgress();
							Persist.setBoolean(LinkAccountsBase.this,
									"FBShare", true);
							updateUI();
							// The null check comes first because an intent may carry no action.
							if (getIntent().getAction() != null
									&& getIntent().getAction().equals(
											ACTION_FINISH_ONLOGIN)) {
								setResult(RES_FB);
								finish();
							}
						}
					});
				}
			});
		}

		// Twitter follows the same steps as Facebook, using TWShare and RES_TW.
		if (isTwitterLinked) {
			nameTwitter.setVisibility(View.VISIBLE);
			nameTwitter.setText(extractName("twitter"));
			linkTwitter.setVisibility(View.GONE);
			rowTwitter.setClickable(false);
			if (isLinkAccounts) {
				imgCheckTwitter.setVisibility(View.VISIBLE);
			}
			else {
				toggleTwitter.setVisibility(View.VISIBLE);
			}
			if (isTwitterActive)
				toggleTwitter.setChecked(true);
			toggleTwitter
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								Persist.setBoolean(LinkAccountsBase.this,
										"TWShare", true);
							else
								Persist.setBoolean(LinkAccountsBase.this,
										"TWShare", false);
						}
					});
		}
		else {
			nameTwitter.setVisibility(View.GONE);
			imgCheckTwitter.setVisibility(View.GONE);
			toggleTwitter.setVisibility(View.GONE);
			linkTwitter.setVisibility(View.VISIBLE);
			rowTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginTwitter(true, new OnLoginFinishedListener() {
						@Override
						public void onLogin() {
							hideModalProgress();
							Persist.setBoolean(LinkAccountsBase.this,
									"TWShare", true);
							updateUI();
							if (getIntent().getAction() != null
									&& getIntent().getAction().equals(
											ACTION_FINISH_ONLOGIN)) {
								setResult(RES_TW);
								finish();
							}
						}
					});
				}
			});
		}

		// Foursquare follows the same steps, using 4SqShare and RES_4SQ; here the row's click
		// listener is also removed.
		if (isFoursquareLinked) {
			rowFoursquare.setClickable(false);
			nameFoursquare.setVisibility(View.VISIBLE);
			nameFoursquare.setText(extractName("foursquare"));
			rowFoursquare.setOnClickListener(null);
			linkFoursquare.setVisibility(View.GONE);
			if (isLinkAccounts) {
				imgCheckFoursquare.setVisibility(View.VISIBLE);
			}
			else {
				toggleFoursquare.setVisibility(View.VISIBLE);
			}
			if (isFoursquareActive)
				toggleFoursquare.setChecked(true);
			toggleFoursquare
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								Persist.setBoolean(LinkAccountsBase.this,
										"4SqShare", true);
							else
								Persist.setBoolean(LinkAccountsBase.this,
										"4SqShare", false);
						}
					});
		}
		else {
			nameFoursquare.setVisibility(View.GONE);
			imgCheckFoursquare.setVisibility(View.GONE);
			toggleFoursquare.setVisibility(View.GONE);
			linkFoursquare.setVisibility(View.VISIBLE);
			rowFoursquare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginFoursquare(true, new OnLoginFinishedListener() {
						@Override
						public void onLogin() {
							hideModalProgress();
							Persist.setBoolean(LinkAccountsBase.this,
									"4SqShare", true);
							updateUI();
							if (getIntent().getAction() != null
									&& getIntent().getAction().equals(
											ACTION_FINISH_ONLOGIN)) {
								setResult(RES_4SQ);
								finish();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * extract a name from credentials Object.
	 * 
	 * @return nickname of the provider.
	 */
	public String extractName(String provider) {
		// Looks up the credentials cached under the given provider key and returns their nickname
		// field.
		return Persist.getCacheCredentials(this, provider).getString("nickname");
	}
}
