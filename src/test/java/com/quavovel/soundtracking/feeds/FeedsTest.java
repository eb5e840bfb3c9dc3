/*
 * Feed screen tests run against posts made on the test server by a followed user. Before each
 * test, ann signs in and follows the freshly signed-up bob. Each test then posts as bob, reaches a
 * feed through launch (Main, the splash, then the screen Main asked for) or open (a deep link with
 * the version already stored), and waits for the server's data to show. pull, find and placeDevice
 * stand in for a finger, a search of visible texts and a GPS fix.
 */
package com.quavovel.soundtracking.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.InviteFriendsActivity;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.UniversalSearchActivity;
import com.quavovel.soundtracking.activities.WebViewActivity;
import com.quavovel.soundtracking.adapters.FeedGridAdapter;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.util.STUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;

/** The feeds, reached from the launcher, the tabs or a deep link, over posts made on the server. */
public class FeedsTest extends AppTest {
    /**
     * Access tokens: me is ann, the signed-in user, and bob is the user whose posts fill the
     * feeds.
     */
    String me, bob;

    @Before
    public void friends() throws Exception {
        me = logIn("ann");
        bob = signUp("bob");
        // Only bob's posts reach ann's friend feed because of this follow.
        call("POST", "/v2/users/bob/follow", me);
    }

    /**
     * Each post uses song s001, with the given field/value pairs appended. For example,
     * post("description", "hi") sends song_id=s001, description=hi and returns the new post's id.
     */
    String post(String... form) throws Exception {
        String[] all = new String[form.length + 2];
        all[0] = "song_id"; all[1] = "s001";
        System.arraycopy(form, 0, all, 2, form.length);
        return call("POST", "/v2/posts", bob, all).getJSONObject("post").getString("id");
    }

    /** Starts the app with the intent, runs the splash, and starts the screen it asks for. */
    <T extends Activity> ActivityController<T> launch(Intent i, Class<T> screen) {
        // Building Main does not start the next screen. The splash runs first, then the intent
        // Main started is checked against the expected class and built by hand.
        Robolectric.buildActivity(Main.class, i).setup();
        runFor(2500);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    <T extends Activity> T open(String uri, Class<T> screen) {
        // With the current version stored, the deep link is not treated as an upgrade launch.
        // upgradeLaunchShowsWhatsNewThenInviteFriends launches without it and gets the What's new
        // dialog.
        Persist.setString(app, "NONE", STUtils.getAppVersionCode(app));
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), screen).get();
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Depth-first search for the first view whose text equals the given string exactly. It returns
     * null if there is none. Unlike a visibility-checked search, it also looks inside hidden
     * views.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View f = find(((ViewGroup) v).getChildAt(k), text);
            if (f != null) return f;
        }
        return null;
    }

    /** A finger pulling the view down from its top. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position, and the y position doubles as the event's time
        // offset. For a view 800 pixels tall, the finger goes down at y=5, moves to 60 and then
        // 795, and lifts at 795, with times t+5 to t+795 and x fixed at 10.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, v.getHeight() - 5}, {MotionEvent.ACTION_UP, v.getHeight() - 5}};
        for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t + m[1], m[0], 10, m[1], 0));
    }

    void placeDevice(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The fix is stamped with the current time, so it is fresh when the app reads it.
        l.setLatitude(lat); l.setLongitude(lng); l.setTime(System.currentTimeMillis());
        // The GPS provider is enabled before the fix is simulated.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    @Test
    public void friendFeedPagesRefreshesOnPullAndReloadsAfterAPost() throws Exception {
        // Twelve posts is two more than the first page of 10 holds.
        for (int i = 0; i < 12; i++) post("description", "post " + i);
        Persist.setString(app, "NONE", STUtils.getAppVersionCode(app));
        ActivityController<TabsActivity> tabs = launch(launcher(), TabsActivity.class);
        ListView list = (ListView) tabs.get().findViewById(R.id.feed_list);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Selecting the last row of the first page makes the list ask for the next page.
        list.setSelection(9);
        runFor(100);
        waitFor("second page", () -> list.getAdapter().getCount() == 12);

        post("description", "fresh one");
        // The pull only refreshes from the top of the list, so the list goes back to row 0 first.
        list.setSelection(0);
        runFor(100);
        pull(tabs.get().findViewById(R.id.ptr_layout));
        // A refresh replaces the list with a fresh first page, so the count drops from 12 back to
        // 10, now topped by the new post.
        waitFor("refresh", () -> list.getAdapter().getCount() == 10 && texts(list).contains("fresh one"));

        post("description", "newer one");
        // With this flag set, the pause and resume below reload the feed without a pull.
        app.UPDATE_FEEDS = true;
        tabs.pause().resume();
        waitFor("reload", () -> texts(list).contains("newer one"));
    }

    @Test
    public void upgradeLaunchShowsWhatsNewThenInviteFriends() {
        // No version is stored here, so the launch counts as an upgrade and the tabs open with the
        // What's new dialog.
        launch(launcher(), TabsActivity.class);
        runFor(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("What's new"));
        ((ViewPager) d.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        runFor(100);
        ((ViewGroup) find(d.getWindow().getDecorView(), "Suggested users").getParent()).findViewById(R.id.ok).performClick();
        runFor(100);
        assertTrue(!d.isShowing());
        assertEquals(InviteFriendsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsNewComesBackWhenThePhoneTurns() {
        ActivityController<TabsActivity> tabs = launch(launcher(), TabsActivity.class);
        runFor(100);
        // recreate stands in for the phone turning. The dialog must be shown again by the new
        // activity.
        tabs.recreate();
        runFor(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(texts(d.getWindow().getDecorView()).contains("What's new"));
    }

    @Test
    public void discoveryTileOpensItsPageOrItsDeepLink() throws Exception {
        post("description", "sunny #summer", "foursquare_venue_id", "4sq00001");
        ListView list = (ListView) open("sdtk://tabs/discover", TabsActivity.class).findViewById(R.id.list);
        // Discover lists four tiles.
        waitFor("tiles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Scrolling to the last tile makes its row exist, so find can reach it.
        list.setSelection(3);
        runFor(100);
        ((View) find(list, "What's new").getParent().getParent()).performClick();
        // The tile opens its page only after a delay, so the clock runs for two seconds before
        // reading the started screen.
        runFor(2000);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BackendServer.BASE + "/whatsnew", page.getStringExtra(WebViewActivity.WEBVIEW_URL));

        ((View) find(list, "#summer").getParent().getParent()).performClick();
        runFor(2000);
        Intent link = shadowOf(app).getNextStartedActivity();
        // The hashtag tile starts a deep link and not a screen. That link is then routed through
        // Main like any other.
        assertEquals("sdtk://hashtags/summer", link.getDataString());
        ListView feed = (ListView) launch(link, SubPagesActivity.class).get().findViewById(R.id.feed_list);
        waitFor("hashtag feed", () -> texts(feed).contains("sunny #summer"));
    }

    @Test
    public void hashtagSearchOpensTheTagsFeedAsListAndGrid() throws Exception {
        post("description", "sunny #summer");
        post("description", "rain #summerrain");
        post("description", "more #summer");
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, UniversalSearchActivity.class).putExtra(SearchManager.QUERY, "summ");
        ListView tags = (ListView) Robolectric.buildActivity(UniversalSearchActivity.class, search).setup().get().findViewById(R.id.st_list);
        // A query of "summ" lists both tags beginning with it, in this order.
        waitFor("tags", () -> texts(tags).equals(Arrays.asList("#summer", "#summerrain")));
        View row = find(tags, "#summer");
        tags.performItemClick(row, tags.getPositionForView(row), 0);

        SubPagesActivity feed = next(SubPagesActivity.class);
        ListView list = (ListView) feed.findViewById(R.id.feed_list);
        waitFor("feed", () -> texts(list).contains("more #summer"));
        find(list, "Grid").performClick();
        runFor(100);
        FeedGridAdapter grid = (FeedGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The "#summer" feed holds two posts: "#summerrain" is a different tag and its post is
        // left out.
        assertEquals(2, grid.mFeedResponse.posts.size());
    }

    @Test
    public void trendingAndNearbyGrids() throws Exception {
        String loved = post("description", "loved", "foursquare_venue_id", "4sq00011");
        post("description", "unloved", "foursquare_venue_id", "4sq00001");
        call("POST", "/v2/posts/" + loved + "/reactions", me, "reaction_type", "love");
        AbsListView trending = (AbsListView) open("sdtk://posts/trending", SubPagesActivity.class).findViewById(R.id.trending_list);
        // Only the post that got a love reaction trends.
        waitFor("trending", () -> trending.getAdapter() != null && trending.getAdapter().getCount() == 1);

        placeDevice(40.7180, -73.9600);
        // Main is built straight from the link, without the splash wait. The version stored by
        // open() above still applies.
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sdtk://posts/nearby"))).setup();
        AbsListView nearby = (AbsListView) next(SubPagesActivity.class).findViewById(R.id.trending_list);
        waitFor("nearby", () -> nearby.getAdapter() != null && nearby.getAdapter().getCount() > 0);
        // The extra run gives any late load time to add rows, so the count below is the settled
        // one.
        runFor(500);
        // Only one of the two posts is near the device.
        assertEquals(1, nearby.getAdapter().getCount());
    }

    @Test
    public void nearbyRefreshStillAsksForTheDevicesPlace() throws Exception {
        post("description", "in brooklyn", "foursquare_venue_id", "4sq00011");
        placeDevice(40.7180, -73.9600);
        SubPagesActivity a = open("sdtk://posts/nearby", SubPagesActivity.class);
        AbsListView grid = (AbsListView) a.findViewById(R.id.trending_list);
        waitFor("nearby", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        pull(a.findViewById(R.id.ptr_layout));
        runFor(500);
        // The layout reports that it stopped refreshing once the new load is done.
        waitFor("refresh", () -> !((PullToRefreshLayout) a.findViewById(R.id.ptr_layout)).isRefreshing());
        // After the refresh the grid is still shown with the same single nearby post, so the
        // refresh used the device's place again.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void placeFeedShowsThePlaceAndItsMap() throws Exception {
        post("description", "at the cafe", "foursquare_venue_id", "4sq00001");
        post("description", "elsewhere", "foursquare_venue_id", "4sq00002");
        ListView list = (ListView) open("sdtk://places/f4sq00001-blue-finch-coffee", SubPagesActivity.class).findViewById(R.id.feed_list);
        waitFor("place feed", () -> texts(list).contains("at the cafe"));
        // The place's name and address are the list's first two rows, ahead of its posts.
        assertEquals(Arrays.asList("Blue Finch Coffee", "612 Valencia St, San Francisco, CA"), texts(list).subList(0, 2));
        // The post from the other venue stays out of this place's feed.
        assertTrue(!texts(list).contains("elsewhere"));
        ImageView map = (ImageView) list.findViewById(R.id.geo_map);
        // The map is an image that loads after the list, so the test waits for its drawable.
        waitFor("map", () -> map.getDrawable() != null);
    }

    @Test
    public void postOpensAndADeletedOneShowsADialogAndCloses() throws Exception {
        String id = post("description", "look at this");
        SubPagesActivity a = open("sdtk://posts/" + id, SubPagesActivity.class);
        waitFor("post", () -> texts(a.getWindow().getDecorView()).contains("look at this"));

        // The post is deleted on the server and then opened again by a fresh deep link.
        call("DELETE", "/v2/posts/" + id, bob);
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sdtk://posts/" + id))).setup();
        SubPagesActivity b = next(SubPagesActivity.class);
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(app.getString(R.string.post_was_deleted_and_is_no_longer_available)));
        // The deleted-post dialog's neutral button closes the post screen as well.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runFor(100);
        assertTrue(b.isFinishing());
    }
}
