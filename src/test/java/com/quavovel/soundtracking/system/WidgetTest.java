/*
 * Drives the home-screen widget through Robolectric. Each test creates a HomeWidget instance and
 * changes the app's state by signing in, storing a track or sending a music player's metadata
 * broadcast. It then reads the widget's current view to check what it shows and which screen or
 * service each action starts. The nested shadow, registered for the whole class by the Config
 * annotation, lets provider-wide updates reach the widgets created here. AppTest sets up sign-in
 * and the backend before each test.
 */
package com.quavovel.soundtracking.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.quavovel.soundtracking.HomeWidget;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.ListenActivity;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.MusicScannerActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetTest.WidgetManager.class)
public class WidgetTest extends AppTest {
    /** Robolectric's widget manager lacks the update by provider that HomeWidget uses; here it updates the provider's widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Only widgets already created for this provider in the shadow manager are redrawn, so
            // an update sent before widget() is called has nothing to reach.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Returns the new widget's id; the widget is bound to the HomeWidget provider and inflated
     * from the app_widget layout.
     */
    private int widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(HomeWidget.class, R.layout.app_widget);
    }

    /**
     * Looked up again at each check rather than kept, so an assertion sees the widget as the
     * latest update left it.
     */
    private View view(int widget) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
    }

    private void play(String artist, String track) {
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist).putExtra("track", track)
                .putExtra("album", "Discovery"));
        // Broadcasts are delivered on the paused main looper, so the receivers have run only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWidgetAsksToSignInThenShowsItsButtonsAndTheTrackPlaying() throws Exception {
        // Created before any sign-in, so the first layout checked is the signed-out one.
        int widget = widget();
        assertEquals(View.VISIBLE, view(widget).findViewById(R.id.txt_login).getVisibility());
        assertEquals(View.GONE, view(widget).findViewById(R.id.layout_buttons).getVisibility());

        logIn("ann");
        Persist.persistLastTrack(app, "One More Time", "Daft Punk", "Discovery");
        // Starting the main screen from the launcher intent is what moves the widget to its
        // signed-in state with the stored track; the assertions below depend on this step.
        Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertEquals(View.GONE, view(widget).findViewById(R.id.txt_login).getVisibility());
        assertTrue(texts(view(widget)).containsAll(Arrays.asList("One More Time", "Daft Punk")));
        // The two arrays pair by index: clicking each button must start the screen at the same
        // position in the other array.
        int[] buttons = {R.id.btn_widget_music_search, R.id.btn_widget_music_id, R.id.btn_widget_now_playing};
        Class<?>[] screens = {SongSearchActivity.class, ListenActivity.class, MusicScannerActivity.class};
        for (int k = 0; k < buttons.length; k++) {
            view(widget).findViewById(buttons[k]).performClick();
            // getNextStartedActivity takes the started intent off the queue, so each pass checks
            // only the start its own click caused.
            assertEquals(screens[k].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aTrackStoredMoreThanFiveMinutesAgoIsNotShown() throws Exception {
        logIn("ann");
        int widget = widget();
        play("Daft Punk", "One More Time");
        assertEquals(View.VISIBLE, view(widget).findViewById(R.id.txt_track).getVisibility());
        // Backdates the stored update time by 6 × 60 × 1000 = 360000 ms, one minute past the
        // five-minute limit the test's name gives.
        Persist.setLong(app, Persist.LAST_UPDATE_TIME, System.currentTimeMillis() - 6 * 60 * 1000);
        // An explicit update broadcast to the provider, carrying only this widget's id, makes
        // HomeWidget redraw it against the backdated time.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, HomeWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(widget).findViewById(R.id.txt_track).getVisibility());
        assertEquals(View.VISIBLE, view(widget).findViewById(R.id.img_title_soundtracking).getVisibility());
    }

    @Test
    public void aPlayerBroadcastStoresTheTrackAndItsServicePostsAPostThisSongNotification() throws Exception {
        logIn("ann");
        Persist.setBoolean(app, "NOTIFY_TRACK", true);
        int widget = widget();
        play("Daft Punk", "One More Time");
        assertTrue(texts(view(widget)).contains("One More Time"));
        // The metadata broadcast also started the status service; its intent is reused below to
        // run that service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MusicStatusService.class.getName(), service.getComponent().getClassName());

        // The service is the player poll that AppTest ends after each test; music is marked active
        // on the shadowed audio manager before it runs.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        // Runs the service with the intent the broadcast produced; startCommand(0, 1) passes no
        // flags and start id 1.
        Robolectric.buildService(MusicStatusService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted from background work, so waitFor keeps running the main
        // looper until it appears or 20 s pass.
        waitFor("notification", () -> shadowOf(nm).getNotification(MusicStatusService.MUSIC_STATE_CHANGED_NOTIF) != null);
        // Sending the notification's pending intent must open the scanner screen for the track the
        // broadcast stored.
        shadowOf(nm).getNotification(MusicStatusService.MUSIC_STATE_CHANGED_NOTIF).contentIntent.send();
        Intent scanner = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("One More Time", scanner.getStringExtra("track_name"));
    }

    @Test
    public void aBroadcastWithAnEmptyArtistIsIgnored() throws Exception {
        logIn("ann");
        // The track name is set and only the artist is empty, so the artist alone decides that the
        // broadcast is dropped.
        play("", "One More Time");
        assertEquals("", Persist.retrieveLastTrack(app).track);
        // With no track stored and no service started, the broadcast was dropped before either
        // step.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
