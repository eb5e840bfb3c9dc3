/*
 * Authorizes a Twitter account through a dialog, then sends the resulting access token and secret
 * to the app's server with SongCheckRequest.authAProvider, in either login or link mode. A modal
 * progress is shown before authorization and hidden on the Twitter-error, dialog-error and
 * server-error paths. In login mode (isLink false) the tokens are cached with Persist as soon as
 * authorization completes. In link mode they are cached only after the server answer passes the
 * error check.
 */
package com.quavovel.soundtracking.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import twitter4j.conf.ConfigurationBuilder;

public class LoginTwitter extends BaseSoundTrackingActivity {
	
	public static final String TAG = "LoginTwitter";
	
    public static void login(final boolean isLink, final Twitter twitter, 
    		final BaseSoundTrackingActivity act, 
    		final AccountsActivity.OnLoginFinishedListener onLoginFinishedListener, final String consumerKey, final String consumerSecret) {   
    	act.showModalProgress();
        
        // When act is embedded in a parent activity, the authorization dialog is attached to the
        // parent; otherwise act itself is used.
        Activity realAct = act.getParent() == null ? act : act.getParent();
        twitter.authorize(realAct , consumerKey, consumerSecret, 
                new Twitter.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {  
              			@SuppressWarnings("unused")
						ConfigurationBuilder cb = new ConfigurationBuilder()
						.setDebugEnabled(true)
						.setOAuthConsumerKey(consumerKey)
						.setOAuthConsumerSecret(consumerSecret)
						.setOAuthAccessToken(twitter.getAccessToken())
						.setOAuthAccessTokenSecret(twitter.getSecretToken());
            	            	             		
 	           		// Login mode stores the tokens before the server has answered, so they stay
 	           		// cached even if the server call below reports an error.
 	           		if (!isLink) {
 	           			Persist.cacheCredentials(act, "twitter", 
 	           					twitter.getAccessToken(), twitter.getSecretToken());
 	           	   	}

            		try {
            			// runOnUiThread uses this Thread only as a Runnable: run() executes on the
            			// UI thread and no new thread is started, so authAProvider's request is
            			// built and executed from the UI thread.
            			Thread runMe = new Thread() {
            				@Override
            				public void run() {
            					super.run();
            					
                            	SongCheckRequest.authAProvider("twitter", 
                           		  isLink, act, 
                           		  twitter.getAccessToken(), twitter.getSecretToken(),
                           		  new SongCheckRequest.OnFinishListener() {
                					@Override
                					public void onFinish(String resp) {
                						// A failed connection or an error answer ("error" key) is no login or link.
                						if (resp.equals("NET_ERR") || resp.contains("\"error\":")) {
                							act.hideModalProgress();
                							return;
                						}
                		           		// In link mode this is the first point where the tokens
                		           		// are cached, after the answer was neither NET_ERR nor an
                		           		// error body.
                		           		if (isLink) {
                		           			Persist.cacheCredentials(act, "twitter", 
                		           					twitter.getAccessToken(), twitter.getSecretToken());
                		           			
                		           	   	}
                					
                						onLoginFinishedListener.onLogin();
                					}
                           		  }).execute();	        						
            				}
            				
            			};
            			act.runOnUiThread(runMe);
            		} catch (IllegalStateException e) {
            			// An IllegalStateException from posting to the UI thread is only logged
            			// here.
            			Log.d(TAG, e.getMessage(), e);
            		}
                }

                // Twitter and dialog errors log and dismiss the progress; cancel does nothing;
                // onLoginFinishedListener is called only from onFinish.
                @Override
                public void onTwitterError(TwitterError e) {
                	Log.d(TAG, e.getMessage(), e);
                	act.hideModalProgress();
                }

                @Override
                public void onError(DialogError e) {
                	Log.d(TAG, e.getMessage(), e);
                	act.hideModalProgress();
                }

                @Override
                public void onCancel() {
                }
            }
        );
    }

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
}
