/*
 * Shows the signed-out screen, where initUI tags four views with an AuthProvider each, wires them
 * to the inherited mAuthButtonClickListener, and staggers the slide-in of the three provider
 * buttons. The activity can be finished from outside in two ways: Main calls onKillLoginActivity
 * on the reference registered through Main.addLoginActivity, or any local broadcast with the
 * ACTION_LOGIN action arrives. onDestroy undoes both registrations. A successful sign-in starts
 * Main with the provider's signup value and closes this screen, and a launching intent carrying
 * the LAUNCH_FOURSQUARE_AUTH extra starts that sign-in as soon as the screen is created.
 */
package com.quavovel.soundtracking.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.actionbarsherlock.view.Menu;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.KillLoginActivityInterface;
import com.quavovel.soundtracking.fragments.STSlideshowFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.ui.STButton;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.STUtils;

public class LoginActivity extends AccountsActivity implements KillLoginActivityInterface, OnAuthFinishedListener
{
    public static String   TAG = "LoginActivity";

    private STButton       btnFacebook, btnFourSquare, btnTwitter;
    private STTextView     txtEmailAddress, txtTakeTour;
    private BroadcastReceiver loginReciever = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Clearing after the superclass call leaves the login screen with an empty options menu,
        // while returning true still lets that empty menu be shown.
        menu.clear();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Any such broadcast finishes the screen, whatever extras the intent carries.
        loginReciever = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	finish();
    	    }
    	};
    	
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.quavovel.soundtracking.ACTION_LOGIN");
    	// Only broadcasts sent through the same LocalBroadcastManager reach this receiver, and
    	// onDestroy unregisters it.
    	LocalBroadcastManager.getInstance(this).registerReceiver(loginReciever, intentFilter);
        
        stopProgress();
        setContentView(R.layout.login_main);     
        // Main holds this reference until onDestroy removes it, so a logged-in launch handled in
        // Main can close this screen.
        Main.addLoginActivity(this);
        Persist.setDefaultPreferences(this);
        initUI();
        
        // auto-launch the foursquare auth flow when the launching intent asks for it
        if(getIntent() != null && getIntent().hasExtra("com.quavovel.soundtracking.LAUNCH_FOURSQUARE_AUTH")){
        	// Kept in the inherited mAuthProvider field, which onAuthSuccess later reads for the
        	// signup value.
        	mAuthProvider = new AuthProvider(AuthProvider.Type.FOURSQUARE, AuthProvider.Mode.SIGN_IN);
            triggerAuthForLogin(this, mAuthProvider);
        }
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
	    if(loginReciever != null){
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReciever);
	    }
	    Main.removeLoginActivity(this);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        hideModalProgress();
    }

     public void initUI(){
         btnFourSquare = (STButton)findViewById(R.id.foursquare_login);
         btnFacebook = (STButton)findViewById(R.id.facebook_login);
         btnTwitter = (STButton)findViewById(R.id.twitter_login);
         txtEmailAddress = (STTextView)findViewById(R.id.email_signup_button);
         txtTakeTour =(STTextView)findViewById(R.id.take_tour_text);

         // Must come after the lookups above, because it hides and animates those button fields.
         animateLoginButtons();

         // The four tags differ only in provider type, all in SIGN_IN mode, so the tag is the only
         // per-view data given to the one shared click listener.
         btnFacebook.setTag(new AuthProvider(AuthProvider.Type.FACEBOOK, AuthProvider.Mode.SIGN_IN));
         btnFourSquare.setTag(new AuthProvider(AuthProvider.Type.FOURSQUARE, AuthProvider.Mode.SIGN_IN));
         btnTwitter.setTag(new AuthProvider(AuthProvider.Type.TWITTER, AuthProvider.Mode.SIGN_IN));
         txtEmailAddress.setTag(new AuthProvider(AuthProvider.Type.EMAIL, AuthProvider.Mode.SIGN_IN));

         // ORing keeps the existing paint flags and adds only the underline.
         txtEmailAddress.setPaintFlags(txtEmailAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

         btnFourSquare.setOnClickListener(mAuthButtonClickListener);
         btnTwitter.setOnClickListener(mAuthButtonClickListener);
         txtEmailAddress.setOnClickListener(mAuthButtonClickListener);
         btnFacebook.setOnClickListener(mAuthButtonClickListener);

         txtTakeTour.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 startFragment(STSlideshowFragment.class, null);
             }
         });

         STTextView versionTV = (STTextView) findViewById(R.id.build_number);
         versionTV.setText(STUtils.getBuildNumber(this));
         // The long press opens DebugActivity only when IS_RELEASE is false; in release builds it
         // returns false, leaving the press unconsumed.
         versionTV.setOnLongClickListener(new View.OnLongClickListener() {
             @Override
             public boolean onLongClick(View v) {
                 if(!STApplication.IS_RELEASE) {
                     Intent intent_debug = new Intent(LoginActivity.this, DebugActivity.class);
                     startActivity(intent_debug);
                     return true;
                 }
                 return false;
             }
         });
    }

    @Override
    public void onAuthSuccess() {
        super.onAuthSuccess();
        Intent mainIntent = new Intent(this,Main.class);
        // Relies on mAuthProvider having been set before auth finished, since its signup_value is
        // passed on to Main.
        mainIntent.putExtra("SIGNUP_KEY_TYPE",mAuthProvider.signup_value);
        startActivity(mainIntent);
        // Finishing keeps the login screen off the back stack behind Main.
        finish();
    }

    @Override
    public void onKillLoginActivity() {
        finish();
    }


    // slides the login buttons in one after another
    private void animateLoginButtons(){
    	btnFacebook.setVisibility(View.GONE);
        btnFourSquare.setVisibility(View.GONE);
        btnTwitter.setVisibility(View.GONE);
    	
		final Handler handler = new Handler();
	
		Runnable animTask3 = new Runnable(){
		    @Override
		    public void run() {
		        // The outer runnable already runs on this handler's thread, so this inner post
		        // only defers the animation by one more message.
		        handler.post( new Runnable(){
		            public void run() {
						TranslateAnimation slide = new TranslateAnimation(0, 0, 300, 0);
						slide.setDuration(700);
						slide.setFillAfter(true);
						btnFourSquare.startAnimation(slide);
						btnFourSquare.setVisibility(View.VISIBLE);
		            }
		        });
		    }
		};
		handler.postDelayed(animTask3, 0);	
	
		Runnable animTask2 = new Runnable(){
		    @Override
		    public void run() {
		        handler.post( new Runnable(){
		            public void run() {
						TranslateAnimation slide = new TranslateAnimation(0, 0, 300, 0);
						slide.setDuration(700);
						slide.setFillAfter(true);
						btnTwitter.startAnimation(slide);
						btnTwitter.setVisibility(View.VISIBLE);
						
		            }
		        });
		    }
		};
		handler.postDelayed(animTask2, 400);
	
		Runnable animTask = new Runnable(){
		    @Override
		    public void run() {
		        handler.post( new Runnable(){
		            public void run() {
						TranslateAnimation slide = new TranslateAnimation(0, 0, 300, 0);
						slide.setDuration(700);
						slide.setFillAfter(true);
						btnFacebook.startAnimation(slide);
						btnFacebook.setVisibility(View.VISIBLE);
		            }
		        });
		    }
		};
		handler.postDelayed(animTask, 800);
    }
}
