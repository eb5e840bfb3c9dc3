/*
 * Shows a four-row settings menu under a build label. Each row opens, through the parent activity,
 * the activity at the same index in activities. The terms row also gets a web URL carrying the
 * stored access token.
 */
package com.quavovel.soundtracking;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.adapters.ImageListAdapter;
import com.quavovel.soundtracking.io.Persist;

public class MoreSettingsActivity extends BaseSoundTrackingActivity {

	Class<?>[] activities;
	TextView txtBuild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_settings);
		
		txtBuild = (TextView)findViewById(R.id.more_settings_txt_build);
		ListView list = (ListView)findViewById(R.id.more_settings_list);
		
		// If the package lookup throws, both values stay empty and the label reads "Build:  r".
		String versionNumber = "";
		String versionCode = "";
		try
		{
			versionNumber = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode + "";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("BaseSoundTrackingActivity", e.getMessage(), e);
		}
		// For example, versionName "2.1" and versionCode 14 give "Build: 2.1 r14".
		String buildTxt = "Build: " + versionNumber + " r" + versionCode;
		
		// images, texts and activities are parallel arrays. Row n shows images[n] and texts[n] and
		// opens activities[n], so all three must keep the same length and order.
		int[] images = { R.drawable.settings_user,
				 R.drawable.settings_group,
				 R.drawable.two_gears,
				 R.drawable.book};
		String[] texts = {"My Profile", "Find Friends", "Settings", "ToS & Privacy Policy"};
		
		activities = new Class<?>[] {
				ProfileActivity.class, FindFriendsActivity.class,
				SettingsActivity.class, WebViewActivity.class
		};
		
		String buildVer = getString(R.string.build_env);
		// Any build_env other than exactly "PRODUCTION" is appended, so "DEV" turns the label into
		// "Build: 2.1 r14 DEV BUILD!".
		if(!buildVer.equals("PRODUCTION")) {
			buildTxt = buildTxt + " " + buildVer + " BUILD!";
		}
		txtBuild.setText(buildTxt);
 
		ImageListAdapter ila = new ImageListAdapter(this, images, texts);
		list.setAdapter(ila);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				if(pos != 4) {
					// pos indexes activities directly, so moving a row in one array without the
					// others opens the wrong screen.
					Intent intent = new Intent(MoreSettingsActivity.this, activities[pos]);
	            	if(activities[pos] == WebViewActivity.class) {
	            		String authToken = Persist.getAccessToken(MoreSettingsActivity.this);
	            		// The terms URL is the STURL_TOS value followed by the access token as the
	            		// auth_token query parameter.
	            		intent.putExtra(WebViewActivity.WEBVIEW_URL, getC("STURL_TOS")+"?auth_token="+authToken);
	            	}
					// The intent goes to the parent activity's startChildActivity rather than to
					// this activity's startActivity.
					getParentActivity().startChildActivity("", intent);
				}
			}
		});
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode)
	{
		
	}
    
}
