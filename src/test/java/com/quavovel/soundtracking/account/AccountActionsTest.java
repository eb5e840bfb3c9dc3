/*
 * Drives the account screens through their successful paths against the backend replacement: email
 * sign-up, log-in and password reset on the claim screen, sign-in and linking with Facebook,
 * Twitter and Foursquare, log-out from the settings, and the debug screen's environment switch.
 * Each test taps views and then uses waitFor to wait until the app has reacted. It then checks the
 * stored account JSON from account(), Persist values, the latest toast or the next started
 * activity. Tests that need an existing user call signUp or logIn before building any screen, so
 * the backend and the stored token are ready when the first screen starts.
 */
package com.quavovel.soundtracking.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.quavovel.soundtracking.HomeWidget;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.*;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.LinkAccountsBase;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.system.WidgetTest;
import com.quavovel.soundtracking.util.STUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account actions from the login screen and the settings, against the backend replacement. */
public class AccountActionsTest extends AccountTest {
    @Test
    public void signUpWithEmailThenLinkAccountsThenSuggestedUsers() throws Exception {
        ClaimYourNameActivity claim = claim(4);
        type(claim, R.id.claim_name_edit, "zoe_marlowe_sings_2");
        claim.findViewById(R.id.claim_name_avail).performClick();
        // The name check runs first, and the test waits until claim_name_available shows, so the
        // sign-up below goes out with a name the server has accepted.
        waitFor("name check", () -> claim.findViewById(R.id.claim_name_available).isShown());
        type(claim, R.id.claim_email_edit, "zoe@mail.test");
        type(claim, R.id.claim_password_edit, "secret1");
        claim.findViewById(R.id.claim_name_use).performClick();
        // The claim screen finishes only once the sign-up has gone through, so isFinishing is the
        // signal that the account JSON is stored and can be read.
        waitFor("sign-up", claim::isFinishing);
        assertTrue(account().contains("\"username\":\"zoe_marlowe_sings_2\""));
        // Sign-up leads to the link-accounts step; tapping Next with nothing linked goes straight
        // on to the suggested users.
        tapNext(next(LinkAccountsActivity.class));
        started(SuggestedUsersListActivity.class);
    }

    @Test
    public void logInWithEmailOpensTheTabs() throws Exception {
        // signUp first creates ann on the backend, so the email log-in below has an account to
        // match.
        signUp("ann");
        ClaimYourNameActivity claim = claim(5);
        type(claim, R.id.claim_email_edit, "ann@mail.test");
        type(claim, R.id.claim_password_edit, "secret1");
        claim.findViewById(R.id.claim_name_use).performClick();
        waitFor("log-in", claim::isFinishing);
        // A successful log-in starts Main, which sends a signed-in user on to the tabs rather than
        // the sign-up steps.
        next(Main.class);
        started(TabsActivity.class);
        assertTrue(account().contains("\"username\":\"ann\""));
    }

    @Test
    public void resetPasswordSendsTheInstructions() throws Exception {
        // Reset needs an email the server knows; success shows only a toast and leaves the claim
        // screen open.
        signUp("ann");
        ClaimYourNameActivity claim = claim(6);
        type(claim, R.id.claim_email_edit, "ann@mail.test");
        claim.findViewById(R.id.claim_name_use).performClick();
        waitFor("reset", () -> claim.getString(R.string.claim_name_act_password_instructions_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRotatedLoginScreenIsNoLongerHeldForMainToClose() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity first = login.get();
        // Main keeps login screens in its static loginList so that it can close them. recreate
        // destroys the first instance and builds a new one, and the destroyed instance must no
        // longer be in that list.
        login.recreate();
        assertFalse(((List<?>) ReflectionHelpers.getStaticField(Main.class, "loginList")).contains(first));
    }

    @Test
    public void signInWithFacebookOpensTheTabs() throws Exception {
        LoginActivity login = launch();
        runFor(1000);
        login.findViewById(R.id.facebook_login).performClick();
        okSignIn();
        waitFor("sign-in", login::isFinishing);
        // The login screen passes the provider to Main in the SIGNUP_KEY_TYPE extra; 0 is the
        // fallback when the extra is missing, so it can never equal the Facebook value by
        // accident.
        assertEquals(AuthProvider.SIGNUP_VALUE_FACEBOOK, next(Main.class).getIntent().getIntExtra("SIGNUP_KEY_TYPE", 0));
        started(TabsActivity.class);
        assertTrue(account().contains("\"provider\":\"facebook\""));
    }

    @Test
    public void foursquareAuthorizeLinkSignsInOrLinks() throws Exception {
        // The same authorize link is opened twice. With no one signed in, Main sends it to the
        // login screen for a Foursquare sign-in. With ann signed in, Main sends it to the
        // settings, which link Foursquare to her account and finish with RES_4SQ.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fsq+localfsqapp1+authorize://app")).setClass(app, Main.class);
        Robolectric.buildActivity(Main.class, link).setup();
        runFor(2500);
        LoginActivity login = next(LoginActivity.class);
        okSignIn();
        waitFor("sign-in", login::isFinishing);
        assertTrue(account().contains("\"provider\":\"foursquare\""));

        logIn("ann");
        Persist.setString(app, "NONE", STUtils.getAppVersionCode(app));
        Robolectric.buildActivity(Main.class, link).setup();
        SettingsActivity settings = next(SettingsActivity.class);
        okSignIn();
        waitFor("link", settings::isFinishing);
        assertEquals(AuthProvider.RES_4SQ, shadowOf(settings).getResultCode());
        // The pattern needs ann's username and then the foursquare provider in the same stored
        // JSON, so the link was added to ann's account.
        assertTrue(account().matches(".*\"username\":\"ann\".*\"provider\":\"foursquare\".*"));
    }

    @Test
    public void linkTwitterAndFoursquareDuringSignUp() throws Exception {
        logIn("ann");
        LinkAccountsActivity link = linkStep();
        link.findViewById(R.id.settings_row_twitter).performClick();
        okSignIn();
        // A row's check mark shows only after its link is stored, so the test waits for it before
        // tapping the next row.
        waitFor("twitter", () -> link.findViewById(R.id.settings_check_twitter).isShown());
        link.findViewById(R.id.settings_row_foursquare).performClick();
        okSignIn();
        waitFor("foursquare", () -> link.findViewById(R.id.settings_check_foursquare).isShown());
        // The providers are expected in the order they were linked: twitter before foursquare.
        assertTrue(account().matches(".*\"provider\":\"twitter\".*\"provider\":\"foursquare\".*"));
        tapNext(link);
        started(SuggestedUsersListActivity.class);
    }

    @Test
    public void grantFacebookPublishPermissionDuringSignUp() throws Exception {
        logIn("ann");
        LinkAccountsActivity link = linkStep();
        link.findViewById(R.id.settings_row_facebook).performClick();
        okSignIn();
        // Linking Facebook starts a further screen; waiting until one is queued avoids calling
        // next before it exists.
        waitFor("facebook linked", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(account().contains("\"provider\":\"facebook\""));
        FacebookEnablePublishSettingsActivity fb = next(FacebookEnablePublishSettingsActivity.class);
        // The publish flag is still false here; it turns true only after the enable button's own
        // sign-in goes through.
        assertFalse(Persist.getBoolean(app, "REQUESTED_FB_PUBLISH_PERMISSIONS"));
        fb.findViewById(R.id.reactions_enable).performClick();
        okSignIn();
        waitFor("publish permission", () -> Persist.getBoolean(app, "REQUESTED_FB_PUBLISH_PERMISSIONS"));
        // withText finds the OK button by its label; tapping it finishes the Facebook screen and
        // returns to the link step.
        withText(fb.getWindow().getDecorView(), "OK").performClick();
        assertTrue(fb.isFinishing());
        tapNext(link);
        started(SuggestedUsersListActivity.class);
    }

    @Test
    public void aLinkScreenOpenedToLinkFacebookShowsItLinked() throws Exception {
        logIn("ann");
        // With ACTION_TRIGGER_FB_AUTH the screen starts the Facebook sign-in by itself, so
        // okSignIn follows without any row being tapped.
        LinkAccountsActivity link = Robolectric.buildActivity(LinkAccountsActivity.class,
                new Intent(app, LinkAccountsActivity.class).setAction(LinkAccountsBase.ACTION_TRIGGER_FB_AUTH)).setup().get();
        okSignIn();
        waitFor("facebook linked", () -> link.findViewById(R.id.settings_check_facebook).isShown());
    }

    @Test
    @Config(shadows = WidgetTest.WidgetManager.class)
    public void logOutClosesEveryScreenUpdatesTheWidgetAndShowsLogin() throws Exception {
        logIn("ann");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(HomeWidget.class, R.layout.app_widget);
        Intent notifications = new Intent(app, TabsActivity.class).putExtra("com.quavovel.soundtracking.TAB_POSITION", 2);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, notifications).setup().get();
        // TabsActivity takes the ActionBarSherlock menu item type, so the Robolectric item is
        // wrapped in MenuItemWrapper.
        tabs.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.item_settings)));
        SettingsActivity settings = next(SettingsActivity.class);
        settings.findViewById(R.id.settings_layout_logout).performClick();
        // Log-out must finish both the tabs and the settings screen, not only the screen it was
        // tapped on.
        waitFor("screens close", () -> tabs.isFinishing() && settings.isFinishing());
        // Log-out empties the access token and redraws the widget in its logged-out state, with
        // txt_login visible.
        assertEquals("", Persist.getAccessToken(app));
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widget).findViewById(R.id.txt_login).getVisibility());
        next(LoginActivity.class);
    }

    @Test
    public void debugScreenSwitchesEnvironmentAndClearsCaches() throws Exception {
        logIn("ann");
        // The debug row in a freshly built settings screen opens DebugActivity.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.settings_layout_debug).performClick();
        DebugActivity debug = next(DebugActivity.class);
        assertTrue(((TextView) debug.findViewById(R.id.txt_device_memory)).getText().toString().startsWith("Memory use"));
        debug.findViewById(R.id.btn_clear_memory_cache).performClick();
        assertEquals("Memory cache cleared.", ShadowToast.getTextOfLatestToast());
        debug.findViewById(R.id.btn_clear_disc_cache).performClick();
        assertEquals("Disc cache cleared.", ShadowToast.getTextOfLatestToast());
        debug.findViewById(R.id.btn_log_urbanairship).performClick();
        assertEquals("UrbanAirship Token printed in the logcat", ShadowToast.getTextOfLatestToast());
        ((Spinner) debug.findViewById(R.id.environment_spinner)).setSelection(1);
        // Choosing the spinner's second entry switches the environment: the debug screen finishes,
        // ENVIRONMENT becomes STAGING, the token is cleared and the login screen follows.
        waitFor("switch", debug::isFinishing);
        assertEquals("STAGING", Persist.getString(app, "ENVIRONMENT"));
        assertEquals("", Persist.getAccessToken(app));
        next(LoginActivity.class);
    }
}
