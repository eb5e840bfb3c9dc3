/*
 * Wraps the app's single SharedPreferences file, PREFS, with typed get and set helpers that open
 * it in mode 0 and write with a synchronous commit. The key constants name the stored entries.
 * Higher-level helpers build on the getters and setters to cache per-provider credentials, the
 * last played track and per-service share toggles. Missing values read back as "", false, -1 or 0
 * depending on the helper, and the credential checks rely on the "" default. A lazily built shared
 * Jackson ObjectMapper turns the account reply into a User in cacheAccessToken, which also stores
 * the email and id and may turn on push.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.util.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Persist {
    public static final String TAG = "Persist";
    /**
     * Name of the preferences file that the helpers here read and write; deleteAll wipes all of it
     * in one call.
     */
    public static final String PREFS = "SoundTracking.prefs";

    public static final String APP_VERSION = "NONE";

    // quiet hours for notifications
    public static final String PUSH_QUIET = "PUSH_QUIET";
    public static final String PUSH_QUIET_FROM_HOUR = "PUSH_QUIET_FROM_HOUR";
    public static final String PUSH_QUIET_FROM_MIN  = "PUSH_QUIET_FROM_MIN";
    public static final String PUSH_QUIET_TO_HOUR   = "PUSH_QUIET_TO_HOUR";
    public static final String PUSH_QUIET_TO_MIN    = "PUSH_QUIET_TO_MIN";
    public static final String PUSH_VIBRATE         = "PUSH_VIBRATE";
    public static final String PUSH_ENABLED         = "PUSH_ENABLED";

    // Sent token setting
    public static final String SENT_TOKEN           = "SENT_TOKEN";
    public static final String SENT_LOCALE_INFO           = "SENT_LOCALE_INFO";

    // Share dialog text
    public static final String INVITE_TEXT_TWITTER   = "INVITE_TEXT_TWITTER";
    public static final String INVITE_TEXT_SMS       = "INVITE_TEXT_SMS";
    public static final String INVITE_TEXT_EMAIL     = "INVITE_TEXT_EMAIL";
    public static final String INVITE_TEXT_TIMEOUT   = "INVITE_TEXT_TIMEOUT";

    //Preferences
    public static final String NOTIFY_TRACK          = "NOTIFY_TRACK";
    public static final String RINGTONE_URI          = "RINGTONE_URI";
    public static final String MY_USERNAME           = "MY_USERNAME";
    public static final String EMAIL                 = "EMAIL";
    public static final String USER_ID               = "USER_ID";
    public static final String PRIMARY_USER_ID       = "PRIMARY_USER_ID";

    public static final String USERNAME              = "USERNAME";

    // Facebook posting permissions
    public static final String FACEBOOK_PUBLISH_PERMISSIONS = "FACEBOOK_PUBLISH_PERMISSIONS";
    public static final String FACEBOOK_READ_PERMISSIONS    = "FACEBOOK_READ_PERMISSIONS";
    public static final String REQUESTED_FB_PUBLISH_PERMISSIONS = "REQUESTED_FB_PUBLISH_PERMISSIONS";

    // Instagram access token
    public static final String INSTAGRAM_OAUTH_TOKEN = "INSTAGRAM_OAUTH_TOKEN";

    /**
     * These four keys store lowercase strings, unlike most keys here. retrieveLastTrack and
     * persistLastTrack read and write them as one group.
     */
    public static final String LAST_TRACK            = "lastTrack";
    public static final String LAST_ALBUM            = "lastAlbum";
    public static final String LAST_ARTIST           = "lastArtist";
    public static final String LAST_UPDATE_TIME      = "lastUpdateTime";

    public static final String CAPTURED_IMAGE        = "CAPTURED_IMAGE";

    // GN bundle
    public static final String GN_BUNDLE_NAME        = "GN_BUNDLE_NAME";
    public static final String GN_BUNDLE_LOCAL_PATH  = "GN_BUNDLE_LOCAL_PATH";
    public static final String GN_BUNDLE_DIALOG_DISPLAYED      = "GN_BUNDLE_DIALOG_DISPLAYED";
    /**
     * The stored key is "SETTING_GN_BUNDLE_ENABLED", not the constant's name, so any lookup by
     * literal string must use that value.
     */
    public static final String SETTING_BUNDLE_ENABLED= "SETTING_GN_BUNDLE_ENABLED";
    
    // Invite share intent strings
    public static final String INVITE_TWITTER_STRING = "INVITE_TWITTER_STRING";
    public static final String INVITE_EMAIL_STRING = "INVITE_EMAIL_STRING";
    public static final String INVITE_SMS_STRING = "INVITE_SMS_STRING";
    
    // Last Notification time
    public static final String NOTIF_LAST_READ       = "NOTIF_LAST_READ";

    // Share strings
    public static final String SHARE_TWITTER_STRING = "SHARE_TWITTER_STRING";
    public static final String SHARE_EMAIL_STRING = "SHARE_EMAIL_STRING";
    public static final String SHARE_SMS_STRING = "SHARE_SMS_STRING";
    public static final String SHARE_EMAIL_SUBJECT_STRING = "SHARE_EMAIL_SUBJECT_STRING";
    
    // Share counts
    public static final String SHARE_COUNT_TWITTER = "SHARE_COUNT_TWITTER";
    public static final String SHARE_COUNT_GOOGLEPLUS = "SHARE_COUNT_GOOGLEPLUS";
    public static final String SHARE_COUNT_EMAIL = "SHARE_COUNT_EMAIL";
    public static final String SHARE_COUNT_SMS = "SHARE_COUNT_SMS";
    public static final String SHARE_COUNT_FACEBOOK = "SHARE_COUNT_FACEBOOK";
    public static final String SHARE_COUNT_INSTAGRAM = "SHARE_COUNT_INSTAGRAM";
    public static final String SHARE_COUNT_URL = "SHARE_COUNT_URL";
    
    public static final String HIDE_TOOLTIP = "HIDE_TOOLTIP";
    
    // User Notifications
    public static final String NOTIF_UNREAD_COUNT = "NOTIF_UNREAD_COUNT";
    
  // Public link
    public static final String PUBLIC_LINK_TWITTER   = "PUBLIC_LINK_TWITTER";
    public static final String PUBLIC_LINK_FOURSQUARE       = "PUBLIC_LINK_FOURSQUARE";
    public static final String PUBLIC_LINK_FACEBOOK  = "PUBLIC_LINK_FACEBOOK";
    
    public static final String TIMEZONE_LAST_VALUE     = "TIMEZONE_LAST_VALUE";
    public static final String TIMEZONE_CHECK_TIMEOUT     = "TIMEZONE_CHECK_TIMEOUT";
    
    public static final String TIMESTAMP_OF_LAST_COPY_CHECK = "TIMESTAMP_OF_LAST_COPY_CHECK";
    
    // user image
    public static final String USER_PICTURE     = "USER_PICTURE";
    
    //environment
    public static final String ENVIRONMENT = "ENVIRONMENT";
    /**
     * The three ENVIRONMENT_ constants are values to store under the ENVIRONMENT key, not keys
     * themselves.
     */
    public static final String ENVIRONMENT_PRODUCTION = "PRODUCTION";
    public static final String ENVIRONMENT_SANDBOX = "SANDBOX";
    public static final String ENVIRONMENT_STAGING = "STAGING";
    
    /**
     * Overwrites each listed entry rather than filling in only missing ones. Calling it again
     * therefore resets push, vibrate, auto_location and the Facebook page id to these values, and
     * sets the token-sent and locale-sent flags back to false.
     */
    public static void setDefaultPreferences(Context context) {
        Logger.e(TAG, "setDefaultPreferences");
        
        setBoolean(context, PUSH_ENABLED, true);
        setString(context, "com.quavovel.soundtracking.FB_PAGE_ID", "");
        setBoolean(context, NOTIFY_TRACK, false);
       

        setBoolean(context, PUSH_VIBRATE, true);

        setBoolean(context, "auto_location", true);
        
        // ensure request default
        setBoolean(context, Persist.REQUESTED_FB_PUBLISH_PERMISSIONS, false);

        // set sentToken false when setting default prefs
        setBoolean(context, Persist.SENT_TOKEN, false);
        setBoolean(context, Persist.SENT_LOCALE_INFO, false);
    }
    
    /**
     * Only the exact name "1.1.0" changes anything, re-enabling auto_location; any other name
     * writes nothing. versionName must not be null, since equals is called on it.
     */
    public static void setVersionPreferences(Context context, String versionName) {

        if (versionName.equals("1.1.0")) {
            setBoolean(context, "auto_location", true);
        }

    }
    
    /**
     * Holds the mapper built by getObjectMapper and is null until the first call, so callers
     * should go through that method instead of reading the field.
     */
    public static ObjectMapper oM;

    /**
     * Builds and configures the mapper on the first call, then returns that same instance on every
     * later call.
     */
    public static ObjectMapper getObjectMapper() {
        if (oM == null) {
            oM = new ObjectMapper();
            // ANY field visibility lets Jackson read and write private fields directly, without
            // needing getters or setters.
            oM.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            // JSON keys with no matching field are skipped instead of raising an error, so extra
            // fields in a reply do not stop parsing.
            oM.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            oM.setDateFormat(new ISO8601DateFormat());
            // A getter only counts as a property when a matching setter exists, so getters without
            // a setter are left out of serialization.
            oM.enable(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS);
        }
        return oM;
    }

    /**
     * Stores the pair under provider+"_token" and provider+"_secret" in one commit. For example,
     * "twitter" gives "twitter_token" and "twitter_secret", the same names getCacheCredentials
     * reads back.
     */
    public static void cacheCredentials(Context context, String provider, String token, String secret) {
        Logger.d(TAG, "caching token for "+provider);

        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = sPref.edit();
        edit.putString(provider+"_token", token);
        edit.putString(provider+"_secret", secret);
        edit.commit();
    }

    public static Bundle getCacheCredentials(Context context, String provider){
        // Entries that were never cached come back as "" through getString, so the bundle holds ""
        // rather than null for them.
        Bundle ret = new Bundle();
        ret.putString("token", getString(context, provider+"_token"));
        ret.putString("secret", getString(context, provider+"_secret"));

        return ret;
    }

    public static String get4SqAccess(Context context) {
        return getCacheCredentials(context, "foursquare").getString("token");
    }

    /**
     * Access means the stored token is non-empty; the secret is not checked. The twitter and
     * facebook checks below work the same way.
     */
    public static boolean has4SqAccess(Context context) {
        Logger.i(TAG, "checking foursquare token");
        return !getCacheCredentials(context, "foursquare").getString("token").equals("");
    }
    public static String getTwitterAccess(Context context) {
        return getCacheCredentials(context, "twitter").getString("token");
    }
    public static String getTwitterAccessSecret(Context context) {
        return getCacheCredentials(context, "twitter").getString("secret");
    }
    public static boolean hasTwitterAccess(Context context) {
        Logger.i(TAG, "checking twitter token");
        return !getCacheCredentials(context, "twitter").getString("token").equals("");
    }
    public static String getFbAccess(Context context) {
        return getCacheCredentials(context, "facebook").getString("token");
    }
    public static boolean hasFbAccess(Context context) {
        Logger.i(TAG, "checking fb token");
        return !getCacheCredentials(context, "facebook").getString("token").equals("");
    }

    /**
     * Each setter writes a single key and commits synchronously, so the value is already written
     * when the call returns.
     */
    public static void setBoolean(Context context, String key, boolean val) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = sPref.edit();
        edit.putBoolean(key, val);
        edit.commit();
    }
    
    /**
     * Removes every entry in PREFS, including cached credentials, the access token and the
     * defaults. setDefaultPreferences has to run again to restore those defaults.
     */
    public static void deleteAll(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = sPref.edit();
        edit.clear();
        edit.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        // A key that was never set reads as false.
        return sPref.getBoolean(key, false);
    }

    public static void setString(Context context, String key, String val) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = sPref.edit();
        edit.putString(key, val);
        edit.commit();
    }

    /**
     * A null context returns "" instead of throwing, and a missing key also returns "". The
     * has*Access checks depend on that empty default.
     */
    public static String getString(Context context, String key) {
        if (context != null) {
            SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

            return sPref.getString(key, "");    
        } else {
            return "";
        }
        
    }

    public static void setInt(Context context, String key, int val) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = sPref.edit();
        edit.putInt(key, val);
        edit.commit();
    }

    public static int getInt(Context context, String key) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        // -1 marks an unset key, so callers must treat a negative result as "no value"; hasUANotif
        // does this with its > 0 test.
        return sPref.getInt(key, -1);
    }

    public static void setLong(Context context, String key, long val) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = sPref.edit();
        edit.putLong(key, val);
        edit.commit();
    }

    public static long getLong(Context context, String key) {
        SharedPreferences sPref = context.getSharedPreferences(
                PREFS,
                0);

        // -1 marks an unset key, the same as in getInt.
        return sPref.getLong(key, -1);
    }


    /**
     * Plain holder for the values read by retrieveLastTrack; it is never stored as an object
     * itself.
     */
    public static class LastTrack {
        public String track;
        public String album;
        public String artist;
        public long lastUpdateTime;
    }

    public static LastTrack retrieveLastTrack(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                PREFS,
                0);

        LastTrack lastTrack = new LastTrack();
        lastTrack.track = mSharedPreferences.getString(Persist.LAST_TRACK, "");
        lastTrack.album = mSharedPreferences.getString(Persist.LAST_ALBUM, "");
        lastTrack.artist = mSharedPreferences.getString(Persist.LAST_ARTIST, "");
        // The default here is 0, unlike getLong's -1, so a track that was never saved comes back
        // with empty strings and time 0.
        lastTrack.lastUpdateTime = mSharedPreferences.getLong(Persist.LAST_UPDATE_TIME, 0);

        return lastTrack;
    }

    /**
     * Writes the three names and the current time in one commit, so the stored timestamp always
     * belongs to the stored track.
     */
    public static void persistLastTrack(Context context, String track, String artist, String album) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = mSharedPreferences.edit();

        edit.putString(Persist.LAST_TRACK,track);
        edit.putString(Persist.LAST_ARTIST,artist);
        edit.putString(Persist.LAST_ALBUM,album);
        edit.putLong(Persist.LAST_UPDATE_TIME,System.currentTimeMillis());

        edit.commit();
    }
    
    public static boolean hasUANotif(Context context) {
        // An unset count reads as -1 from getInt, so a missing value counts as no unread
        // notifications.
        return Persist.getInt(context, Persist.NOTIF_UNREAD_COUNT) > 0;
    }

    /**
     * Removes the access token and the stored user id in one commit. Every other preference,
     * including the cached provider credentials, stays in place.
     */
    public static void clearAccessToken(Activity context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                PREFS,
                0);

        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.remove("access_token");
        edit.remove("id");

        // persists
        edit.commit();
    }

    /**
     * Saves the token first, then builds and runs an account request. Its listener parses the
     * reply, sets the current user, stores the email and id, and enables push if the settings
     * allow it.
     */
    public static void cacheAccessToken(final Activity act, String at) {
        // Persist the access token
        setString(act, "access_token", at);
        STRequest request = STRequest.getAccount(act, new STRequest.OnFinishListener() {

            @Override
            public void onFinish(STResponse resp) {
                
                Logger.i(TAG, "SongCheckRequest.getAccount.onFinish");
                try {
                    // Throws JSONException if the body is not JSON or has no "user" object, which
                    // jumps to the outer catch and skips everything below.
                    JSONObject user = new JSONObject(resp.body).getJSONObject("user");
                    // Jackson failures are only printed, so reading the id and email and the push
                    // step below still run from the raw JSON even when no User was built.
                    try {
                        UserSingleton.setMe(Persist.getObjectMapper().readValue(user.toString(), User.class));
                        Main.getBlockedUsers(act);

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // getString throws when "id" or "email" is missing, which ends the callback in
                    // the outer catch before either value is stored.
                    String id = user.getString("id");
                    String email = user.getString("email");
                    Persist.setString(act, Persist.EMAIL, email);
                    Persist.setString(act, "id", id);

                    Logger.d(TAG, "Logged in with username "+UserSingleton.getMe().username + " and id " + UserSingleton.getMe().id + " and email " + email);

                    // Push is enabled only when the PUSH_ENABLED preference is true and the id
                    // just stored is non-empty.
                    if (Persist.getBoolean(act, Persist.PUSH_ENABLED) && !Persist.getString(act, "id").equals("")) {
                        Logger.v(TAG, "UApushes enable on Main.onCreate: uid:" + Persist.getString(act, "id"));
                        final STApplication myApp = (STApplication)act.getApplication();
                        myApp.enablePush();
                    } else {
                        Logger.v(TAG, "pushes NOT enable on Main.onCreate: uid:");
                    }
                } catch (JSONException e) {
                    Logger.v(TAG,e.getMessage(),e);
                }

            }
        });

        request.execute();
    }

    public static String getAccessToken(Context context) {
        return getString(context, "access_token");
    }

    /**
     * Service names not listed here return false. Instagram is not covered here, although hasShare
     * and setShare handle it.
     */
    public static boolean hasAccess(Context context, String service) {
        // Only facebook, foursquare and twitter supported currently
        return (service.equals("facebook")) ? Persist.hasFbAccess(context) :
               (service.equals("foursquare")) ? Persist.has4SqAccess(context) :
               (service.equals("twitter")) ? Persist.hasTwitterAccess(context) : false;
    }

    /**
     * Each service maps to its own boolean key. Unset keys and unrecognized services both read as
     * false.
     */
    public static boolean hasShare(Context context, String service) {
        // Only facebook, foursquare, twitter and instagram supported currently
        return (service.equals("facebook")) ? Persist.getBoolean(context, "FBShare") :
               (service.equals("foursquare")) ? Persist.getBoolean(context, "4SqShare") :
               (service.equals("twitter")) ? Persist.getBoolean(context, "TWShare") :
               (service.equals("instagram")) ? Persist.getBoolean(context, "instagramShare") : false;
    }

    /**
     * Unrecognized service names are ignored and nothing is written.
     */
    public static void setShare(Context context, String service, boolean isOn) {
        if (service.equals("facebook")) {
            Persist.setBoolean(context, "FBShare", isOn);
        } else if (service.equals("foursquare")) {
            Persist.setBoolean(context, "4SqShare", isOn);
        } else if (service.equals("twitter")) {
            Persist.setBoolean(context, "TWShare", isOn);
        } else if (service.equals("instagram")) {
            Persist.setBoolean(context, "instagramShare", isOn);
        }
    }
}
