/*
 * Shows four ways to invite friends (SMS, email, Facebook, Twitter) and sends each tap to its own
 * sharing path. onCreate calls init() before it attaches any click listener, so the SMS and
 * Twitter texts exist before a handler reads them. Facebook and Twitter first need stored access.
 * Without it the user goes to SettingsActivity for a result, and onActivityResult only logs the
 * returned action, so the invite does not resume by itself. The email text is built fresh on each
 * tap.
 */
package com.quavovel.soundtracking.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.ui.PreviewStateButton;
import com.quavovel.soundtracking.ui.TextEntryDialog;
import com.quavovel.soundtracking.util.Logger;

public class InviteFriendsActivity extends STActivity implements View.OnClickListener {

	public static final String TAG = "InviteFriendsActivity";
	public static final int REQ_INVITE_SMS = 1;
	public static final int REQ_INVITE_FB = 2;
	public static final int REQ_INVITE_TW = 3;
	public static final int REQ_CONTACT_PICKER_RESULT = 4;
	protected static final int DIALOG_INVITE_FRIENDS = 0;
	private WebDialog mWebDialog;
	private String mUserName;
	private String mInviteSmsString;
	private String mInviteTwitterString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller can ask for a bottom-to-top entry animation; when the extra is missing it
		// defaults to false and the default transition is used.
		final boolean animate = this.getIntent().getBooleanExtra("com.quavovel.soundtracking.ANIMATE", false);
		if (animate)
	         overridePendingTransition(R.anim.translate_in_bottom_to_top, R.anim.do_nothing_animation);
		setContentView(R.layout.invite_friends);
		initViewUtils();
		init();
		stopProgress();
		
		findViewById(R.id.txt_invite_sms).setOnClickListener(this);
		findViewById(R.id.txt_invite_email).setOnClickListener(this);
		findViewById(R.id.txt_invite_fb).setOnClickListener(this);
		findViewById(R.id.txt_invite_tw).setOnClickListener(this);
	}
	


	/**
	 * The persisted username is used only if TextUtils.isGraphic accepts it; null, empty or
	 * whitespace-only values such as "  " fall back to the current user's name.
	 */
	private void init() {
		mUserName = Persist.getString(this, "USERNAME");
		if(!TextUtils.isGraphic(mUserName))
			mUserName = UserSingleton.getMe().username;
		
		// Each default template gets the resolved username through String.format.
		String smsDefault = String.format(getString(R.string.invite_sms_default), mUserName);
		String twitterDefault = String.format(getString(R.string.invite_twitter_default), mUserName);

		// Any persisted custom text of length above zero wins over the default, even if it is only
		// spaces; an empty stored string selects the default.
		mInviteSmsString = Persist.getString(this, "INVITE_TEXT_SMS").length() > 0 ? Persist.getString(this, "INVITE_TEXT_SMS") : smsDefault;
		mInviteTwitterString =  Persist.getString(this, "INVITE_TEXT_TWITTER").length() > 0 ? Persist.getString(this, "INVITE_TEXT_TWITTER") : twitterDefault;
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		getSupportActionBar().setTitle(getString(R.string.invite_friends));
	}
	

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	
	public void onClick(View v) {
	    switch (v.getId()) {

	    case R.id.txt_invite_sms:

	    	
	    	try{
	    		doSMSInvite();
	    		
	    	}catch(ActivityNotFoundException e){
	    		Toast.makeText(this, getString(R.string.device_not_support_texts), Toast.LENGTH_LONG).show();
	    	}
	    	
	        break;
	    case R.id.txt_invite_email:
	    	try{
	    		doEmailInvite();
	    	}catch(ActivityNotFoundException e){
	    		Toast.makeText(this, getString(R.string.device_has_no_email_support), Toast.LENGTH_LONG).show();
	    	}

	        break;
	        
	    case R.id.txt_invite_fb:

	    	// When there is no Facebook access, the settings screen is opened with the
	    	// FROM_PREVIEW flag and REQ_INVITE_FB; the later result is only logged.
	    	if(Persist.hasFbAccess(this)){
	    		doFacebookInvite();
	    	}else{
	    		Intent i = new Intent(this, SettingsActivity.class);
	    		i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
	    		startActivityForResult(i, REQ_INVITE_FB );
	    	}
	        break;
	        
	    case R.id.txt_invite_tw:

	    	if(Persist.hasTwitterAccess(this)){
	    		doTwitterInvite();
	    	}else{
	    		Intent i = new Intent(this, SettingsActivity.class);
	    		i.putExtra(PreviewStateButton.FROM_PREVIEW, true);
	    		startActivityForResult(i, REQ_INVITE_TW);
	    	}

	        break;

	        
		 default: 
			 break;
	    }
	}

	
	private void doFacebookInvite() {
		
	    // First the active session is reused, then a cached one is tried. Only if neither is open
	    // does openActiveSession show the login UI. Its callback can fire for several states, but
	    // the dialog is shown only once the session is opened.
	    Session session = Session.getActiveSession();
	    if (session == null) {
	        session = Session.openActiveSessionFromCache(this);
	    }

	    if ( session != null  && session.isOpened()) {
	    	showFacebookDialog( session );


	    } else {
	        Session.openActiveSession(this, true, new Session.StatusCallback() {

	            public void call(Session session, SessionState state, Exception exception) {
	            	
	            	if( session != null && session.isOpened()){
	            		showFacebookDialog( session);
	            	}
	            }
	        });
	    }
	}
	
	private void showFacebookDialog(Session session){
		
		

		Bundle fbParams = new Bundle();
	     fbParams.putString("message", "SoundTracking");
	
	     
	    // The requests dialog carries a fixed message parameter and is kept in mWebDialog.
	    mWebDialog = (new WebDialog.RequestsDialogBuilder(this, session, fbParams))
	            .build();
	    // The listener toasts on every completion; neither values nor error is inspected.
	    mWebDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                    public void onComplete(Bundle values,
	                        FacebookException error) {

	                    	Toast.makeText(InviteFriendsActivity.this, "Invite Shared", Toast.LENGTH_SHORT).show();
	                    }

	    });
	    
	    mWebDialog.show();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // data can be null when the settings screen returns without an intent; the resulting
        // NullPointerException is caught and printed instead of crashing.
        try{
        	Logger.e(TAG, data.getAction() );
        }catch(NullPointerException e){
        	e.printStackTrace();
        }
        
       
	}
	
	private void doEmailInvite() {
		//launch email app
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "", null));
		
		// The body is the non-empty persisted email text or the default string, then a blank line,
		// then a profile address ending in UserSingleton's username rather than mUserName.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Follow me on SoundTracking");
		emailIntent.putExtra( Intent.EXTRA_TEXT,  "" + (Persist.getString(this, "INVITE_TEXT_EMAIL").length() > 0 ? Persist.getString(this, "INVITE_TEXT_EMAIL") : getString(R.string.invite_email_default)) + 
																	
																"\n\n https://www.app.example/users/" 
																+ UserSingleton.getMe().username);
		startActivity(emailIntent);
		
	}
	
	
	@SuppressLint("NewApi")
	private void doSMSInvite(){
			try{
				
				// Above API 18 the text goes out as a plain-text ACTION_SEND, pinned to the
				// default SMS app when one is reported. When none is reported, any app that
				// handles text/plain may take it. Older versions use an sms: URI with the sms_body
				// extra instead.
				if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
					String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, mInviteSmsString);

					if (defaultSmsPackageName != null) {
						sendIntent.setPackage(defaultSmsPackageName);
					}
   
				    startActivity(sendIntent);
				    
				}else{
					
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse("sms:"));
					sendIntent.putExtra("sms_body", mInviteSmsString);
					startActivity(sendIntent);
				}
				
		       
			}catch (ActivityNotFoundException activityException) {
				//no app can handle the SMS intent
				Toast.makeText(this, getString(R.string.sms_app_not_found), Toast.LENGTH_SHORT).show();
			}
	}

	private void doTwitterInvite() {
		
		// The TextEntryDialog is of type INVITE and prefilled with mInviteTwitterString.
		TextEntryDialog shareDialog = new TextEntryDialog(this, "Twitter", mInviteTwitterString, null, "twitter", R.style.dialog, null, TextEntryDialog.Type.INVITE);
		shareDialog.show();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int sel = item.getItemId();
		switch(sel){
		// The home button closes this screen by finishing it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	
}
