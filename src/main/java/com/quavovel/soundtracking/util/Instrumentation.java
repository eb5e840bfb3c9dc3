/*
 * Records analytics events through one shared KISSmetrics client, and holds the string constants
 * used as event names, property keys and source labels. initKISSMetrics must run first. It stores
 * the Context and creates the client that fireCustom, fireSimple, fireKeyValue, identify and
 * logout all dereference; before that, kiss is null. Callers set the mutable static source fields,
 * such as LAUNCH_SOURCE, PHOTO_SOURCE, MUSIC_SOURCE and the NO_MATCHES names, before firing the
 * matching event. fireCustom attaches them as properties and then resets them to "unknown".
 * identify and logout toggle IS_IDENTIFIED so that an identity is sent once per login.
 */
package com.quavovel.soundtracking.util;

import android.content.Context;

import com.eightysteve.KISSmetrics.KISSmetricsAPI;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.activities.AccountsActivity;

import java.util.HashMap;

/**
 * All state is static, so every caller in the process shares one client, one Context and one set
 * of pending source values.
 */
public class Instrumentation {

    public static final String TAG = "Instrumentation";

    /**
     * Stays null until initKISSMetrics assigns it, and every recording method calls through it
     * without a null check.
     */
    public static KISSmetricsAPI kiss = null;
    /**
     * Blocks repeat calls to identify while true; only logout sets it back to false.
     */
    public static Boolean IS_IDENTIFIED = false;
	/**
	 * Set to true at the end of initKISSMetrics; none of the methods in this class read it before
	 * using kiss.
	 */
	public static Boolean IS_INITIALIZED = false;

	/*
	 * STRING LITERALS TO REFER TO EVENTS
	 */

	// launching events
    public static final String EVENT_LAUNCH = "launched app";
    /**
     * Pending launch source, read only by fireCustom(EVENT_LAUNCH) and sent as the "source"
     * property. fireCustom then resets it to LAUNCH_SOURCE_UNKNOWN, so each launch must set it
     * again or it is reported as "unknown".
     */
    public static String LAUNCH_SOURCE = "unknown"; // where the user came from when they launched the app

    // photo events
    public static final String EVENT_ADDED_PHOTO = "user successfully added a photo";
    public static final String EVENT_CLICKED_ADD_PHOTO = "user clicked the add photo button";
    public static final String EVENT_CLICKED_ADD_PHOTO_CAMERA = "user clicked the add photo from camera button";
    public static final String EVENT_CLICKED_ADD_PHOTO_GALLERY = "user clicked the add photo from gallery button";
    public static final String EVENT_CLICKED_ADD_PHOTO_ARTIST_IMG = "user clicked the add photo from artist image button";
    public static final String EVENT_SEARCH_NEW_HASHTAG = "search for a different hashtag";
    public static final String EVENT_SEARCH_NEW_GOOGLE_IMAGE = "search for a different google image";
    public static final String EVENT_SELECT_HASHTAG = "selects a hashtag in hashtag search";
    public static final String EVENT_CLICKED_UP = "clicked up button";
    /**
     * Pending photo source, consumed the same way by fireCustom(EVENT_ADDED_PHOTO) and reset to
     * PHOTO_SOURCE_UNKNOWN after each send.
     */
    public static String PHOTO_SOURCE = "unknown";

    // other post events

    public static final String EVENT_POST_CLICKED_NOW_PLAYING = "user clicked Now Playing";
    public static final String EVENT_POST_CLICKED_MUSIC_ID = "user clicked Music ID";
    public static final String EVENT_POST_CLICKED_MUSIC_SEARCH = "user clicked Music Search";
    public static final String EVENT_POST_SUCCEEDED = "user submitted a post";
    public static final String EVENT_CLICKED_POST = "user clicked the post button";
    public static final String EVENT_CLICKED_PREVIEW_POST = "user clicked preview post";
    public static final String EVENT_CLICKED_ADDED_PLACE = "user clicked add-a-place";
    /**
     * Read by fireCustom(EVENT_POST_SUCCEEDED) and reset to MUSIC_SOURCE_UNKNOWN after sending.
     * That branch calls toString on it without a null test, so it must never be set to null.
     */
    public static String MUSIC_SOURCE = "unknown"; // how the user found a song

    /**
     * Property key rather than an event name, suited to the key argument of fireKeyValue; the
     * three constants below are event names.
     */
    public static final String SMART_PLAY_MENU_PROVIDER = "smart play provider"; // key
    public static final String SMART_PLAY_MENU_SELECTED = "smart play menu selected"; // event
    public static final String SMART_PLAY_MENU_DISPLAYED = "smart play menu displayed"; // event
    public static final String SMART_PLAY_MENU_DISMISSED = "smart play menu dismissed"; // event

    // profile edit events
    public static final String EVENT_CLICKED_USER_PROFILE_EDIT = "user clicked dialog to edit profile";
    public static final String EVENT_CLICKED_USER_PROFILE_EDIT_SUCCESS = "user successfully edited their profile";

    // account linking events
    public static final String EVENT_LINKED_ACCOUNT = "user linked an account";

    // new user sign up events
    public static final String EVENT_CLAIMED_NAME = "new user claimed their name";
    public static final String EVENT_USER_FOLLOWED_SOME_USERS = "user followed some users";
    public static final String EVENT_NEW_USER_AUTHED_TWITT = "new user authed via Twitter";
    public static final String EVENT_NEW_USER_AUTHED_FB = "new user authed via Facebook";
    public static final String EVENT_NEW_USER_AUTHED_4SQ = "new user authed via Foursquare";
    public static final String EVENT_NEW_USER_FINISHED_SUL = "new user finished adding suggested users";

    // existing user auth events
    public static final String EVENT_AUTHED_FB = "existing user authed via Facebook";
    public static final String EVENT_AUTHED_TWITT = "existing user authed via Twitter";
    public static final String EVENT_AUTHED_4SQ = "existing user authed via Foursquare";

    public static final String EVENT_LOGGED_OUT = "logged out";

    // info menu events
    public static final String EVENT_CLICKED_NOTIFICATIONS = "user clicked Notifications tab";
    public static final String EVENT_CLICKED_FEED = "user clicked Feed tab";
    public static final String EVENT_CLICKED_TRENDING = "user clicked Trenidng tab";
    public static final String EVENT_CLICKED_PLUS = "user clicked plus icon";
    public static final String EVENT_CLICKED_PROFILE = "user clicked Settings tab";

    // settings menu events
    public static final String EVENT_CLICKED_MY_PROFILE = "clicked My Profile from Settings page";
    public static final String EVENT_CLICKED_FIND_FRIENDS = "clicked Find Friends from Settings page";
    public static final String EVENT_CLICKED_SETTINGS = "clicked Settings from Settings page";
    public static final String EVENT_CLICKED_SUGGESTED_USERS = "clicked SUL from Settings page";

    public static final String EVENT_CLICKED_INVITE_FRIENDS = "clicked invite friends button";
    public static final String EVENT_CLICKED_INVITE_FB = "clicked invite friends via Facebook";
    public static final String EVENT_CLICKED_INVITE_TWITT = "clicked invite friends via Twitter";
    public static final String EVENT_CLICKED_INVITE_EMAIL = "clicked invite friends via Email";
    public static final String EVENT_CLICKED_INVITE_SMS = "clicked invite friends via SMS";

    public static final String EVENT_CLICKED_WHATS_NEW = "clicked whats new settings button";
    public static final String EVENT_CLICKED_TOS_PRIVACY = "clicked Terms of Service & Privacy Policy";
    public static final String EVENT_CLICKED_FAQ = "clicked FAQ";
    public static final String EVENT_CLICKED_PROMOTE_PROFILE = "user clicked promote profile";

    // notification settings menu events
    
    public static final String EVENT_ENABLE_PUSH_NOTIFICATIONS = "enabled push notifications";
    public static final String EVENT_DISABLE_PUSH_NOTIFICATIONS = "disable push notifications";
    public static final String EVENT_ENABLE_QUIET_TIME = "enabled quiet time";
    public static final String EVENT_DISABLE_QUIET_TIME = "disabled quiet time";
    public static final String EVENT_ENABLE_MUSIC_PLAYER_NOFICATIONS = "enabled music player notifications";
    public static final String EVENT_DISABLE_MUSIC_PLAYER_NOFICATIONS = "disabled music player notifications";

    public static final String EVENT_CLICKED_BUTTON_DISABLE_MUSIC_PLAYER_NOFICATIONS= "clicked button to disable music player notifications";

    // usage events 
    public static final String EVENT_LOADED_MORE_FROM_FEED = "user loaded more from Main Feed";
    public static final String EVENT_LOADED_MORE_FROM_TRENDING = "user loaded more from Trending";
    public static final String EVENT_IXDAVAN_SUCCEEDED = "ixdavan succeeded";
    public static final String EVENT_IXDAVAN_FAILED = "ixdavan failed";
    public static final String EVENT_NO_MATCHES = "song search found no results";

    // interaction events
    public static final String EVENT_PLAYED = "user played a post";
    public static final String EVENT_PLAYED_VISUAL = "user played a post from visual feed";
    public static final String EVENT_LIKED = "user liked a post";
    public static final String EVENT_LIKED_VISUAL = "user liked a post from visual feed";
    public static final String EVENT_LOVED = "user loved a post";
    public static final String EVENT_LOVED_VISUAL = "user loved a post from visual feed";
    public static final String EVENT_COMMENTED = "user commented on a post";
    public static final String EVENT_COMMENTED_VISUAL = "user commented on a post from visual feed";
    public static final String EVENT_CLICKED_COMMENT = "user clicked a comment";
    public static final String EVENT_CLICKED_LIKERS_LOVERS = "user clicked likers & lovers row";
    public static final String EVENT_CLICKED_LIKERS_LOVERS_VISUAL = "user clicked likers & lovers row from visual feed";

    public static final String EVENT_CLICKED_USER_ICON = "user clicked user icon from post details";
    public static final String EVENT_CLICKED_USER_ICON_VISUAL = "user clicked user icon from visual feed";
    public static final String EVENT_CLICKED_USER_PROFILE_FROM_FEED = "clicked another user's profile from a feed";
    public static final String EVENT_CLICKED_MY_PROFILE_FROM_FEED = "clicked my profile from a feed";
    public static final String EVENT_CLICKED_PROFILE_FROM_NOTIFICATION = "user clicked profile from notification";
    public static final String EVENT_CLICKED_PROFILE_VISUAL = "user clicked profile from visual feed";
    public static final String EVENT_CLICKED_NOTIFICATION_FROM_APP = "user clicked notification within app";
    public static final String EVENT_CLICKED_POST_FROM_MAIN_FEED = "clicked post from main feed";
    public static final String EVENT_CLICKED_POST_FROM_USER_FEED = "clicked post from user feed";
    public static final String EVENT_CLICKED_POST_FROM_MAP_FEED = "clicked post from a map feed";
    public static final String EVENT_CLICKED_POST_FROM_FAVORITES_FEED = "clicked post from favorites feed";
    public static final String EVENT_CLICKED_POST_FROM_TRENDING_WALL = "clicked post from trending wall";
    public static final String EVENT_CLICKED_PLACE = "user clicked region or venue from post";
    public static final String EVENT_CLICKED_PLACE_VISUAL = "user clicked region or venue from post from visual feed";
    public static final String EVENT_CLICKED_SMART_PLAY = "user clicked smart play from a post";
    public static final String EVENT_CLICKED_SMART_PLAY_VISUAL = "user clicked smart play from visual feed";
    public static final String EVENT_CLICKED_SHARE = "user clicked share button";
    public static final String EVENT_CLICKED_SHARE_VISUAL = "user clicked share button from visual feed";
    public static final String EVENT_CLICKED_COMMENT_VISUAL = "user clicked a comment from visual feed";

    public static final String EVENT_CLICKED_LIKERS_TAB_MINE = "clicked my likers tab";
    public static final String EVENT_CLICKED_LIKERS_TAB_OTHER = "clicked someone else's likers tab";
    public static final String EVENT_CLICKED_LOVERS_TAB_MINE = "clicked my lovers tab";
    public static final String EVENT_CLICKED_LOVERS_TAB_OTHER = "clicked someone else's lovers tab";
    public static final String EVENT_CLICKED_POSTS_RECENT_MINE = "clicked my own recent posts";
    public static final String EVENT_CLICKED_POSTS_RECENT_OTHER = "clicked someone else's recent posts";
    public static final String EVENT_CLICKED_POSTS_POPULAR_MINE = "clicked my own popular posts";
    public static final String EVENT_CLICKED_POSTS_POPULAR_OTHER = "clicked someone else's popular posts";
    public static final String EVENT_CLICKED_POSTS_FAVORITES_MINE = "clicked my own favorite posts";
    public static final String EVENT_CLICKED_POSTS_FAVORITES_OTHER = "clicked someone else's favorite posts";
    public static final String EVENT_CLICKED_POSTS_FOLLOWERS_MINE = "clicked my own followers";
    public static final String EVENT_CLICKED_POSTS_FOLLOWERS_OTHER = "clicked someone else's followers";
    public static final String EVENT_CLICKED_POSTS_FOLLOWING_MINE = "clicked my own following";
    public static final String EVENT_CLICKED_POSTS_FOLLOWING_OTHER = "clicked someone else's following";

    public static final String EVENT_CLICKED_URL_MINE = "clicked my own url";
    public static final String EVENT_CLICKED_URL_OTHER = "clicked someone else's url";

	public static final String EVENT_CLICKED_RDIO = "user clicked listen in rdio";
	public static final String EVENT_CLICKED_RDIO_VISUAL = "user clicked listen in rdio from visual feed";
	public static final String EVENT_CLICKED_SPOTIFY = "user clicked listen in spotify";
	public static final String EVENT_CLICKED_SPOTIFY_VISUAL = "user clicked listen in spotify from visual feed";
	public static final String EVENT_CLICKED_ITUNES = "user clicked go to itunes";
	public static final String EVENT_CLICKED_NORMAL_SHARE = "user clicked system share intent";
	public static final String EVENT_CLICKED_NORMAL_SHARE_VISUAL = "user clicked system share intent from visual feed";
	public static final String EVENT_CLICKED_URL_COPY = "user clicked url copy";
	public static final String EVENT_CLICKED_URL_COPY_VISUAL = "user clicked url copy from visual feed";

    public static final String EVENT_CLICKED_SHARE_TW = "user attempted to share a post via Twitter";
    public static final String EVENT_CLICKED_SHARE_FB = "user attempted to share a post via Facebook";
    public static final String EVENT_CLICKED_SHARE_GOOGLE_PLUS = "user attempted to share a post via Google Plus";
    public static final String EVENT_CLICKED_SHARE_INSTAGRAM = "user attempted to share a post via Instagram";
    public static final String EVENT_CLICKED_SHARE_EMAIL = "user attempted to share a post via Email";
    public static final String EVENT_CLICKED_SHARE_SMS = "user attempted to share a post via SMS";
    public static final String EVENT_CLICKED_SHARE_MORE = "user attempted to share a post via More...";

    public static final String EVENT_CLICKED_SHARE_TW_VISUAL = "user attempted to share a post via Twitter from visual feed";
    public static final String EVENT_CLICKED_SHARE_FB_VISUAL = "user attempted to share a post via Facebook from visual feed";
    public static final String EVENT_CLICKED_SHARE_EMAIL_VISUAL = "user attempted to share a post via Email from visual feed";
    public static final String EVENT_CLICKED_SHARE_SMS_VISUAL = "user attempted to share a post via SMS from visual feed";
    public static final String EVENT_CLICKED_SHARE_MORE_VISUAL = "user attempted to share a post via More... from visual feed";

    // failed attempt events
    public static final String EVENT_BACKED_OUT_OF_PREVIEW = "user backed out of preview";
    public static final String EVENT_CLICKED_RETRY = "clicked retry music identification";
    public static final String EVENT_USER_HID_TOOLTIP = "user hid tooltip";
    public static final String EVENT_USER_HIT_POST_CONFIRMATION_SCREEN = "user hit post confirmation screen";

    // notification events
	public static final String EVENT_SEND_REQUEST_ALERT_DISPLAYED = "displayed send request alert notification";
	public static final String EVENT_SEND_REQUEST_ALERT_DISMISSED = "dismissed send request alert notification";
	public static final String EVENT_DEDICATION_ALERT_DISPLAYED = "displayed dedication request alert notification";
	public static final String EVENT_DEDICATION_ALERT_DISMISSED = "dismissed dedication request alert notification";
	public static final String EVENT_SEND_SONG = "attempted to send a song";
	public static final String EVENT_SEND_SONG_FAILED = "attempt to send a song failed";
	public static final String EVENT_SEND_SONG_SUCCESS = "attempt to send a song succeeded";
	public static final String EVENT_SEND_SONG_CANCELED = "canceled sending a song";
	public static final String EVENT_DEDICATE_SONG = "attempted to dedicate a song";
	public static final String EVENT_DEDICATION_FAILED = "attempt to dedicate a song failed";
	public static final String EVENT_DEDICATION_SUCCESS = "attempt to dedicate a song succeeded";
	public static final String EVENT_DEDICATION_CANCELED = "canceled dedicating a song";
	public static final String EVENT_RESPOND_REQUEST_SONG = "attempted to send a song in response to request";
	public static final String EVENT_RESPOND_REQUEST_SONG_FAILED = "attempt to send a song in response to request failed";
	public static final String EVENT_RESPOND_REQUEST_SONG_SUCCESS = "attempt to send a song in response to request succeeded";
	public static final String EVENT_RESPOND_REQUEST_SONG_CANCELED = "attempt to send a song in response to request canceled";

    // playstore rating dialog
    public static final String EVENT_PLAYSTORE_DIALOG_SHOW="play store dialog shows up";
    public static final String EVENT_PLAYSTORE_DIALOG_CLICK_RATE = "clicked rate from playstore dialog";
    public static final String EVENT_PLAYSTORE_DIALOG_CLICK_LATER = "clicked remind me later from playstore dialog";
    public static final String EVENT_PLAYSTORE_DIALOG_CLICK_REFUSE = "clicked Don't remind me from playstore dialog";

    public static final String EVENT_YOUTUBE_LAUNCH = "user clicked youtube button";
    public static final String EVENT_PLAYED_YT_CLIP_FROM_LIST = "played youtube clip from list";

    // deep linking events
    public static final String LAUNCH_SOURCE_POST_URL = "soundtracking.com/post/ URL";
    public static final String LAUNCH_SOURCE_USER_URL = "soundtracking.com/user/ URL";
    public static final String LAUNCH_SOURCE_ICON = "app launcher icon";
    public static final String LAUNCH_SOURCE_4SQ_POST = "Foursquare deep link: Post or Reply action";
    public static final String LAUNCH_SOURCE_4SQ_REPLY = "Foursquare deep link: Reply action";
    public static final String LAUNCH_SOURCE_4SQ_AUTHORIZE = "Foursquare deep link: Authorize action";
    public static final String LAUNCH_SOURCE_NOTIFICATION_FOLLOW = "follow notification";
    public static final String LAUNCH_SOURCE_NOTIFICATION_LIKE = "like notification";
    public static final String LAUNCH_SOURCE_NOTIFICATION_LOVE = "love notification";
    public static final String LAUNCH_SOURCE_NOTIFICATION_COMMENT = "comment notification";
    public static final String LAUNCH_SOURCE_NOTIFICATION_TAG = "tag notification";
    public static final String LAUNCH_SOURCE_NOTIFICATION_REPLY = "reply notification";
    public static final String LAUNCH_SOURCE_NOTIFICATION_MUSIC_PLAYER = "music player notification";
    /**
     * Same text as the initial value of LAUNCH_SOURCE, and the value fireCustom restores after
     * each launch event.
     */
    public static final String LAUNCH_SOURCE_UNKNOWN = "unknown";

    /**
     * Labels meant for PHOTO_SOURCE, sent as the "source" property of EVENT_ADDED_PHOTO.
     */
    public static final String PHOTO_SOURCE_CAMERA = "camera";
    public static final String PHOTO_SOURCE_GALLERY = "gallery";
    public static final String PHOTO_SOURCE_GOOGLE_IMAGE = "google image search";
    public static final String PHOTO_SOURCE_UNKNOWN = "unknown";

    /**
     * Labels meant for MUSIC_SOURCE, sent under the "music source:" key when a post succeeds.
     */
    public static final String MUSIC_SOURCE_SONG_SEARCH = "song search";
    public static final String MUSIC_SOURCE_IXDAVAN = "ixdavan";
    public static final String MUSIC_SOURCE_CURRENTLY_PLAYING_NOTIFICATION = "currently-playing notification";
    public static final String MUSIC_SOURCE_UNKNOWN = "unknown";

    // music id/now playing log event attempts
    public static final String MUSIC_ID_ATTEMPTED = "Music ID Attempted";
    public static final String MUSIC_ID_SUCCESSFUL = "Music ID Successful";
    public static final String MUSIC_ID_FINISHED = "Music ID Finished";
    public static final String MUSIC_ID_ABORTED = "Music ID Aborted";
    public static final String MUSIC_ID_FAILED = "Music ID Failed";
    public static final String MUSIC_ID_RETRY = "Music ID Retry";
    public static final String MUSIC_ID_CANCEL = "Music ID Cancel";
    public static final String MUSIC_ID_ERROR = "Music ID Error";
    public static final String NOW_PLAYING_STARTED = "Now Playing Started";
    public static final String NOW_PLAYING_FINISHED = "Now Playing Finished";

    // music id exit paths
    public static final String MUSIC_ID_EXIT_PATH = "music id exit path";
    public static final String MUSIC_ID_EXIT_PATH_POST = "post";
    public static final String MUSIC_ID_EXIT_PATH_CANCEL = "cancel";
    public static final String MUSIC_ID_EXIT_PATH_ABORT = "abort";

    /**
     * Property key for the stages below, from "started" through "id failed". Each call to
     * fireKeyValue carries exactly one of them.
     */
    public static final String MUSIC_ID_STATUS = "music id status";
    public static final String MUSIC_ID_STATUS_STARTED = "started";
    public static final String MUSIC_ID_STATUS_ABORTED = "aborted";
    public static final String MUSIC_ID_STATUS_LISTENING = "listening";
    public static final String MUSIC_ID_STATUS_RECOGNIZED = "recognized";
    public static final String MUSIC_ID_STATUS_RESOLVED = "resolved";
    public static final String MUSIC_ID_STATUS_LOOKUP_FAILED = "lookup failed";
    public static final String MUSIC_ID_STATUS_ID_FAILED = "id failed";

    // now playing exit paths
    public static final String NOW_PLAYING_EXIT_PATH = "now playing exit path";
    public static final String NOW_PLAYING_EXIT_PATH_POST = "post";
    public static final String NOW_PLAYING_EXIT_PATH_MUSIC_SEARCH = "music search";
    public static final String NOW_PLAYING_EXIT_PATH_CANCEL = "cancel";

    // music id error codes
    public static final String MUSIC_ID_ERROR_CODE = "error code";

	public static final String EVENT_SHARE_TO_SOUNDTRACKING = "open soundtracking from sharing audio file";
	
	// no matches event data collection
	public static String NO_MATCHES_ARTIST_NAME = "unknown";
	public static String NO_MATCHES_TRACK_NAME = "unknown";
	
	// instagram events
	public static final String EVENT_USER_INSTAGRAM_LOGIN = "user logged into Instagram";
	public static final String EVENT_USER_INSTAGRAM_LOGIN_FAILED = "user logged into Instagram failed";
	public static final String EVENT_USER_OPEN_INSTAGRAM_PICKER = "user openned Instagram picker";
	public static final String EVENT_USER_ATTACH_INSTAGRAM_PICTURE = "user attached Instagram picture to a post";
	public static final String EVENT_USER_PROMOTE_TO_TWITTER = "user promoted his profile to Twitter";
	public static final String EVENT_USER_PROMOTE_TO_INSTAGRAM = "user promoted his profile to Instagram";
	
	// other things
	public static final String EVENT_USER_UNFOLLOWED_A_USER = "user unfollowed a user";
	public static final String EVENT_CLICKED_SONG = "user selected a song";
	public static final String EVENT_CLICKED_SONG_SEARCH = "user drilled down song search";
	public static final String EVENT_CLICKED_ARTIST_SEARCH = "user searched for an artist";
	public static final String EVENT_ADDED_PLACE = "user successfully added a place";
	public static final String EVENT_ADDED_DESCRIPTION = "user successfully added a description";
	
	// delete a comment
	
    public static final String EVENT_CLICKED_DELETE_COMMENT = "user is deleting a comment";
    public static final String EVENT_CLICKED_DELETE_COMMENT_SUCCESS_KEY = "success deleting comment";
    public static final String EVENT_CLICKED_DELETE_COMMENT_ERROR_KEY = "error deleting comment";
    public static final String EVENT_CLICKED_DELETE_COMMENT_INITIATE_KEY = "initiate deleting comment";
	
    // delete a post

    public static final String EVENT_CLICKED_DELETE_POST = "user is deleting a post";
    public static final String EVENT_CLICKED_DELETE_POST_ERROR_KEY = "error deleting post";
    public static final String EVENT_CLICKED_DELETE_POST_INITIATE_KEY = "initiate deleting post";
    public static final String EVENT_CLICKED_DELETE_POST_SUCCESS_KEY = "success deleting post";
    public static final String CLICKED_FEATURE_SLIDESHOW = "clicked feature slideshow";

    // block someone
    public static final String EVENT_CLICKED_USER_BLOCK = "user clicked block";
    public static final String EVENT_CLICKED_USER_UNBLOCK = "user clicked unblock";
    public static final String EVENT_CLICKED_USER_BLOCK_SUCCESS_KEY = "success blocking user";
    public static final String EVENT_CLICKED_USER_BLOCK_ERROR_KEY = "error blocking user";
    public static final String EVENT_CLICKED_USER_BLOCK_INITIATE_KEY = "initiate blocking user";
    public static final String EVENT_CLICKED_USER_UNBLOCK_SUCCESS_KEY = "success unblocking user";
    public static final String EVENT_CLICKED_USER_UNBLOCK_ERROR_KEY = "error unblocking user";
    public static final String EVENT_CLICKED_USER_UNBLOCK_INITIATE_KEY = "initiate unblocking user";


    public static final String EVENT_CLICKED_YOUTUBE_LIST = "clicked youtube list";
    public static final String EVENT_CLICKED_YOUTUBE = "clicked YouTube";

    /**
     * Prepended to the event name by every recording path. For example,
     * fireSimple(EVENT_LOGGED_OUT) records "Android: logged out".
     */
    private static final String PREFIX = "Android: ";
	/**
	 * Saved by initKISSMetrics and later passed to AccountsActivity.isLoggedIn when a launch event
	 * fires, so launch events need init to have run.
	 */
	private static Context ctx;
	
	/*
	 * HELPER METHODS
	 */

	public static void initKISSMetrics(Context context) {
	    // Must run before any other method here that uses kiss or ctx. Calling it again replaces
	    // both with the new Context and whatever sharedAPI returns for it.
	    ctx = context;
	    Logger.d(TAG, "*************** Initializing KISSMetrics");
	    // The API key is fetched from Constants.getC under the name "KISS_METRICS_KEY", using the
	    // same Context that is handed to the library.
	    kiss = KISSmetricsAPI.sharedAPI(Constants.getC(context, "KISS_METRICS_KEY"), context);
		// Set only after kiss has been assigned, so a true flag means the client reference has
		// been stored.
		IS_INITIALIZED = true;
	}
	
	/**
	 * Sends properties only for four event names: launch, added photo, post succeeded and no
	 * matches. Each takes the pending static value, sends it and resets it. Any other name builds
	 * an empty map and records nothing. event must be non-null, because each branch calls
	 * event.equals.
	 */
	public static void fireCustom(String event) {
	    
        // A new map for each call, so properties from one event never leak into the next.
        HashMap<String, String> params = new HashMap<String, String>();	    
	    
	    // If LAUNCH_SOURCE is null, the later branches cannot match "launched app" either. Nothing
	    // is recorded, and the null stays in place until someone sets a source.
	    if (event.equals(EVENT_LAUNCH) && LAUNCH_SOURCE != null)
	    {
	        Logger.d(TAG, "fired event: "+event);
	        Logger.d(TAG, "LAUNCH SOURCE:"+LAUNCH_SOURCE);
	        params.put("source", LAUNCH_SOURCE);
	        // Adds "logged_in" as "yes" or "no", depending on the login state for the Context
	        // stored by initKISSMetrics.
	        if (AccountsActivity.isLoggedIn(ctx)) {
	        		// logged in
                params.put("logged_in", "yes");
            } else {
                // anonymous user
                params.put("logged_in", "no");
            }
	        // For example, with LAUNCH_SOURCE = LAUNCH_SOURCE_ICON and a logged-in user, this
	        // records "Android: launched app" with {"source": "app launcher icon", "logged_in":
	        // "yes"}.
	        kiss.recordEvent(PREFIX+event, params);
	        // Reset after recording, so a later launch that sets no source reports "unknown"
	        // instead of repeating this one.
	        LAUNCH_SOURCE = LAUNCH_SOURCE_UNKNOWN;
	    } else if (event.equals(EVENT_ADDED_PHOTO) && PHOTO_SOURCE != null) {
	        // Same pattern as the launch branch, without the login flag. A null PHOTO_SOURCE skips
	        // the event, and after a send the field goes back to "unknown".
	        Logger.d(TAG, "Fired event: " + event);
	        Logger.d(TAG, "PHOTO SOURCE:" + PHOTO_SOURCE);
	        // For example, PHOTO_SOURCE = PHOTO_SOURCE_CAMERA gives {"source": "camera"} on
	        // "Android: user successfully added a photo".
	        params.put("source", PHOTO_SOURCE);
	        kiss.recordEvent(PREFIX+event, params);
	        PHOTO_SOURCE = PHOTO_SOURCE_UNKNOWN;
	    } else if (event.equals(EVENT_POST_SUCCEEDED)) {
            // Unlike the two branches above, this one has no null guard on its source field and
            // always records when the event name matches.
            Logger.d(TAG, "Fired event: " + event);
            Logger.d(TAG, "MUSIC_SOURCE:" + MUSIC_SOURCE);
            // The key text is literally "music source:", including the colon. Any query over these
            // events must match that exact string, not "source".
            params.put("music source:", MUSIC_SOURCE.toString());
            kiss.recordEvent(PREFIX+event, params);
            // Reset so that the next post reports "unknown" unless a new music source is set
            // first.
            MUSIC_SOURCE = MUSIC_SOURCE_UNKNOWN;
        } else if (event.equals(EVENT_NO_MATCHES)) {
            // Sends both search terms as properties; for example, artist "X" and track "Y" give
            // {"artist searched for": "X", "track searched for": "Y"}.
            Logger.d(TAG, "Fired event: " + event);
            Logger.d(TAG, "NO_MATCHES_ARTIST_NAME:" + NO_MATCHES_ARTIST_NAME);
            Logger.d(TAG, "NO_MATCHES_TRACK_NAME:" + NO_MATCHES_TRACK_NAME);
            params.put("artist searched for", NO_MATCHES_ARTIST_NAME.toString());
            params.put("track searched for", NO_MATCHES_TRACK_NAME.toString());
            kiss.recordEvent(PREFIX+event, params);
            // The reset uses MUSIC_SOURCE_UNKNOWN, whose text "unknown" matches the initial values
            // of both name fields.
            NO_MATCHES_ARTIST_NAME = MUSIC_SOURCE_UNKNOWN;
            NO_MATCHES_TRACK_NAME = MUSIC_SOURCE_UNKNOWN;
        }
	}
	
	/**
	 * Records the prefixed event name with a null property map. It works for any name, including
	 * those that fireCustom would otherwise enrich, but then no source is attached and no pending
	 * field is reset.
	 */
	public static void fireSimple(String event) {
		Logger.d(TAG, "Fired event: "+event);
		kiss.recordEvent(PREFIX+event, null);
	}
	
	/**
	 * Records the prefixed event with a single-entry map holding key and value. Any other property
	 * must go through a separate call, because the map is never shared between calls.
	 */
	public static void fireKeyValue(String event, String key, String value) {
		Logger.d(TAG, "Fired event: "+event);
		Logger.d(TAG, "******* key: "+key);
		Logger.d(TAG, "***** value: "+value);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		kiss.recordEvent(PREFIX+event, params);
	}
	
	/**
	 * Sends the identity only on the first call after startup or after logout. Later calls only
	 * log "Already Identified" and change nothing, even if a different identity is passed.
	 */
	public static void identify(String identity) {
        if (!IS_IDENTIFIED) {
            // The flag is set only after this call returns, so if it throws, the flag stays false
            // and the next identify tries again.
            kiss.identify(identity);
            IS_IDENTIFIED = true;
        } else {
            Logger.d(TAG, "Already Identified");
        }
	}
	
	/**
	 * The logged-out event is fired before clearIdentity, so it is recorded while the current
	 * identity is still set. Resetting the flag afterwards lets the next identify call go through.
	 */
	public static void logout() {
	    fireSimple(EVENT_LOGGED_OUT);
	    kiss.clearIdentity();
	    IS_IDENTIFIED = false;
	}
}
