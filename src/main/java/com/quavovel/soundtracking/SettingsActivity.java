/*
 * Settings screen built on LinkAccountsBase: initUI lays out rows for logging out, managing
 * notifications in a web view, and push settings, then calls updateUI. Launching it with the
 * ACTION_LOGOUT action logs out of all accounts as soon as it is created. The two notification
 * rows open their screens as children of the parent TabGroupActivity.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quavovel.soundtracking.activitygroups.TabGroupActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.login.LinkAccountsBase;

public class SettingsActivity extends LinkAccountsBase {
	public static final String TAG = "SettingsActivity";

	ViewGroup layoutPush;
	ViewGroup layoutManage;
	
	public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
	
	ViewGroup btnLogout;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The null checks allow an intent without an action; only an exact ACTION_LOGOUT match
	    // triggers the logout.
	    if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(ACTION_LOGOUT)) {
	        logoutAll();
	    }
		

	}

    @Override
    public void initUI() {
    	// Clears the base class's isLinkAccounts flag before the layout is built.
    	isLinkAccounts = false;
           // Requested before setContentView, which the window feature call requires.
           requestWindowFeature(Window.FEATURE_NO_TITLE);
           setContentView(R.layout.settings);
            
           btnLogout = (ViewGroup)findViewById(R.id.settings_layout_logout);
           btnLogout.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   logoutAll();
            }
           });
            layoutManage = (ViewGroup)findViewById(R.id.settings_layout_manage);
            layoutManage.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View v) {
                        Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
                        String authToken = Persist.getAccessToken(SettingsActivity.this);
                        // The web page is authorised by passing the stored access token as the
                        // auth_token query parameter.
                        String url = getC("STURL_MANAGE_NOTIFICATIONS")+"/notification_settings?"+"auth_token="+authToken;
                        // the token is left out of the log
                        Log.d(TAG, getC("STURL_MANAGE_NOTIFICATIONS")+"/notification_settings");
						i.putExtra(WebViewActivity.WEBVIEW_URL, url);
					((TabGroupActivity) getParent()).startChildActivity("manage notif", i);
                   }
            });
		
    		layoutPush = (ViewGroup)findViewById(R.id.settings_layout_push);
    		layoutPush.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SettingsActivity.this, PushSettingsActivity.class);
					((TabGroupActivity) getParent()).startChildActivity("manage notif", i);

				}
			});
           // Runs only after every row is wired; updateUI comes from the base class.
           updateUI();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
	}


	
	
}
