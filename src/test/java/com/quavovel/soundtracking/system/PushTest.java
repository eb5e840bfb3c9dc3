/*
 * Exercises push handling. push imitates the device's push service by broadcasting a receive
 * intent with alert text and extra key/value pairs, idling the main looper so the receiver runs,
 * and returning the notification posted under id 0; pushAndOpen then fires that notification's
 * content intent. Other tests use push and flushRequests from here. The tests check that the push
 * token reaches the server only once, that a push marks the notifications tab unread and opens its
 * post, and that a request push shows a dialog whose reply starts song search.
 */
package com.quavovel.soundtracking.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.NotificationDialogActivity;
import com.quavovel.soundtracking.activities.PushSettingsActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.util.STUtils;
import com.urbanairship.push.PushManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {
    /** Hands a push to the app as the device's push service does; returns the notification shown, or null. */
    static Notification push(String... fields) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means getNotification(0) returns null when this push posts nothing,
        // instead of a notification left by an earlier push.
        nm.cancelAll();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(PushManager.EXTRA_ALERT, "news");
        // Fields are read as key/value pairs; the k + 1 bound drops an unpaired last key, so three
        // fields give just one extra.
        for (int k = 0; k + 1 < fields.length; k += 2) push.putExtra(fields[k], fields[k + 1]);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(0);
    }

    private static void pushAndOpen(String... fields) throws Exception {
        push(fields).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's server calls queued so far have finished. */
    static void flushRequests() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one after another, so this countDown runs only once
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    /**
     * Uses getDeclaredField, so only fields declared on the object's own class are found, not
     * inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The push token the server holds for a user (the backend has no call that reads it back). */
    private String serverDeviceToken(String userId) throws Exception {
        // Walks the backend server's store: the users map keyed by user id, then that user's
        // settings map.
        Object user = ((Map<?, ?>) field(field(server, "store"), "users")).get(userId);
        return (String) ((Map<?, ?>) field(user, "settings")).get("device_token");
    }

    @Test
    public void theDeviceRegistersAndSendsItsPushTokenOnce() throws Exception {
        // Idling first lets push registration finish, so a push id exists before login.
        shadowOf(Looper.getMainLooper()).idle();
        String apid = PushManager.shared().getPreferences().getPushId();
        assertNotNull(apid);
        String token = logIn("ann");
        PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        // Enabling pushes sends the token; the wait ends once the app has recorded SENT_TOKEN.
        settings.findViewById(R.id.push_toggle_enable).performClick();
        waitFor("token sent", () -> Persist.getBoolean(app, Persist.SENT_TOKEN));
        assertEquals(apid, serverDeviceToken(Persist.getString(app, "id")));

        // The server's token is replaced behind the app's back; toggling pushes off and on again
        // must not resend the token, so the server still holds other-phone afterwards.
        call("PUT", "/v2/users/self/devices", token, "device_token", "other-phone");
        settings.findViewById(R.id.push_toggle_enable).performClick();
        settings.findViewById(R.id.push_toggle_enable).performClick();
        // The toggles' server calls are queued, so they are flushed before the server is read.
        flushRequests();
        assertEquals("other-phone", serverDeviceToken(Persist.getString(app, "id")));
    }

    @Test
    public void aPushMarksTheNotificationsTabUnreadAndOpensItsPost() throws Exception {
        logIn("ann");
        Persist.setString(app, "NONE", STUtils.getAppVersionCode(app));
        Intent discover = new Intent(app, TabsActivity.class).putExtra("com.quavovel.soundtracking.TAB_POSITION", 1);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, discover).setup().get();
        // The pushed post id 42 is checked both as the unread count of 1 with the changed icon of
        // tab 2 and in the intent that later opens the post.
        pushAndOpen("com.quavovel.soundtracking.POST_ID", "42");
        assertEquals(1, Persist.getInt(app, Persist.NOTIF_UNREAD_COUNT));
        assertEquals(R.drawable.tab_notes_unselected_on,
                shadowOf(tabs.getSupportActionBar().getTabAt(2).getIcon()).getCreatedFromResId());

        // Main does its work after a delay, so the test runs 2500 ms before reading the intent it
        // started, which must carry PostFragment and post id 42.
        next(Main.class);
        runFor(2500);
        Intent post = shadowOf(app).getNextStartedActivity();
        assertEquals(PostFragment.class, post.getSerializableExtra("class"));
        assertEquals("42", post.getStringExtra("com.quavovel.soundtracking.POST_ID"));
    }

    @Test
    public void aRequestPushOpensItsDialogWhoseReplyStartsSongSearch() throws Exception {
        logIn("ann");
        // Bob's user record goes in as JSON text under the USER extra; request id 7 must reach
        // song search unchanged.
        String bob = call("GET", "/v2/users/self", signUp("bob")).getJSONObject("user").toString();
        pushAndOpen("com.quavovel.soundtracking.ACTION", "request", "com.quavovel.soundtracking.models.USER", bob,
                "com.quavovel.soundtracking.NUDGE_REQUEST_ID", "7");
        NotificationDialogActivity dialog = next(NotificationDialogActivity.class);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("bob wants to know what you're listening to lately"));

        dialog.findViewById(R.id.btn_action).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SongSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("7", search.getStringExtra("com.quavovel.soundtracking.NUDGE_REQUEST_ID"));
    }
}
