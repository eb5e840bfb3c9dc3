/*
 * Walks the older start. A Facebook sign-in from LoginMain leads on to the tab host, whose four
 * tabs each hold an activity group. Screens opened inside a tab are read through top, the current
 * activity of the current tab's group. Screens that would play music are built only up to
 * onCreate. Posts and reactions are made on the server before the tabs load, so they appear
 * without a refresh.
 */
package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.facebook.widget.WebDialog;
import com.quavovel.soundtracking.FriendFeedActivity;
import com.quavovel.soundtracking.Main;
import com.quavovel.soundtracking.MoreSettingsActivity;
import com.quavovel.soundtracking.NotificationActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.SettingsActivity;
import com.quavovel.soundtracking.TabsActivity;
import com.quavovel.soundtracking.TrackActivity;
import com.quavovel.soundtracking.TrendingActivity;
import com.quavovel.soundtracking.WebViewActivity;
import com.quavovel.soundtracking.login.LoginMain;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.testutil.OlderTabs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The older start, through the four tabs and their activity groups (OlderTabs lets them start their screens).
 * Player screens are left before onResume, which builds the streaming SDK's client: the SDK allows one per process,
 * and the current screens keep theirs in RdioSingleton.
 */
@Config(shadows = {OlderTabs.Child.class, OlderTabs.Group.class, OlderTabs.Tabs.class, OlderTabs.Host.class, OlderTabs.Spec.class, OlderTabs.NoSandbox.class})
public class OlderLaunchTest extends AppTest {
    // The tab's current activity is an ActivityGroup, and the screen on show is that group's own
    // current activity.
    private static Activity top(TabsActivity tabs) {
        return ((ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity();
    }

    @Test
    public void facebookLoginThenTheFourTabsAndAScreenInsideOne() throws Exception {
        // Signed out, Main goes to the login screen.
        Robolectric.buildActivity(Main.class).setup();
        LoginMain login = next(LoginMain.class);
        login.findViewById(R.id.facebook_login).performClick();
        waitFor("the Facebook dialog", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof WebDialog);
        // The Facebook web dialog's positive button completes the sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sign-in", login::isFinishing);
        // The token saved by the sign-in is read from the app's prefs, and the server's account
        // check shows a linked Facebook provider.
        String me = app.getSharedPreferences("SoundTracking.prefs", 0).getString("access_token", "");
        assertTrue(call("GET", "/v2/users/self/account", me).getJSONObject("user").toString().contains("\"provider\":\"facebook\""));
        // After signing in, the login screen starts Main again.
        next(Main.class);
        String ann = signUp("ann");
        // Ann's post is made before the tabs are built, so the feed tab's first load includes it.
        call("POST", "/v2/users/" + call("GET", "/v2/users/self", ann).getJSONObject("user").getString("id") + "/follow", me);
        call("POST", "/v2/posts", ann, "song_id", "s001", "description", "first light");

        TabsActivity tabs = next(TabsActivity.class);
        assertEquals(4, tabs.getTabWidget().getChildCount());
        Class<?>[] firsts = {FriendFeedActivity.class, TrendingActivity.class, NotificationActivity.class, MoreSettingsActivity.class};
        // The tabs are visited from last to first, so the loop ends on the feed tab that the
        // waitFor below reads.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabHost().setCurrentTab(i);
            assertEquals(firsts[i], top(tabs).getClass());
            assertTrue(top(tabs).getWindow().getDecorView().isShown());
        }
        waitFor("ann's post in the feed tab", () -> texts(tabs.getTabHost().getCurrentView()).contains("first light"));

        tabs.getTabHost().setCurrentTab(3);
        Activity more = top(tabs);
        ((ListView) more.findViewById(R.id.more_settings_list)).performItemClick(null, 2, 0);
        assertEquals(SettingsActivity.class, top(tabs).getClass());
        assertTrue(texts(tabs.getTabHost().getCurrentView()).contains("Log out"));
        // Back on the tab's group returns to the More list, and the settings' "Log out" text is no
        // longer in the tab.
        tabs.getCurrentActivity().onBackPressed();
        assertTrue(more.getWindow().getDecorView().isShown());
        assertFalse(texts(tabs.getTabHost().getCurrentView()).contains("Log out"));
        ((ListView) more.findViewById(R.id.more_settings_list)).performItemClick(null, 3, 0);
        assertTrue(top(tabs) instanceof WebViewActivity && top(tabs).getWindow().getDecorView().isShown());
    }

    @Test
    public void aTrendingPhotoAndANoteOpenTheirPostsInsideTheirTabs() throws Exception {
        String me = logIn("meg"), ann = signUp("ann");
        // Ann's post gets meg's love, so it is the first tile on the trending wall.
        String loved = call("POST", "/v2/posts", ann, "song_id", "s001").getJSONObject("post").getString("id");
        call("POST", "/v2/posts/" + loved + "/reactions", me, "reaction_type", "love");
        String mine = call("POST", "/v2/posts", me, "song_id", "s002").getJSONObject("post").getString("id");
        // Ann's like on meg's post gives meg the notification that the notes tab lists first.
        call("POST", "/v2/posts/" + mine + "/reactions", ann, "reaction_type", "like");
        // Created only: the tabs open track screens, which are player screens.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).create().get();
        tabs.getTabHost().setCurrentTab(1);
        ListView wall = top(tabs).findViewById(R.id.trending_list);
        waitFor("the wall", () -> wall.getAdapter() != null);
        wall.getAdapter().getView(0, null, wall).findViewById(R.id.trending_item).performClick();
        // The track screen receives the post's id as its track_id.
        assertEquals(loved, ((TrackActivity) top(tabs)).getIntent().getStringExtra("track_id"));
        tabs.getTabHost().setCurrentTab(2);
        ListView notes = top(tabs).findViewById(R.id.notif_list);
        waitFor("the notes", () -> notes.getAdapter() != null);
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.notiflist_clickable).performClick();
        assertEquals(mine, ((TrackActivity) top(tabs)).getIntent().getStringExtra("track_id"));
    }

    @Test
    public void aTrackLinkOpensTheFeedTabOnThatTrack() throws Exception {
        logIn("bea");
        String post = call("POST", "/v2/posts", signUp("ann"), "song_id", "s001", "description", "first light").getJSONObject("post").getString("id");
        // A web track link sends Main to the tab host, and the intent it started carries the
        // track.
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://tracks.example/tracks/" + post))).setup();
        // Created only: the feed tab's track screen is a player screen, so it stays before onResume.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        waitFor("the track in the feed tab", () -> texts(tabs.getTabHost().getCurrentView()).contains("first light"));
    }
}
