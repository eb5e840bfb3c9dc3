/*
 * Runs Foursquare OAuth through the library's dialog. On success it makes a users/self call, then
 * sends the access token to the app's servers and reports the result to the AccountsActivity.
 * SIGN_IN caches credentials as soon as the dialog completes. LINK_ACCOUNT caches them only after
 * the server accepts. Dialog errors go to onAuthError, while a cancel only hides the progress.
 */
package com.quavovel.soundtracking.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jiramot.foursquare.android.DialogError;
import com.jiramot.foursquare.android.Foursquare;
import com.jiramot.foursquare.android.FoursquareError;
import com.jiramot.foursquare.android.Util;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.auth.AuthProvider.Mode;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STRequest.OnFinishListener;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;

public class AuthFoursquare {
	public static final String TAG = "AuthFoursquare";
	
	public static void logout(Context c){
		// Logging out only clears the library's cookies; this method holds no token to clear.
		Util.clearCookies(c);
	}
	
	public static void doAuth(final Mode loginMode, final AccountsActivity act) {
		final Foursquare fourSquare = new Foursquare(Constants.getC(act, "FOURSQUARE_APP_KEY"), Constants.getC(act, "FOURSQUARE_SECRET"), Constants.getC(act, "FOURSQUARE_REDIRECT"));
		
		// When act sits inside a parent activity, the authorize dialog is attached to the parent
		// instead.
		Activity realAct = act;
		if (act.getParent() != null)
			realAct = act.getParent();
		fourSquare.authorize(realAct, new Foursquare.DialogListener() 
		{
		    @Override
		    public void onComplete(Bundle values) {
		        	if (loginMode == Mode.SIGN_IN)
		        	{
		        		Persist.cacheCredentials(act, "foursquare", fourSquare.getAccessToken(), "");
		        	}
		        	
		        	// The users/self response is not read. onCompletion starts the server auth
		        	// even when that call failed and returned "".
		        	new AsyncFoursquareRequest("users/self", fourSquare, null) 
				      {
						@Override
						public void onCompletion(String response) 
						{
							STRequest.authAProvider("foursquare", loginMode, act, fourSquare.getAccessToken(), null, new OnFinishListener() 
							{
								@Override
								public void onFinish(STResponse resp) 
								{
									// A failed connection or an error answer is no sign-in or link.
									if (STRequest.NET_ERR.equals(resp.body) || STResponse.ErrorCodes.contains(resp.code)) {
										act.onAuthError(resp.body);
										return;
									}
									if (loginMode == Mode.LINK_ACCOUNT)
						        	{
						        		Persist.cacheCredentials(act, "foursquare", fourSquare.getAccessToken(), "");
						        	}
						        	act.onAuthSuccess();
								}
							}, 3).execute();
						}
				      }.execute();
		    }
		 
		    @Override
		    public void onFoursquareError(FoursquareError e) {
		    	Logger.d(TAG, e.getMessage(), e);
		    	act.onAuthError(e.getMessage());
		    }
		 
		    @Override
		    public void onError(DialogError e) {
		    	Logger.d(TAG, e.getMessage(), e);
		    	act.onAuthError(e.getMessage());
		    }
		 
		    @Override
		    public void onCancel() {
		    	// The user cancelled the dialog
		    	act.hideModalProgress();
		    }
		});
		
		
	}
}
