/*
 * Deep-link routing tests for the system link filters, driving Main as the system would. Each test
 * opens a link through the open helper, which checks that the manifest resolves the link to Main,
 * runs Main and returns the intent Main started. The test then checks that intent's target screen,
 * fragment class and extras. Most tests never start the target screen. The profile test builds it
 * to see the user's name on screen.
 */
package com.quavovel.soundtracking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.fragments.HashtagFeedFragment;
import com.quavovel.soundtracking.fragments.MapViewFeedFragment;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.fragments.TrendingFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.NewPostUrl;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.util.STUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Links that the system hands to the app reach their screens through Main and IntentRouter. */
public class DeepLinkTest extends AppTest {
    /**
     * Access token of the user signed in before each test.
     */
    private String token;

    @Before
    public void signedInSameVersion() throws Exception {
        // Every link here is opened as a signed-in user.
        token = logIn("dee");
        // Stores the current version code under "NONE". whatsNewAndUpgradeLaunches shows that a
        // stored "0" instead makes Main start the tabs with the slideshow extra.
        Persist.setString(app, "NONE", STUtils.getAppVersionCode(app));
        // Marks the splash as already shown. open() reads the next started screen straight after
        // setup, without running the clock.
        STApplication.didDisplaySplashScreen = true;
    }

    /** Opens a link as the system does: the manifest's filters pick the screen; returns what it routes to. */
    private Intent open(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Resolution goes through the package manager's intent filters, so this checks the
        // manifest and not just the router.
        String cls = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(Main.class.getName(), cls);
        // The resolved class name is set on the intent, so Main receives it as an explicit launch
        // carrying the link's data.
        Robolectric.buildActivity(Main.class, view.setClassName(app, cls)).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Link pages open in SubPagesActivity, and its "class" extra names the fragment it shows.
     */
    private static void assertPage(Intent i, Class<?> fragment) {
        assertEquals(SubPagesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(fragment, i.getSerializableExtra("class"));
    }

    @Test
    public void userLinkOpensTheirProfile() throws Exception {
        signUp("sam");
        Intent i = open("https://www.tunelog.example/users/@sam");
        assertPage(i, ProfileFragment.class);
        // This test, unlike the others, builds the routed screen so that it loads the profile from
        // the server.
        SubPagesActivity<?> page = Robolectric.buildActivity(SubPagesActivity.class, i).setup().get();
        waitFor("the profile", () -> texts(page.getWindow().getDecorView()).contains("sam"));
    }

    @Test
    public void postLinksOpenThePostTheListsOrANewPost() throws Exception {
        Intent i = open("sdtk://tunelog.example/posts/123");
        assertPage(i, PostFragment.class);
        assertEquals("123", i.getStringExtra("com.quavovel.soundtracking.POST_ID"));
        // Trending and nearby share one screen, told apart by TRENDING_TYPE: "posts/trending"
        // gives 0 and "tracks/nearby" gives 1. The -1 default fails the check if the extra is
        // missing.
        assertEquals(0, open("https://tunelog.example/posts/trending").getIntExtra("com.quavovel.soundtracking.TRENDING_TYPE", -1));
        assertEquals(1, open("https://tunelog.example/tracks/nearby").getIntExtra("com.quavovel.soundtracking.TRENDING_TYPE", -1));
        // The prompt is encoded twice. Uri decoding turns "Your%2520song" into "Your%20song", and
        // the expected "Your song" means the app decodes it once more.
        Intent post = open("https://app.example/posts/new?song_source=spotify&prompt=Your%2520song");
        assertEquals(SongSearchActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("Your song", ((NewPostUrl) post.getParcelableExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL")).prompt);
        // Encoded only once: "50%25%20off" comes through as "50% off". The literal percent sign
        // survives and is not read as an escape.
        Intent percent = open("https://app.example/posts/new?song_source=spotify&prompt=50%25%20off");
        assertEquals("50% off", ((NewPostUrl) percent.getParcelableExtra("com.quavovel.soundtracking.EXTRA_NEW_POST_URL")).prompt);
    }

    @Test
    public void placeLinkOpensThePlaceFeedWithOrWithoutASlug() {
        Intent i = open("https://tunelog.example/places/f12-mission-cafe");
        assertPage(i, MapViewFeedFragment.class);
        // The place id is the path segment's text before its first hyphen. "f12-mission-cafe"
        // gives "f12", and a segment with no slug such as "g3" is used whole.
        assertEquals("f12", i.getStringExtra("place_id"));
        assertEquals("g3", open("https://tunelog.example/places/g3").getStringExtra("place_id"));
    }

    @Test
    public void hashtagTabsAndSuggestedUserLinks() {
        Intent tag = open("sdtk://hashtags/#rock");
        assertPage(tag, HashtagFeedFragment.class);
        // The leading "#" of the hashtag path is dropped from the HASHTAG extra.
        assertEquals("rock", tag.getStringExtra("com.quavovel.soundtracking.HASHTAG"));
        Intent tabs = open("sdtk://tunelog.example/tabs/discover");
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        // The discover tab is position 1 of the tabs.
        assertEquals(1, tabs.getIntExtra("com.quavovel.soundtracking.TAB_POSITION", -1));
        assertEquals(SuggestedUsersListActivity.class.getName(), open("sdtk://tunelog.example/sul/").getComponent().getClassName());
    }

    @Test
    public void foursquareLinksOpenThePostOrTheSignIn() {
        // For post and reply links, contentId becomes the POST_ID. Here that is "55" and, below,
        // "1002".
        Intent post = open("fsq+localfsqapp1+post://app?contentId=55&checkinId=9");
        assertPage(post, PostFragment.class);
        assertEquals("55", post.getStringExtra("com.quavovel.soundtracking.POST_ID"));
        assertEquals("1002", open("fsq+localfsqapp1+reply://app?contentId=1002").getStringExtra("com.quavovel.soundtracking.POST_ID"));
        // An authorize link opens the settings with the Foursquare sign-in flag set.
        Intent auth = open("fsq+localfsqapp1+authorize://app");
        assertEquals(SettingsActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("com.quavovel.soundtracking.LAUNCH_FOURSQUARE_AUTH", false));
    }

    @Test
    public void whatsNewAndUpgradeLaunches() {
        Intent whatsNew = new Intent(app, Main.class).putExtra("com.quavovel.soundtracking.LAUNCH_WHATSNEW_PAGE", true);
        Robolectric.buildActivity(Main.class, whatsNew).setup();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Only the prefix is checked, so the page URL may carry more after "/whatsnew".
        assertTrue(page.getStringExtra(WebViewActivity.WEBVIEW_URL).startsWith(server.BASE + "/whatsnew"));

        // An older stored version makes this plain launch count as an upgrade, so the tabs open
        // with the slideshow.
        Persist.setString(app, "NONE", "0");
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).setClass(app, Main.class)).setup();
        Intent tabs = shadowOf(app).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(tabs.getBooleanExtra("com.quavovel.soundtracking.actions.LAUNCH_SLIDESHOW", false));
    }

    @Test
    public void aLinkOfAnotherEnvironmentIsRefused() {
        // The staging host does not match the app's own environment. Main shows a toast and falls
        // back to the tabs without the post id.
        Intent i = open("https://staging.tunelog.example/posts/5");
        assertEquals(app.getString(R.string.wrong_build_environment), ShadowToast.getTextOfLatestToast());
        assertEquals(TabsActivity.class.getName(), i.getComponent().getClassName());
        assertNull(i.getStringExtra("com.quavovel.soundtracking.POST_ID"));
    }
}
