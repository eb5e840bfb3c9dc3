package com.quavovel.soundtracking.testutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.cyvonix.android.app.RdioService;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.MusicStatusService;
import com.quavovel.soundtracking.io.Persist;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: a fresh backend replacement per test, the streaming app's stand-in bound
 * as the SDK binds it, and helpers that run the main looper while background calls finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected STApplication app;

    @Before
    public void startHost() throws Exception {
        server = new BackendServer();
        server.start();
        app = (STApplication) RuntimeEnvironment.getApplication();
        STApplication.didDisplaySplashScreen = false;
        UserSingleton.setMe(null);
        keepStreamingReceiver();
        phoneStatusBar();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.cyvonix.android", RdioService.class.getName()),
                Robolectric.setupService(RdioService.class).onBind(new Intent()));
    }

    /** The process's one streaming API object outlives each test's application: its receiver stays registered, as in one real process. */
    private void keepStreamingReceiver() throws Exception {
        Class<?> api = Class.forName("com.cyvonix.android.api.internal.RdioApi");
        java.lang.reflect.Field inst = api.getDeclaredField("instance"), ctx = api.getDeclaredField("context"), rcv = api.getDeclaredField("runningReceiver");
        inst.setAccessible(true); ctx.setAccessible(true); rcv.setAccessible(true);
        Object core = inst.get(null);
        if (core != null && ctx.get(core) != null)
            app.registerReceiver((android.content.BroadcastReceiver) rcv.get(core), new android.content.IntentFilter("com.cyvonix.android.intent.broadcast.UserSignedIn"));
    }

    /** The host's display gets a phone's status bar, which the screens' own layout reckons with (Robolectric's default display has none). */
    private static void phoneStatusBar() throws Exception {
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(ui, "systemUiForDefaultDisplay"), "setStatusBarBehavior",
                ReflectionHelpers.ClassParameter.from(Class.forName(ui.getName() + "$StatusBarBehavior"), ReflectionHelpers.getStaticField(ui, "STANDARD_STATUS_BAR")));
    }

    @After
    public void stopHost() throws InterruptedException {
        endPlayerPoll();
        server.stop();
    }

    /**
     * The player poll (MusicStatusService) stops after 15 s of the host's clock, which stands still between a test's
     * steps, so a poll still going would hold the app's serial task queue into the next tests: end it, and let the
     * queue run out while the backend still answers.
     */
    private static void endPlayerPoll() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        for (int k = 0; k < 80 && drained.getCount() > 0; k++) {
            MusicStatusService.onNotifReceived();
            drained.await(500, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper (with real background threads going on) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the main looper's clock run on, e.g. through the splash's delay and animation. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Starts the screen that the app last asked for, as the host would, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Class<T> expected) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", i);
        if (!expected.getName().equals(i.getComponent().getClassName()))
            fail("started " + i.getComponent().getClassName() + ", not " + expected.getName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    /** Sends one request to the backend replacement, as another client would. */
    public static JSONObject call(String method, String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int k = 0; k + 1 < form.length; k += 2)
            body.append(body.length() > 0 ? "&" : "").append(form[k]).append('=').append(URLEncoder.encode(form[k + 1], "UTF-8"));
        String url = BackendServer.BASE + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "access_token=" + token);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body.length() > 0) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(s.isEmpty() ? "{}" : s);
    }

    /** A user made on the server, as if signed up from another phone; returns its token. */
    public static String signUp(String username) throws Exception {
        return call("POST", "/v2/users", null, "username", username, "email", username + "@mail.test",
                "password", "secret1").getString("access_token");
    }

    /** Signs this phone in as a new user, the way the app stores a sign-in. */
    public String logIn(String username) throws Exception {
        String token = signUp(username);
        Persist.setString(app, "access_token", token);
        Persist.setString(app, "id", call("GET", "/v2/users/self", token).getJSONObject("user").getString("id"));
        return token;
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }
}
