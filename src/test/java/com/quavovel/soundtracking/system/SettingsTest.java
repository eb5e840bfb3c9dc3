/*
 * Checks the settings screens end to end against the test backend and Robolectric shadows. The
 * main settings screen is reached from the tabs menu or built directly, and its rows open the web
 * pages, push settings and Facebook settings, each picked up with next(). The tests cover linking
 * Twitter, toggling sharing and location, clearing search history, push delivery options
 * (vibration, quiet hours, the player notification service, the ringtone), downloading and
 * deleting the music-ID bundle on wifi, and Facebook notification settings and page choice.
 * Several tests use PushTest.push to see how a setting changes the next notification.
 */
package com.quavovel.soundtracking.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.FacebookSettingsActivity;
import com.quavovel.soundtracking.activities.PushSettingsActivity;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.WebViewActivity;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.musicid.GNBundleDownloader;
import com.quavovel.soundtracking.testutil.AppTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends AppTest {
    /**
     * Authority of the search suggestion provider, used both to save a query and to build the
     * content URI queried after clearing.
     */
    static final String SUGGESTIONS = "com.quavovel.soundtracking.search.STSuggestionProvider";

    private SettingsActivity settingsFromTheTabsMenu() {
        Intent i = new Intent(app, TabsActivity.class).putExtra("com.quavovel.soundtracking.TAB_POSITION", 2);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, i).setup().get();
        // Selects the settings item directly with a wrapped RoboMenuItem carrying its id, without
        // opening the menu.
        tabs.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.item_settings)));
        return next(SettingsActivity.class);
    }

    @Test
    public void settingsLinkAnAccountToggleSharingAndLocationClearHistoryAndOpenPages() throws Exception {
        String token = logIn("ann");
        // Saving a query first means the zero count checked later comes from clearing, not from an
        // empty history.
        new SearchRecentSuggestions(app, SUGGESTIONS, 1).saveRecentQuery("rock", null);
        SettingsActivity settings = settingsFromTheTabsMenu();

        settings.findViewById(R.id.settings_row_twitter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("twitter linked", () -> settings.findViewById(R.id.settings_toggle_twitter).isShown());
        // Linking must show on the server account as a twitter provider and turn local sharing on;
        // the toggle click then turns it off.
        assertTrue(call("GET", "/v2/users/self/account", token).toString().contains("\"provider\":\"twitter\""));
        assertTrue(Persist.hasShare(app, "twitter"));
        settings.findViewById(R.id.settings_toggle_twitter).performClick();
        assertFalse(Persist.hasShare(app, "twitter"));
        settings.findViewById(R.id.settings_toggle_auto_loc).performClick();
        assertTrue(Persist.getBoolean(app, "auto_location"));

        settings.findViewById(R.id.settings_layout_clear_history).performClick();
        assertEquals("Search history cleared.", ShadowToast.getTextOfLatestToast());
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + SUGGESTIONS + "/suggestions"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        // Parallel arrays: row k must open a WebViewActivity whose loaded URL starts with the
        // local backend address plus pages[k], and the manage page carries the access token.
        int[] rows = {R.id.settings_layout_manage, R.id.settings_layout_release_notes, R.id.settings_layout_tos};
        String[] pages = {"/notification_settings?access_token=" + token, "/whatsnew/?app=", "/tos"};
        for (int k = 0; k < rows.length; k++) {
            settings.findViewById(rows[k]).performClick();
            WebView web = (WebView) next(WebViewActivity.class).findViewById(R.id.webview);
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:8089" + pages[k]));
        }
    }

    private PushSettingsActivity pushSettings() {
        // Builds a fresh settings screen directly instead of going through the tabs menu.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.settings_layout_push).performClick();
        return next(PushSettingsActivity.class);
    }

    @Test
    public void pushSettingsChangeHowPushesArriveThePlayerNotificationAndTheSound() throws Exception {
        logIn("ann");
        PushSettingsActivity settings = pushSettings();
        settings.findViewById(R.id.vibrate_toggle_enable).performClick();
        // With vibration turned on, the next push's notification must include the DEFAULT_VIBRATE
        // bit.
        assertTrue((PushTest.push().defaults & Notification.DEFAULT_VIBRATE) != 0);
        settings.findViewById(R.id.push_toggle_enable).performClick();
        settings.findViewById(R.id.push_toggle_enable).performClick();
        assertNull(PushTest.push());

        settings.findViewById(R.id.player_toggle_enable).performClick();
        assertTrue(Persist.getBoolean(app, "NOTIFY_TRACK"));
        // Robolectric only records started services, so the test builds and starts
        // MusicStatusService itself from the recorded intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MusicStatusService.class.getName(), service.getComponent().getClassName());
        // Music is reported as active before the service starts its command.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        ServiceController<MusicStatusService> running = Robolectric.buildService(MusicStatusService.class, service).create().startCommand(0, 1);
        settings.findViewById(R.id.player_toggle_enable).performClick();
        assertFalse(Persist.getBoolean(app, "NOTIFY_TRACK"));
        // The service is destroyed after the toggle is off, so turning it on again must record a
        // new start.
        running.destroy();
        settings.findViewById(R.id.player_toggle_enable).performClick();
        assertEquals(MusicStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.findViewById(R.id.push_row_ringtone).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info for the picked tone's data source, so the shadow player has
        // something to prepare if the screen plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Delivers the picker's result as the ringtone screen would, and the picked URI must be
        // stored as text under RINGTONE_URI.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Persist.getString(app, "RINGTONE_URI"));
    }

    /**
     * Opens the time picker from the row, idles so the dialog is shown, sets the hour with minute
     * 0 and confirms.
     */
    private void pickTime(PushSettingsActivity settings, int row, int hour) {
        settings.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void quietTimeSilencesPushesOnlyOnceBothHoursAreSet() throws Exception {
        logIn("ann");
        PushSettingsActivity settings = pushSettings();
        // Hours are set relative to now so that now falls inside the quiet window: from = (now +
        // 21) % 24 is three hours back and to is three hours ahead; for now = 1 that is 22 to 4,
        // across midnight.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        settings.findViewById(R.id.push_toggle_quiet).performClick();
        pickTime(settings, R.id.push_row_from_time, (now + 21) % 24);
        // With only the start hour set, quiet time does not apply yet, so pushes still carry
        // DEFAULT_SOUND.
        assertTrue((PushTest.push().defaults & Notification.DEFAULT_SOUND) != 0);

        pickTime(settings, R.id.push_row_to_time, (now + 3) % 24);
        assertEquals(0, PushTest.push().defaults & Notification.DEFAULT_SOUND);
        // Reopening the start picker must show the hour stored earlier.
        settings.findViewById(R.id.push_row_from_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((now + 21) % 24, ((ShadowTimePickerDialog) shadowOf(ShadowDialog.getLatestDialog())).getHourOfDay());

        // Turning the phone with the picker open brings the screen back with the picker.
        ActivityController<PushSettingsActivity> turned = Robolectric.buildActivity(PushSettingsActivity.class).setup();
        turned.get().findViewById(R.id.push_row_from_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen is a separate instance from the one above, so the restored picker
        // must still hold the stored start hour.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((now + 21) % 24, ((ShadowTimePickerDialog) shadowOf(ShadowDialog.getLatestDialog())).getHourOfDay());
    }

    @Test
    public void improvedMusicIdDownloadsTheBundleOnWifiAndTurningItOffDeletesIt() throws Exception {
        logIn("ann");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected wifi network, the condition for the bundle download to start.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        PushSettingsActivity settings = pushSettings();
        settings.findViewById(R.id.toggle_improved_music_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor("download", () -> shadowOf(dm).getRequestCount() == 1);

        // The shadow download manager downloads nothing, so the test does its part: it fetches the
        // request's URI, writes the bytes to the destination, marks the request successful and
        // broadcasts completion.
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(dm).getRequest(0));
        File bundle = new File(download.getDestination().getPath());
        bundle.getParentFile().mkdirs();
        try (InputStream in = new URL(download.getUri().toString()).openStream()) { Files.write(bundle.toPath(), in.readAllBytes()); }
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        // The bundle must load from the app's local bundle path, so the completed download ends up
        // where the app looks for it.
        assertTrue(GNConfig.init("id", app).loadCache(GNBundleDownloader.getLocalBundlePath(app)));

        settings.findViewById(R.id.toggle_improved_music_id).performClick();
        assertFalse(bundle.exists());
    }

    @Test
    public void facebookSettingsSendTheChosenNotificationsAndPickAPage() throws Exception {
        String token = logIn("ann");
        // Links Facebook on the server and caches the same token locally, and sets the share and
        // publish-permission flags before opening the screen.
        call("POST", "/v2/authentications", token, "provider", "facebook", "token", "fb1", "mode", "link_account");
        Persist.cacheCredentials(app, "facebook", "fb1", "");
        Persist.setBoolean(app, "FBShare", true);
        Persist.setBoolean(app, "REQUESTED_FB_PUBLISH_PERMISSIONS", true);
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.fb_extra_settings).performClick();
        FacebookSettingsActivity fb = next(FacebookSettingsActivity.class);
        // Both toggles become enabled only once the screen has read the settings from the server.
        waitFor("settings read", () -> fb.findViewById(R.id.comments_enable).isEnabled() && fb.findViewById(R.id.pages_enable).isEnabled());

        assertTrue(((CompoundButton) fb.findViewById(R.id.reactions_enable)).isChecked());
        fb.findViewById(R.id.comments_enable).performClick();
        // The comments toggle sends its update in the background, so queued requests are flushed
        // before the server is read.
        PushTest.flushRequests();
        JSONObject allowed = call("GET", "/v2/users/self/facebook_settings", token).getJSONObject("allowed_facebook_notifications");
        assertTrue(allowed.getBoolean("reaction"));
        assertFalse(allowed.getBoolean("comment"));

        fb.findViewById(R.id.pages_enable).performClick();
        ViewGroup pages = (ViewGroup) fb.findViewById(R.id.pages);
        // Picks the second page row; its tag must be the page id that gets stored.
        pages.getChildAt(1).performClick();
        assertEquals(pages.getChildAt(1).getTag(), Persist.getString(app, "com.quavovel.soundtracking.FB_PAGE_ID"));
        assertTrue(texts(pages).contains("ann Music"));
    }
}
