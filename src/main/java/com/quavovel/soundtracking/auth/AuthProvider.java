/*
 * Describes one login provider: its type maps to a display name, share key, signup value and
 * result code, and its mode tells auth classes such as AuthFacebook which flow to run. An
 * unmatched type, or EMAIL, keeps the field defaults.
 */
package com.quavovel.soundtracking.auth;

public class AuthProvider {
	/**
	 * These values are stored in result_code for each provider type.
	 */
	public static final int RES_FB = 0;
	public static final int RES_4SQ = 1;
	public static final int RES_TW = 2;
	
	/**
	 * These values are stored in signup_value; only the first three are set by this constructor.
	 */
	public static final int SIGNUP_VALUE_TWITTER = 1;
	public static final int SIGNUP_VALUE_FACEBOOK = 2;
	public static final int SIGNUP_VALUE_FOURSQUARE = 3;
	public static final int SIGNUP_VALUE_CREATE_EMAIL_ACT = 4;
	public static final int SIGNUP_VALUE_HAVE_EMAIL_ACT = 5;
	public static final int SIGNUP_VALUE_RESET_PASSWORD = 6;
	
	
	public String name = "";
	public String shareKey = "";
	public int signup_value = 0;
	public int result_code;
	
	public Type type;
	public Mode mode;
	
	public enum Type {
		FACEBOOK,
		TWITTER,
		FOURSQUARE,
		EMAIL
	}
	
	/**
	 * The auth classes branch on this mode, for example to replay a request only in
	 * REQUEST_PUBLISH_PERMISSIONS mode.
	 */
	public enum Mode {
		SIGN_IN,
		LINK_ACCOUNT,
		INVITES,
		REQUEST_PUBLISH_PERMISSIONS,
		UNKNOWN
	}
	
	public AuthProvider(Type _type, Mode _mode) {
		type = _type;
		mode = _mode;
		
		if (type == Type.FACEBOOK)
		{
			name = "Facebook";
			shareKey = "FBShare";
			signup_value = SIGNUP_VALUE_FACEBOOK;
			result_code = RES_FB;
		}
		else if (type == Type.TWITTER)
		{
			name = "Twitter";
			shareKey = "TWShare";
			signup_value = SIGNUP_VALUE_TWITTER;
			result_code = RES_TW;
		}
		else if (type == Type.FOURSQUARE)
		{
			name = "Foursquare";
			shareKey = "4SqShare";
			signup_value = SIGNUP_VALUE_FOURSQUARE;
			result_code = RES_4SQ;
		}
		else if (type == Type.EMAIL)
		{
			// EMAIL sets only the name. shareKey stays "", signup_value stays 0, and result_code
			// keeps 0, the same value as RES_FB.
			name = "Email";
		}
	}
}
