/*
 * Checks what a launcher start of Main leads to, signed out and signed in. runFor(2500) runs the
 * splash before the next screen is read. The printed view texts are for inspecting the screens and
 * are not asserted.
 */
package com.quavovel.soundtracking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavovel.soundtracking.testutil.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void loggedOutLaunchShowsTheSplashThenLogin() {
        Main main = Robolectric.buildActivity(Main.class, launcher()).setup().get();
        runFor(2500);
        // Main finishes itself once the splash ends.
        assertTrue(main.isFinishing());
        LoginActivity login = next(LoginActivity.class);
        System.out.println(texts(login.getWindow().getDecorView()));
    }

    @Test
    public void loggedInLaunchRunsTheCronJobsThenShowsTheTabs() throws Exception {
        logIn("ann");
        Main main = Robolectric.buildActivity(Main.class, launcher()).setup().get();
        runFor(2500);
        TabsActivity tabs = next(TabsActivity.class);
        // The signed-in home has four action bar tabs.
        assertEquals(4, tabs.getSupportActionBar().getTabCount());
        System.out.println(texts(tabs.getWindow().getDecorView()));
        // The launch jobs record in the app's prefs that the locale info was sent. The test waits
        // for that flag and does not check it at once.
        waitFor("cron", () -> app.getSharedPreferences("SoundTracking.prefs", 0).getBoolean("SENT_LOCALE_INFO", false));
    }
}
