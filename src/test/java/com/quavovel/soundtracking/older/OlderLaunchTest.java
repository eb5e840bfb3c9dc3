package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TabHost;

import com.facebook.widget.WebDialog;
import com.quavovel.soundtracking.Main;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.TabsActivity;
import com.quavovel.soundtracking.TrackActivity;
import com.quavovel.soundtracking.activitygroups.FriendFeedActivityGroup;
import com.quavovel.soundtracking.login.LoginMain;
import com.quavovel.soundtracking.testutil.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

public class OlderLaunchTest extends AppTest {
    @Test
    public void facebookLoginThenATrackLinkOpensTheFeedTabOnThatTrack() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        LoginMain login = next(LoginMain.class);
        login.findViewById(R.id.facebook_login).performClick();
        waitFor("the Facebook dialog", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof WebDialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sign-in", login::isFinishing);
        String token = app.getSharedPreferences("SoundTracking.prefs", 0).getString("access_token", "");
        assertTrue(call("GET", "/v2/users/self/account", token).getJSONObject("user").toString().contains("\"provider\":\"facebook\""));
        next(Main.class);

        String ann = signUp("ann");
        String postId = call("POST", "/v2/posts", ann, "song_id", "s001", "description", "first light").getJSONObject("post").getString("id");
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://tracks.example/tracks/" + postId))).setup();
        TabsActivity tabs = next(TabsActivity.class);
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        assertEquals("settings", host.getSpecByTag("settings").getTag());
        Intent feedTab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag("feed"))).getContentAsIntent();
        assertEquals(FriendFeedActivityGroup.class.getName(), feedTab.getComponent().getClassName());
        assertEquals(postId, feedTab.getStringExtra("track_id"));

        // The tab groups' LocalActivityManager can't start children under Robolectric, so the feed tab's first screen is
        // started here as the group would start it. Player screens are left before onResume, which builds the streaming
        // SDK's client: the SDK allows one per process, and the current screens keep theirs in RdioSingleton.
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class, new Intent().putExtra("track_id", feedTab.getStringExtra("track_id")))
                .create().start().get();
        waitFor("the track", () -> texts(track.getWindow().getDecorView()).contains("first light"));
    }
}
