/*
 * Entry screen offering sign-in with Foursquare, Facebook or Twitter, plus a FAQ link. Each row
 * starts a login with link mode off. On success, its listener turns on that provider's share flag
 * and PUSH_ENABLED, calls stopProgress, opens Main and finishes this screen. Twitter goes straight
 * to LoginTwitter.login, with a new client and the consumer key and secret read through getC.
 */
package com.quavovel.soundtracking.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.quavovel.soundtracking.Main;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.util.Util;
import com.sugree.twitter.Twitter;

public class LoginMain extends AccountsActivity {
	public static String TAG = "LoginMain";

	ViewGroup lgFourSquare, lgFacebook, lgTwitter;
	Button btnFaq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android accepts window features only before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_main_old);
		// Runs after setContentView so that the findViewById lookups in initUI find the rows.
		initUI();
	}

	public void initUI() {

		Util.movePbarRight(this);
		lgFourSquare = (ViewGroup) findViewById(R.id.foursquare_login);
		lgFourSquare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginMain.this.loginFoursquare(false,
						new OnLoginFinishedListener() {
							@Override
							public void onLogin() {
								Persist.setBoolean(LoginMain.this,
										"4SqShare", true);
								Persist.setBoolean(LoginMain.this,
										"PUSH_ENABLED", true);

								stopProgress();

								Intent mainIntent = new Intent(LoginMain.this,
										Main.class);
								startActivity(mainIntent);
								// Finishing removes the login screen, so Back from Main does not
								// return here.
								finish();
							}
						});
			}
		});

		lgFacebook = (ViewGroup) findViewById(R.id.facebook_login);
		lgFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginMain.this.loginFB(false, new OnLoginFinishedListener() {
					@Override
					public void onLogin() {
						Persist.setBoolean(LoginMain.this,
								"FBShare", true);
						Persist.setBoolean(LoginMain.this,
								"PUSH_ENABLED", true);
						stopProgress();

						Intent mainIntent = new Intent(LoginMain.this,
								Main.class);
						startActivity(mainIntent);
						finish();
					}
				});
			}
		});

		lgTwitter = (ViewGroup) findViewById(R.id.twitter_login);
		lgTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new Twitter client is built on each tap, so separate attempts share no client
				// state.
				Twitter tw = new Twitter(R.drawable.twitter_enabled);
				LoginTwitter.login(false, tw, LoginMain.this,
						new OnLoginFinishedListener() {
							@Override
							public void onLogin() {
								Log.d(TAG, "twitter onLogin");
								Persist.setBoolean(LoginMain.this,
										"TWShare", true);
								Persist.setBoolean(LoginMain.this,
										"PUSH_ENABLED", true);

								stopProgress();

								Intent mainIntent = new Intent(LoginMain.this,
										Main.class);
								startActivity(mainIntent);
								finish();
							}
						}, getC("TWITTER_CONSUMER_KEY"),
						getC("TWITTER_CONSUMER_SECRET"));
			}
		});

		btnFaq = (Button) findViewById(R.id.login_btn_faq);
		btnFaq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The FAQ address comes from getC and opens in whichever app handles ACTION_VIEW
				// for it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getC("STURL_FAQ")));
				startActivity(intent);
			}
		});
	}
}
