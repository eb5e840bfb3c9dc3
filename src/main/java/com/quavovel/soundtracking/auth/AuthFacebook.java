/*
 * Drives Facebook login for an STActivity and passes the resulting access token to the app's
 * servers. Construction first fetches the server's permitted scopes and splits them into read and
 * publish lists. It then starts either publish auth or basic auth, depending on the mode. Session
 * changes arrive at mStatusCallback or PublishCallback. These request missing read scopes once,
 * show the invite dialog in INVITES mode, or call sendTokenToSTServers, whose reply ends in
 * onAuthSuccess or onAuthError on the activity. mSession, mRequest and the three permission lists
 * are shared by all of these callbacks.
 */
package com.quavovel.soundtracking.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.FacebookEnablePublishSettingsActivity;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.auth.AuthProvider.Mode;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STRequest.OnFinishListener;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthFacebook {
	public static final String TAG = "AuthFacebook";
	
	public STActivity mActivity;
	static Session sSession;

	public static final String FACEBOOK_PUBLISH_AUTH = "FACEBOOK_PUBLISH_AUTH";
    public static final String BASIC_INFO = "basic_info";
    private static final String PUBLISH_PERMISSION_PREFIX = "publish";
    private static final String MANAGE_PERMISSION_PREFIX = "manage";
    /**
     * Names in this set count as publish permissions even though they lack the publish or manage
     * prefix.
     */
    private static final Set<String> OTHER_PUBLISH_PERMISSIONS = new HashSet<String>() {{
        add("ads_management");
        add("create_event");
        add("rsvp_event");
    }};
    
    enum RequestType {
		READ,
		PUBLISH,
		INVITE
	}
	
    private Session mSession;
    private WebDialog mFacebookDialog;    
    /**
     * This is set once the invite dialog has been built and shown. Nothing in this class resets
     * it, so later showInviteDialog calls on the same instance do nothing.
     */
    public Boolean SHOWN = false;
    private Boolean hasNativeFacebookApp = false;
    public Mode mLoginMode;
    private STRequest mRequest;
    /**
     * These three lists stay empty until the getFacebookPerms callback fills them.
     */
    private final ArrayList<String> readPermissions;
    private final ArrayList<String> publishPermissions;
    private final ArrayList<String> allPermissions;
    
    public Boolean DONE_AUTHING = false;
    /**
     * This limits requestReadAuth to one call per instance, because each grant fires the status
     * callback again.
     */
    private boolean mReadAuthRequested = false;

    public AuthFacebook(STActivity act, AuthProvider ap) {
    	this(act, ap, null);
    }

    public AuthFacebook(STActivity act, AuthProvider ap, STRequest req) {
    	mActivity = act;
		mLoginMode = ap.mode;
		mRequest = req;
		DONE_AUTHING = false;
    	SHOWN = false;
    	readPermissions = new ArrayList<String>();
    	publishPermissions = new ArrayList<String>();
    	allPermissions = new ArrayList<String>();
    	// The result of STUtils.isAppInstalled for this package name chooses between the two
    	// session paths in requestBasicAuth.
    	hasNativeFacebookApp = STUtils.isAppInstalled(act, "com.facebook.katana");
    	
    	// If starting the fetch throws IllegalStateException, the stack trace is only printed, and
    	// no auth flow begins.
    	try { 
    		getPermissions();
    	} catch (IllegalStateException e) { e.printStackTrace(); }
    }
    
    // grabs valid permissions from the server so that we can limit the requested permissions
    // to just what the site has enabled
    private void getPermissions() {
    	mActivity.showModalProgress();
    	
    	STRequest.getFacebookPerms(mActivity, new OnFinishListener() {
	    		@Override
	    		public void onFinish(STResponse resp) {
	    			// The progress is hidden before parsing, so a parse error does not leave the
	    			// modal on screen.
	    			mActivity.hideModalProgress();
	    			
	    			try {
	    				// If the body is not valid JSON an auth error is reported, and no auth
	    				// request follows.
	    				JSONArray jsonArray = new JSONObject(resp.body).getJSONArray("permissions");
	    				for (int i = 0; i < jsonArray.length(); i++)
	    				{
	    					String perm = jsonArray.getString(i);
	    					// For example, a body of
	    					// {"permissions":["email","publish_actions","offline_access"]} gives
	    					// allPermissions [email, publish_actions], readPermissions [email] and
	    					// publishPermissions [publish_actions].
	    					if (!perm.equals("offline_access"))
	    					{
	    						allPermissions.add(perm);
	    					
	    						if (isPublishPermission(perm))
	    							publishPermissions.add(perm);
		    					else
		    						readPermissions.add(perm);
	    					}
	    				}
	    				
	    				// The auth flow starts only after the lists are filled, so every request
	    				// below is limited to the server's scopes.
	    				if (mLoginMode == Mode.REQUEST_PUBLISH_PERMISSIONS)
	    					requestPublishAuth(mRequest);
	    				else
	    					requestBasicAuth(hasNativeFacebookApp);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    				mActivity.onAuthError(mActivity.getString(R.string.st_server_error));
	    			}
	     		}
	    	}).execute();
    }

    /**
     * With the native app, openActiveSession may return an already open session from cache and
     * registers mStatusCallback itself. Without it, a fresh session is built with the app key from
     * Constants. An unopened native session asks only for basic_info. The other path asks for all
     * server scopes at once through openForPublish and attaches the callback by hand. An already
     * open session leads only to the invite dialog in INVITES mode; other modes stop here.
     */
    public void requestBasicAuth(Boolean hasNativeFacebookApp) {
		if (hasNativeFacebookApp) {
			Settings.setShouldAutoPublishInstall(true); // for native app installs only
			mSession = Session.openActiveSession(mActivity, true, mStatusCallback);
		} else {
			mSession = new Session.Builder(mActivity).setApplicationId(Constants.getC(mActivity, "FACEBOOK_APP_KEY")).build();
		}
		
		// check for an open or cached session
		if (!mSession.isOpened()) {
			try {
				Session.OpenRequest request = new Session.OpenRequest(mActivity);
				if (hasNativeFacebookApp) {
					request.setPermissions(Arrays.asList(BASIC_INFO));
					mSession.openForRead(request);
				} else {
					request.setPermissions(allPermissions);
					mSession.addCallback(mStatusCallback);
					mSession.openForPublish(request);
				}
			} catch (Exception e) {
				// A failure to open is only logged, and the activity receives no error callback.
				e.printStackTrace();
				Logger.e("Facebook authForRead", e.getStackTrace().toString());
			}
		} else {
			// we are already logged in, show the invite dialog when inviting
			if (mLoginMode == Mode.INVITES)
				showInviteDialog();
		}
    }

    public void requestReadAuth() {
    	// requests read permissions in the form of a FB dialog
    	try {
	    	// When no session is open, this falls back to basic auth, which returns here through
	    	// mStatusCallback once the session opens.
	    	if (mSession != null && mSession.isOpened() && !mSession.isClosed()) {
	    		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, readPermissions);
	        	mSession.requestNewReadPermissions(newPermissionsRequest);
	    	} else {
	    		requestBasicAuth(hasNativeFacebookApp);
	    	}
    	} catch (Exception e) {
    		Logger.e("requestReadAuth", e.getMessage());
    	}
    }
	
	public void requestPublishAuth(STRequest request) {
		// requests publish (post, like, comment, etc) permissions in the form
		// of a FB dialog
		try {
			// This swaps mStatusCallback for a PublishCallback that holds the request. The grant
			// then replays that request instead of running the read and invite steps. Without a
			// cached open session it falls back to basic auth. In that case sendTokenToSTServers
			// later replays mRequest in this mode.
			mSession = Session.openActiveSessionFromCache(mActivity); // creates open session if possible from cache
			if (mSession != null && mSession.isOpened() && !mSession.isClosed()) {
	    		mSession.removeCallback(mStatusCallback);
	    		mSession.addCallback(new PublishCallback(request));
	        	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, publishPermissions);
	        	mSession.requestNewPublishPermissions(newPermissionsRequest);
	    	} else {
	    		requestBasicAuth(hasNativeFacebookApp);
	    	}
    	} catch (Exception e) {
    		Logger.e("requestPublishAuth", e.getMessage());
    	}
	}

	public void sendTokenToSTServers() {
		try {
			String token = "";
			// If there is no open session, an empty token is cached and sent.
			if (mSession != null && mSession.isOpened()) {
				token = mSession.getAccessToken();
			}
			
			// Credentials are cached before the server is asked, whatever the server replies.
			Persist.cacheCredentials(mActivity, "facebook", token, "");
			
			mActivity.showModalProgress();
			STRequest.authAProvider("facebook", mLoginMode, mActivity, token, null, new OnFinishListener(){
					@Override
					public void onFinish(STResponse resp) {
						// A body of NET_ERR marks a failed connection and is reported as a bad
						// internet connection.
						if ("NET_ERR".equals(resp.body)){
							mActivity.onAuthError(mActivity.getString(R.string.bad_internet_connection));
						} else {
							try {
								JSONObject joResp = new JSONObject(resp.body);
								if(joResp.has("error")) {
									// we got an error
									if (joResp.getJSONObject("error").has("description"))
									{
										String errorMessage = joResp.getJSONObject("error").getString("description");
										mActivity.onAuthError(errorMessage);
									}
								} else {
									if (mLoginMode == Mode.LINK_ACCOUNT) {
										// FB added account successfully
										// check for possible request for publish permissions
										if (mSession != null && !mSession.getPermissions().contains("publish_actions") && !mSession.getPermissions().contains("publish_stream"))
									    {
											Intent i = new Intent(mActivity, FacebookEnablePublishSettingsActivity.class);
									        mActivity.startActivity(i);
									    }                        
									} else if (mLoginMode == Mode.REQUEST_PUBLISH_PERMISSIONS && mRequest != null) {
										// This runs only when PublishCallback has not already
										// repeated the request.
										repeatInitialRequestIfNeeded(mRequest);
									}
									mActivity.onAuthSuccess();
								}
							} catch (JSONException e) {
								mActivity.onAuthError(mActivity.getString(R.string.st_server_error));
								e.printStackTrace();
							}
						}
					}}, 2).execute();
		} catch (BadTokenException e) {
			Logger.d(TAG, "Caught WindowManager.BadTokenException");
		} catch (Exception e) {
			Logger.d(TAG, "Caught exception " + e.getMessage() + " with type " + e.getClass().getCanonicalName());
		}
	}
	
	public void repeatInitialRequestIfNeeded(STRequest request) {
		// we might have just requested publish permissions and so need to fulfill the
		// initial request which requires publish permissions that we couldn't fulfill at the time
		
		if (request == null) {
			Logger.e(TAG, "Request was null");
		} else {
			try {
				// A new STRequest is built from the old one's params, method, attachment and
				// listener, with only the URL's file part passed on. For a URL with path /a and
				// query b=1, getFile gives /a?b=1.
				URL url = new URL(request.getURL());
				STRequest req = new STRequest(mActivity, request.getParams(), url.getFile(), request.getMethod(), 
						request.getAttachment(), request.getAttachmentKey(), request.getOnFinishListener());
				req.execute();
			} catch (MalformedURLException e) {
				Logger.e("PublishCallback", e.getMessage());
			}
		}
	}
	
	public void showInviteDialog() {
		if (!SHOWN) {
	        Bundle params = new Bundle();
	        // The dialog is built on the active session, not on mSession, so it relies on that
	        // session being set.
	        params.putString("message", " ");
	        
        	mFacebookDialog = (new WebDialog.Builder(mActivity, 
        						Session.getActiveSession(), 
        						"apprequests", 
        						params))
        					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
		                        @Override
		                        public void onComplete(Bundle values, FacebookException error) {
		                            // A cancel produces no toast. Any other error shows a generic
		                            // Facebook error toast.
		                            if (error != null && !(error instanceof FacebookOperationCanceledException)) {
		                            	Toast.makeText(mActivity, mActivity.getString(R.string.facebook_error), Toast.LENGTH_LONG).show();
		                            }
		                            
		                            // if we successfully sent invites, values will be non-null
		                            if (values != null) {
		                            	for(String s : values.keySet()) {
		                            		Logger.d(TAG, "Found key = " + s);
		                            		// A "request" key in the returned values marks invites
		                            		// as sent.
		                            		if (s.equals("request")) {
				                            	Toast.makeText(mActivity, mActivity.getString(R.string.invitations_sent), Toast.LENGTH_LONG).show();
		                            		}
		                            	}
		                            }
		                            
		                            // The reference is dropped on completion, but SHOWN stays
		                            // true.
		                            mFacebookDialog = null;
		                        }
		                }).build();
	        Window dialog_window = mFacebookDialog.getWindow();
	        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        SHOWN = true;
	        mFacebookDialog.show();
		}
	}
	
	/*****************************************************************************************************/
	/* 	Session callback for basic and read auth; sends the token on once permissions are granted */
	/*****************************************************************************************************/
	
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		// Errors are only logged. The branches below run only when the session is open.
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			if (exception != null) {
				Logger.d(TAG, exception.toString());
			} else {
				Logger.d(TAG, "Inside mStatusCallback with session state = " + state);
				// without the native app, keep the session passed to the callback and make it the active one
	            if(!hasNativeFacebookApp) {
	            	// Without the native app, the session passed in becomes both mSession and the
	            	// active session, which showInviteDialog reads.
	            	mSession = session;
	            	Session.setActiveSession(mSession);
	            }
	
	            if (mSession.isOpened()) {
	            	// Read auth is requested once more if any read permission is missing. Each grant
	            	// fires this callback again.
	            	if (!mSession.getPermissions().containsAll(readPermissions) && !mReadAuthRequested) {
	            		mReadAuthRequested = true;
	            		requestReadAuth();
	            	} else {
	                	if (mLoginMode == Mode.INVITES) {
	                		showInviteDialog();
	                	} else {
		            		Logger.d(TAG, "Authorized permissions = " + mSession.getPermissions());
		            		// if we we're successful in getting publishing permissions in the earlier dialog, assign
		            		// to true so we don't try to request permissions repeatedly when performing a Facebook request
			            	if (mSession.getPermissions().contains("publish_actions") || mSession.getPermissions().contains("publish_stream")) {
			            		Logger.d(TAG, "Authorized publish permissions");
			        			Persist.setBoolean(mActivity, "REQUESTED_FB_PUBLISH_PERMISSIONS", true);
			            	} else {
			            		// publish permissions are missing
			            		Persist.setBoolean(mActivity, "REQUESTED_FB_PUBLISH_PERMISSIONS", false);
			            	}
	                
			            	sendTokenToSTServers();
	                	}
	            	}
	            }
			}
		}
	};
	
	/**
	 * This callback is attached only by requestPublishAuth and carries the request that needed
	 * publish rights.
	 */
	private class PublishCallback implements Session.StatusCallback {
		private STRequest request;
		
		public PublishCallback(STRequest request) {
			this.request = request;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception != null) {
				Logger.d(TAG, exception.toString());
			} else {
				Logger.d(TAG, "Inside publish callback with state = " + state + " and permissions = " + mSession.getPermissions());
				// once all publish permissions are granted, send the token and repeat the initial request
	            if (mSession.isOpened()) {
	            	// It returns until every server publish scope is granted, so a partial grant
	            	// neither sends the token nor replays the request.
	            	if (!mSession.getPermissions().containsAll(publishPermissions))
	        			return;
	            	
	            	// mRequest is cleared first so that the reply handler in sendTokenToSTServers
	            	// does not replay the same request a second time.
	            	mRequest = null;
	            	sendTokenToSTServers();
    				Persist.setBoolean(mActivity, "REQUESTED_FB_PUBLISH_PERMISSIONS", true);
    				repeatInitialRequestIfNeeded(this.request);
	            }
			}
		}
	}
	
	/*****************************************************************************************************/
	/* 	Helper(s) */
	/*****************************************************************************************************/
	
	static boolean isPublishPermission(String permission) {
        // For example, "publish_actions" and "manage_pages" match by prefix, "rsvp_event" matches
        // through the set, "email" does not match, and null gives false.
        return permission != null && 
                (permission.startsWith(PUBLISH_PERMISSION_PREFIX) || permission.startsWith(MANAGE_PERMISSION_PREFIX) ||
                    OTHER_PUBLISH_PERMISSIONS.contains(permission));
    }
	
	public static void logout(Context con) {
		// Only a session that can be reopened from cache is cleared; otherwise this only logs.
		Session session = Session.openActiveSessionFromCache(con);
		if( session != null) {
			Logger.d(TAG, "Cleared FB token");
			session.closeAndClearTokenInformation();
		}
		else {
			Logger.e(TAG, "********** FB session was null; couldn't clear token!");
		}
	}
}
