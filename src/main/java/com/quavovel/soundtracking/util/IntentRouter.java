/*
 * Turns an incoming Intent (a deep-link URI, push-notification extras or a plain launch) into a
 * new Intent that opens the matching screen. The constructor keeps the inbound extras, data URI
 * and action. getRoutedIntent then calls parseType, which classifies the intent and, when a data
 * URI exists, fills the shared id, uri and uriLC fields that the switch branches read and
 * sometimes rewrite. A null result means no screen should open. Classification has a side effect:
 * isFreshInstallOrUpgrade may store the current version code, so calling parseType twice can give
 * different types.
 */
package com.quavovel.soundtracking.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.activities.LoginActivity;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.activities.SuggestedUsersListActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.WebViewActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.HashtagFeedFragment;
import com.quavovel.soundtracking.fragments.MapViewFeedFragment;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.fragments.TrendingFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.NewPostUrl;

/**
 * This router class handles all Outside URL/dispatched intents by giving back an internal Intent
 *
 */

public class IntentRouter {
    public static final String TAG = "IntentRouter";

    /**
     * Used for the target classes, login checks, persisted values, constants and toasts, so it
     * must stay valid for the router's lifetime.
     */
    private Context ctx;

    /*
     * Types defined for parseType()
     */
    static final int FINISH = -1;
    /**
     * DEFAULT covers a launch with no data URI and a URI that matches no known pattern; it opens
     * TabsActivity when logged in and LoginActivity otherwise.
     */
    static final int DEFAULT = 0;
    static final int POST_VIEW = 1;
    static final int USER_VIEW = 2;
    static final int MAP_VIEW = 3;
    static final int FOURSQUARE = 4;
    static final int URBAN_AIRSHIP = 5;
    static final int UPGRADE_LAUNCH = 6;
    static final int WHATS_NEW = 7;
    /**
     * WRONG_BUILD_ENV is the starting value in parseType, so a URI caught by the environment or
     * client-id checks keeps it, which ends in a toast and a null intent.
     */
    static final int WRONG_BUILD_ENV = 8;
    static final int HASHTAG_VIEW = 9;
    static final int TRENDING_VIEW = 10;
    static final int NEARBY_VIEW = 11;
    static final int TABS_VIEW = 12;
    static final int SUL_VIEW = 13;

    /**
     * Copied from the inbound Intent in the constructor; extras and data may be null, and
     * parseType checks both before any branch reads them.
     */
    private Intent inbound;
    private Bundle extras;
    private String action;
    private Uri data;

    /**
     * Last path segment of the data URI, set only by parseType when a URI is present; the MAP_VIEW
     * and HASHTAG_VIEW branches overwrite it in place.
     */
    private String id;
    private String uri;
    /**
     * Lowercased copy used for case-insensitive path and environment matching, while uri keeps the
     * original case for the FOURSQUARE parsing.
     */
    private String uriLC;

    /**
     * Only reads from the intent; no routing or persistence happens until getRoutedIntent is
     * called.
     */
    public IntentRouter(Intent inbound, Context context) {
        this.inbound = inbound;
        this.extras = inbound.getExtras();
        this.data = inbound.getData();
        this.action = inbound.getAction();

        this.ctx = context;
    }

    /**
     * Must be the caller's entry point, because parseType fills id, uri and uriLC before the
     * id-dependent branches run. Returns null for FINISH, for WRONG_BUILD_ENV and for an unknown
     * FOURSQUARE action; the last two also show a long toast.
     */
    public Intent getRoutedIntent() {
        STUtils.logIntentExtras(inbound);

        // Every branch sets its target class and extras on this empty intent;
        // FLAG_ACTIVITY_NEW_TASK, set on most deep-link targets, lets the intent be started from a
        // non-Activity context.
        Intent outbound = new Intent();

        switch (parseType(inbound)) {
            case FINISH:
                Logger.d(TAG, "No action;" + inbound.toString());
                return null;
            case POST_VIEW:
                // A post URL that parses with a song_source opens song search carrying the parsed
                // NewPostUrl; otherwise the last segment is passed on as a post id.
                NewPostUrl newPostUrl = NewPostUrl.getFromStringUrl(this.id);
                if (newPostUrl.song_source != null) {
                    outbound.setClass(ctx, SongSearchActivity.class);
                    outbound.putExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL", newPostUrl);
                    outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    // Records how the app was opened in the shared static
                    // Instrumentation.LAUNCH_SOURCE before the target screen starts.
                    Instrumentation.LAUNCH_SOURCE = "tunelog.example/post/ URL";
                    outbound.setClass(ctx, SubPagesActivity.class);
                    outbound.putExtra("class", PostFragment.class);
                    outbound.putExtra("com.quavovel.soundtracking.POST_ID", id);
                    outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            case USER_VIEW:
                Instrumentation.LAUNCH_SOURCE = "tunelog.example/user/ URL";
                outbound.setClass(ctx, SubPagesActivity.class);
                outbound.putExtra("class", ProfileFragment.class);
                // Removes every '@', so a URI ending in /users/@name passes user_id "name".
                outbound.putExtra("user_id", id.replace("@", ""));
                outbound.putExtra("username", true);
                outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case MAP_VIEW:
                // Keep only the part before the first dash
                int firstDash = id.indexOf("-");
                // For example, a last segment "123-some-place" gives place_id "123"; a segment
                // with no dash is used whole.
                if (firstDash >= 0) id = id.substring(0, firstDash);

                Instrumentation.LAUNCH_SOURCE = "tunelog.example/place/ URL";
                outbound.setClass(ctx, SubPagesActivity.class);
                outbound.putExtra("class", MapViewFeedFragment.class);
                outbound.putExtra("place_id", id);
                outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case FOURSQUARE:
                // Takes the URI text before the first ':' and keeps its third '+'-separated piece,
                // so "a+b+post:..." gives action "post".
                String action = uri.split(":")[0].split("\\+")[2];
                Logger.d(TAG, "found action: " + action);
                if (action.equals("post") || action.equals("reply")) {

                    Instrumentation.LAUNCH_SOURCE = "Foursquare deep link: Post or Reply action";
                    int contentId = uri.indexOf("contentId=");
                    if (contentId + 1 < uri.length()) {
                        // The post id lies between "contentId=" and the next '&' or the end, so
                        // "contentId=42&x=1" gives "42".
                        int end = uri.indexOf('&', contentId);
                        String post_id = uri.substring(contentId + "contentId=".length(), end < 0 ? uri.length() : end);
                        Logger.d(TAG, "found post ID: " + post_id);
                        outbound.setClass(ctx, SubPagesActivity.class);
                        outbound.putExtra("class", PostFragment.class);
                        outbound.putExtra("com.quavovel.soundtracking.POST_ID", post_id);
                    }
                } else if (action.equals("authorize")) {
                    Instrumentation.LAUNCH_SOURCE = "Foursquare deep link: Authorize action";
                    // Logged-in users go to settings with ACTION_FINISH_ONLOGIN, everyone else to
                    // login; both targets get the LAUNCH_FOURSQUARE_AUTH flag.
                    if (AccountsActivity.isLoggedIn(ctx)) {
                        outbound.setClass(ctx, SettingsActivity.class);
                        outbound.setAction("ACTION_FINISH_ONLOGIN");
                        outbound.putExtra("com.quavovel.soundtracking.LAUNCH_FOURSQUARE_AUTH", true);
                    } else {
                        outbound.setClass(ctx, LoginActivity.class);
                        outbound.putExtra("com.quavovel.soundtracking.LAUNCH_FOURSQUARE_AUTH", true);
                    }
                    break;
                } else {
                    // Any action other than post, reply or authorize shows an error toast and
                    // returns null, so nothing is launched.
                    Toast.makeText(ctx, ctx.getString(R.string.foursquare_error_encountered),
                            Toast.LENGTH_LONG).show();
                    return null;
                }
                break;
            case URBAN_AIRSHIP:
                // Push payloads are checked in order: a POST_ID extra opens that post, else a
                // user_id opens that profile, else the tabs screen. extras cannot be null here,
                // since parseType picks this type only when extras exist.
                if (extras.containsKey("com.quavovel.soundtracking.POST_ID")) {
                    outbound.setClass(ctx, SubPagesActivity.class);
                    outbound.putExtra("class", PostFragment.class);
                    outbound.putExtra("com.quavovel.soundtracking.POST_ID",
                            extras.getString("com.quavovel.soundtracking.POST_ID"));
                } else if (extras.containsKey("user_id")) {
                    outbound.setClass(ctx, SubPagesActivity.class);
                    outbound.putExtra("class", ProfileFragment.class);
                    outbound.putExtra("user_id", extras.getString("user_id"));
                } else {
                    outbound.setClass(ctx, TabsActivity.class);
                }
                break;
            case UPGRADE_LAUNCH:
                // The slideshow flag is set whichever target is chosen below.
                outbound.putExtra("com.quavovel.soundtracking.actions.LAUNCH_SLIDESHOW", true);

                if (AccountsActivity.isLoggedIn(ctx)) {

                    // Restores the persisted user id into the shared UserSingleton so TabsActivity
                    // starts with it in place.
                    UserSingleton.getMe().id = Persist.getString(ctx, "id");
                    outbound.setClass(ctx, TabsActivity.class);
                } else {

                    outbound.setClass(ctx, LoginActivity.class);
                }
                break;
            case WHATS_NEW:
                outbound.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Store the launched version
                String ver_name = STUtils.getAppVersionName(ctx);
                // Storing the current version code under the "NONE" key means a later
                // isFreshInstallOrUpgrade sees no change, so this version is not treated as an
                // upgrade afterwards.
                Persist.setString(ctx, "NONE", STUtils.getAppVersionCode(ctx));
                Persist.setVersionPreferences(ctx, ver_name);

                if (AccountsActivity.isLoggedIn(ctx)) {
                    outbound.setClass(ctx, WebViewActivity.class);
                    // The page URL is the STURL_WHATSNEW constant plus the app name and the
                    // current version name as query parameters.
                    String url = Constants.getC(ctx, "STURL_WHATSNEW")
                            + "/?app=SoundTracking-Android&version=" + ver_name;
                    Logger.d(TAG, "Trying to access URL: " + url);
                    outbound.putExtra(WebViewActivity.WEBVIEW_URL, url);
                    outbound.putExtra("com.quavovel.soundtracking.CAME_FROM_NOTIFICATION", true);
                }
                break;
            case WRONG_BUILD_ENV:
                // The URI points at an environment this build does not match; the user sees a
                // toast and no screen opens.
                Toast.makeText(ctx, ctx.getString(R.string.wrong_build_environment), Toast.LENGTH_LONG).show();
                return null;
            case HASHTAG_VIEW:
                // The id may carry a leading #
                if (id.contains("#")){
                    // Keeps the piece after the first '#', so "#rock" gives "rock"; an id without
                    // '#' is used unchanged.
                    id = id.split("#")[1];
                }
                
                STApplication.didDisplaySplashScreen = true;

                outbound.setClass(ctx, SubPagesActivity.class);
                outbound.putExtra("class", HashtagFeedFragment.class);
                outbound.putExtra("com.quavovel.soundtracking.HASHTAG", id);
                outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                break;

            case TRENDING_VIEW:
                outbound.setClass(ctx, SubPagesActivity.class);
                outbound.putExtra("class", TrendingFragment.class);
                // TRENDING_VIEW and NEARBY_VIEW open the same TrendingFragment and differ only in
                // TRENDING_TYPE: 0 here, 1 for nearby.
                outbound.putExtra("com.quavovel.soundtracking.TRENDING_TYPE", 0);
                outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            case NEARBY_VIEW:
                outbound.setClass(ctx, SubPagesActivity.class);
                outbound.putExtra("class", TrendingFragment.class);
                outbound.putExtra("com.quavovel.soundtracking.TRENDING_TYPE", 1);
                outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            case TABS_VIEW:
                int tab_position = 0;
                // Only the segment "discover" selects tab 1; any other value, including an empty
                // one, opens tab 0.
                if (id.equals("discover")) {
                    tab_position = 1;
                }

                outbound.setClass(ctx, TabsActivity.class);
                outbound.putExtra("com.quavovel.soundtracking.TAB_POSITION", tab_position);
                break;
            case SUL_VIEW:
                outbound.setClass(ctx, SuggestedUsersListActivity.class);
                outbound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            default:
                // Without a recognised target, logged-in users land on the tabs and others on
                // login.
                if (AccountsActivity.isLoggedIn(ctx)) {

                    outbound.setClass(ctx, TabsActivity.class);
                } else {
                    outbound.setClass(ctx, LoginActivity.class);
                }
                break;
        }
        Logger.d(TAG, "Attempting to launch: " + outbound.toString());

        return outbound;
    }

    /**
     * Checks run in priority order: the what's-new extra, a fresh install or upgrade, a MAIN
     * action with extras, then the data URI's environment and path. Whenever a data URI exists,
     * uri, uriLC and id are set as a side effect before any path test.
     */
    private int parseType(Intent inbound) {
        // Starting here lets the two empty branches below fall through and keep the
        // wrong-environment result.
        int type = this.WRONG_BUILD_ENV;
        // isFreshInstallOrUpgrade is only reached when the what's-new extra is absent, and it
        // writes the new version as it checks.
        if (extras != null && inbound.hasExtra("com.quavovel.soundtracking.LAUNCH_WHATSNEW_PAGE"))
            type = WHATS_NEW;
        else if (isFreshInstallOrUpgrade())
            type = UPGRADE_LAUNCH;
        else if (action != null && action.equals(Intent.ACTION_MAIN) && extras != null)
            type = URBAN_AIRSHIP;
        else {
            if (data != null) {
                uri = data.toString();
                uriLC = uri.toLowerCase();
                // id is everything after the final '/', so ".../posts/trending" gives "trending"
                // and a URI ending in '/' gives an empty id.
                id = uri.substring(uri.lastIndexOf("/") + 1);

                Logger.d(TAG, "received intent uri: " + uri);

                // A URI naming an environment the build does not match (production against
                // Constants.buildEnv, staging or sandbox against the persisted ENVIRONMENT) keeps
                // WRONG_BUILD_ENV. These tests come first, so such a link never reaches the path
                // matching.
                if ((uriLC.contains("production") && !Constants.buildEnv(ctx).equals("PRODUCTION"))
                        || (uriLC.contains("staging") && !Persist.getString(ctx, "ENVIRONMENT").equals(
                                "STAGING"))
                        || (uriLC.contains("sandbox") && !Persist.getString(ctx, "ENVIRONMENT")
                                .equals("SANDBOX"))
                        || (uriLC.contains("www.tunelog.example") && !Constants.buildEnv(ctx).equals("PRODUCTION"))
                        || (uriLC.contains("http://tunelog.example") && !Constants.buildEnv(ctx).equals(
                                "PRODUCTION"))) {
                    // pass; return wrong build env error at end of method
                }
                else if (uriLC.contains("/users/"))
                    type = USER_VIEW;
                else if (uriLC.contains("/posts/") || uriLC.contains("/tracks/")) {
                    // /users/ is tested earlier and wins for a URI that contains both paths. Under
                    // /posts/ or /tracks/, the segments "trending" and "nearby" open those feeds,
                    // and any other id, even an empty one, is treated as a post.
                    if (!TextUtils.isEmpty(id)) {
                        if (id.equals("trending"))
                            return TRENDING_VIEW;
                        else if (id.equals("nearby"))
                            return NEARBY_VIEW;
                    }
                    return POST_VIEW;
                }
                else if (uriLC.contains("/places/"))
                    type = MAP_VIEW;
                else if (uriLC.contains("/hashtags/")) {
                    return HASHTAG_VIEW;
                } else if (uriLC.contains("/tabs/")) {
                    return TABS_VIEW;
                } else if (uriLC.contains("/sul/")) {
                    return SUL_VIEW;
                } else if (uri.contains(Constants.getC(ctx, "FOURSQUARE_APP_KEY").toLowerCase())) {
                    // The raw uri is compared with the lowercased FOURSQUARE_APP_KEY constant, so
                    // the key must appear in lowercase in the link to match.
                    type = FOURSQUARE;
                } else if (uri.contains("FOURSQUARE_CLIENT_ID_PLACEHOLDER_1"
                        .toLowerCase())
                        || uri.contains("FOURSQUARE_CLIENT_ID_PLACEHOLDER_2"
                                .toLowerCase())
                        || uri.contains("FOURSQUARE_CLIENT_ID_PLACEHOLDER_3"
                                .toLowerCase())) {
                    // pass; return wrong build env error at end of method
                } else {
                    // Only URIs that miss every test above fall back to DEFAULT; the client-id
                    // test just above keeps WRONG_BUILD_ENV instead.
                    type = DEFAULT;
                }
            } else
                type = DEFAULT;
        }
        return type;
    }

    @SuppressWarnings("unused")
    private void launchWhatsNewNotification() {
        NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.notification_icon;

        CharSequence contentTitle = ctx.getResources().getString(R.string.whatsnew_notiftitle);
        CharSequence contentText = ctx.getResources().getString(R.string.whatsnew_notiftext) + " " + STUtils.getAppVersionName(ctx);

        Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = icon;

        RemoteViews notification_view = new RemoteViews(ctx.getPackageName(), R.layout.notification_default);
        notification_view.setImageViewResource(R.id.image, R.drawable.launcher_icon);
        notification_view.setTextViewText(R.id.title, contentTitle);
        notification_view.setTextViewText(R.id.text, contentText);

        notification.contentView = notification_view;

        Intent notificationIntent = new Intent(ctx, Main.class);
        notificationIntent.putExtra("com.quavovel.soundtracking.LAUNCH_WHATSNEW_PAGE", true);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0 | (PendingIntent.FLAG_UPDATE_CURRENT));
        notification.contentIntent = contentIntent;

        mNM.notify(1234, notification);
    }

    /**
     * If the user is logged in and the stored version differs from the
     * current one, store the current version and return true
     */
    private boolean isFreshInstallOrUpgrade() {
        // Nothing is compared or stored while logged out, so the first check after login is the
        // one that can report an upgrade.
        if (!AccountsActivity.isLoggedIn(ctx))
            return false;
        else {
            boolean isFreshInstallOrUpgrade = false;
            String new_version = STUtils.getAppVersionCode(ctx);
            Logger.d(TAG, "Stored version: " + Persist.getString(ctx, "NONE") + " new version: "
                    + new_version);
            // Any difference from the stored code counts, not only an increase. Because the new
            // code is stored right away, only the first call after a change returns true.
            if (!new_version.equals(Persist.getString(ctx, "NONE"))) {
                isFreshInstallOrUpgrade = true;
                // Store new version
                Persist.setString(ctx, "NONE", new_version);
            }
            return isFreshInstallOrUpgrade;
        }
    }
}
