/*
 * Tests the single-post screen and its actions against the test server: bob creates posts through
 * the HTTP API, ann opens them from an sdtk link or her feed, and each test drives the preview
 * player, reactions, comments, sharing, deletion, smart play or text links before checking the
 * server's state with call. The tokens me and bob come from setUp, and page, the SubPagesActivity
 * that open last reached, is where top looks for fragments, so open must run before top. reactions
 * and comments flatten server lists into strings for one-line assertions, and until adapts waitFor
 * to conditions that may throw checked exceptions.
 */
package com.quavovel.soundtracking.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.YouTubePlayerFullscreen;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.dialogs.CommentListDialog;
import com.quavovel.soundtracking.dialogs.SmartPlayDialog;
import com.quavovel.soundtracking.fragments.HashtagFeedFragment;
import com.quavovel.soundtracking.fragments.MapViewFeedFragment;
import com.quavovel.soundtracking.fragments.PostFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.fragments.ReactionsFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.ui.STReactionButton;
import com.quavovel.soundtracking.util.STUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Posts another user made on the server, opened from a link or the friend feed. */
public class PostTest extends AppTest {
    /**
     * Tokens from logIn and signUp; me is ann's and is the session the app runs under.
     */
    private String me, bob;
    /**
     * Set by open; top and page.recreate both read it, so they need open to have run first.
     */
    private SubPagesActivity<?> page;

    @Before
    public void setUp() throws Exception {
        // Only ann is logged into the app; bob exists on the server to author posts and react
        // through the API.
        me = logIn("ann");
        bob = signUp("bob");
        // This version already ran, so a link opens its screen rather than the upgrade slideshow.
        Persist.setString(app, "NONE", STUtils.getAppVersionCode(app));
    }

    /**
     * Puts song_id s001 ahead of the given form pairs, so every post is of the same song:
     * post(bob, "description", "x") sends song_id, s001, description, x. Returns the new post's
     * id.
     */
    private String post(String token, String... form) throws Exception {
        String[] all = new String[form.length + 2];
        all[0] = "song_id"; all[1] = "s001";
        System.arraycopy(form, 0, all, 2, form.length);
        return call("POST", "/v2/posts", token, all).getJSONObject("post").getString("id");
    }

    /** Opens a post from a sdtk://posts/<id> link, as the browser or a push would. */
    private PostFragment open(String id) {
        // Main receives the VIEW intent and routes it; running the looper for 2500 ms lets it
        // start SubPagesActivity.
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sdtk://posts/" + id))).setup();
        runFor(2500);
        page = next(SubPagesActivity.class);
        PostFragment f = top(PostFragment.class);
        // The post counts as loaded once its view shows The Lantern Hours, the title of the song
        // s001 that every post here uses.
        waitFor("the post", () -> texts(f.getView()).contains("The Lantern Hours"));
        return f;
    }

    /** The screen that the post page shows on top. */
    private <T> T top(Class<T> c) {
        // Runs pending work first, so a fragment just requested has had time to be added before it
        // is looked up.
        runFor(100);
        // Fragments on the page are tagged with their class name; with no such fragment the cast
        // of null gives null, which smartPlayClosesWhenThePhoneTurns relies on.
        return c.cast(page.getSupportFragmentManager().findFragmentByTag(c.getName()));
    }

    /**
     * Reads reactions without a token and joins their types with spaces, e.g. "like love", or ""
     * when there are none.
     */
    private static String reactions(String id) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray a = call("GET", "/v2/posts/" + id + "/reactions", null).getJSONArray("reactions");
        for (int i = 0; i < a.length(); i++) b.append(a.getJSONObject(i).getString("reaction_type")).append(' ');
        return b.toString().trim();
    }

    /**
     * Each body is followed by '|', so four comments read "c1|c2|c3|c4|" in server order, and none
     * gives "".
     */
    private static String comments(String id) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray a = call("GET", "/v2/posts/" + id + "/comments", null).getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) b.append(a.getJSONObject(i).getString("body")).append('|');
        return b.toString();
    }

    /** Swipes a row sideways across its text, clear of the avatar and name that take taps. */
    private static void swipe(View row) {
        // Starts a quarter of the width in and 8 px above the bottom edge, then moves 300 px right
        // over 100 ms of event time before lifting.
        float x = row.getWidth() / 4f, y = row.getHeight() - 8;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + 300, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + 300, y, 0));
        // Gives the swipe's follow-up work a second of looper time before the caller checks the
        // result.
        runFor(1000);
    }

    private static void tap(View v, int times) {
        // Sends only ACTION_DOWN events, all at time 0 and point (5, 5), with no ACTION_UP; the
        // tests use two for a like and three for a love on the artwork.
        for (int i = 0; i < times; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        runFor(300);
    }

    /**
     * Unlike waitFor's condition, ok may throw checked exceptions, which the server calls need.
     */
    interface Cond { boolean ok() throws Exception; }

    /** waitFor with a condition that may read the server. */
    private static void until(String what, Cond c) {
        // A failing server call is rethrown unchecked, so it stops the wait with that error
        // instead of counting as false.
        waitFor(what, () -> { try { return c.ok(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    @Test
    public void playAndPauseThePreview() throws Exception {
        String id = post(bob);
        // Registers the preview URL with a 30000 ms duration, so ShadowMediaPlayer can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/previews/s001.m4a"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        PostFragment f = open(id);
        f.getView().findViewById(R.id.media_button).performClick();
        waitFor("playing", () -> f.mp != null && f.mp.isPlaying());
        // Starting the preview counts one view on the post, read back through ann's token.
        until("the play counted", () -> call("GET", "/v2/posts/" + id, me).getJSONObject("post").getJSONObject("counts").optInt("views") == 1);
        f.getView().findViewById(R.id.media_button).performClick();
        assertFalse(f.mp.isPlaying());
    }

    @Test
    public void likeUndoAndLoveByTripleTap() throws Exception {
        String id = post(bob);
        PostFragment f = open(id);
        STReactionButton like = f.getView().findViewById(R.id.button_like);
        like.findViewById(R.id.layout).performClick();
        // The button holds a reaction id once the server confirmed the like.
        until("liked", () -> reactions(id).equals("like") && like.getReactionId() != null);
        like.findViewById(R.id.layout).performClick();
        // The undo is complete when the server has no reaction and the button takes clicks again.
        until("undone", () -> reactions(id).isEmpty() && like.isClickable());
        // Three quick taps on the artwork love the post.
        tap(f.getView().findViewById(R.id.track_image), 3);
        until("loved", () -> reactions(id).equals("love"));
    }

    @Test
    public void likeAndLoveAtOnceKeepsTheLike() throws Exception {
        String id = post(bob);
        PostFragment f = open(id);
        View image = f.getView().findViewById(R.id.track_image);
        tap(image, 2);
        until("liked", () -> reactions(id).equals("like"));
        // With a like already standing, a triple tap is refused with a toast and the server keeps
        // only the like.
        tap(image, 3);
        assertEquals(app.getString(R.string.you_cannot_love_and_like), ShadowToast.getTextOfLatestToast());
        assertEquals("like", reactions(id));
    }

    @Test
    public void seeWhoReactedAndFollowThem() throws Exception {
        String carol = signUp("carol");
        String id = post(bob);
        // carol loves the post on the server before ann opens it, so the reactions list has
        // exactly one row.
        call("POST", "/v2/posts/" + id + "/reactions", carol, "reaction_type", "love");
        open(id).getView().findViewById(R.id.layout_reactions).performClick();
        ReactionsFragment r = top(ReactionsFragment.class);
        ListView list = r.getView().findViewById(R.id.list);
        waitFor("the reactions", () -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("carol"));
        list.getChildAt(0).findViewById(R.id.btn_follow).performClick();
        // Following from that row raises ann's followee count on the server to 1.
        until("followed", () -> call("GET", "/v2/users/self", me).getJSONObject("user").getJSONObject("counts").getInt("followees") == 1);
    }

    @Test
    public void commentInlineThenDeleteItBySwipe() throws Exception {
        String id = post(bob);
        PostFragment f = open(id);
        // The add-comment button reveals the inline comment box, which the next check expects to
        // be visible.
        f.getView().findViewById(R.id.btn_add_comment).performClick();
        runFor(500);
        EditText box = f.getView().findViewById(R.id.et_comment);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setText("nice one");
        f.getView().findViewById(R.id.btn_send_comment).performClick();
        until("commented", () -> comments(id).equals("nice one|"));
        LinearLayout shown = f.getView().findViewById(R.id.layout_comments);
        waitFor("the comment shown", () -> texts(shown).contains("nice one"));
        // Swiping the first shown comment deletes it on the server and removes it from the list.
        swipe(shown.getChildAt(0));
        until("deleted", () -> comments(id).isEmpty());
        assertFalse(texts(shown).contains("nice one"));
    }

    @Test
    public void emptyCommentSendsNothing() throws Exception {
        String id = post(bob);
        PostFragment f = open(id);
        f.getView().findViewById(R.id.btn_add_comment).performClick();
        runFor(500);
        // Sends with the box left empty; after waiting, no toast was shown and the server holds no
        // comment.
        f.getView().findViewById(R.id.btn_send_comment).performClick();
        Thread.sleep(500);
        runFor(500);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("", comments(id));
    }

    @Test
    public void commentFromTheFeedInTheDialog() throws Exception {
        // ann follows bob, so bob's post reaches her friend feed.
        call("POST", "/v2/users/bob/follow", me);
        String id = post(bob);
        for (int i = 1; i <= 4; i++) call("POST", "/v2/posts/" + id + "/comments", bob, "body", "c" + i);
        // The launcher intent goes through Main, which after 2500 ms of looper time has started
        // TabsActivity.
        Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        runFor(2500);
        TabsActivity tabs = next(TabsActivity.class);
        ListView feed = (ListView) tabs.findViewById(R.id.feed_list);
        waitFor("the feed", () -> feed.getChildCount() > 0 && texts(feed).contains("c4"));
        // The first feed row's more-comments link opens CommentListDialog, found by its canonical
        // class name.
        feed.getChildAt(0).findViewById(R.id.layout_more_comments).performClick();
        runFor(100);
        CommentListDialog d = (CommentListDialog) tabs.getSupportFragmentManager().findFragmentByTag(CommentListDialog.class.getCanonicalName());
        // The dialog's list holds all four comments before the new one is sent.
        waitFor("all comments", () -> d.mListView.getAdapter().getCount() == 4);
        ((EditText) d.getDialog().findViewById(R.id.et_comment)).setText("nice one");
        d.getDialog().findViewById(R.id.btn_send_comment).performClick();
        // The new comment lands after the four existing ones, and the feed row then shows it as
        // well.
        until("commented", () -> comments(id).equals("c1|c2|c3|c4|nice one|"));
        waitFor("the comment in the feed", () -> texts(feed).contains("nice one"));
    }

    @Test
    public void aDeletedPostTakesNoLikeOrComment() throws Exception {
        String id = post(bob);
        PostFragment f = open(id);
        // The post is deleted on the server after the screen has loaded, so the screen still
        // offers like and comment.
        call("DELETE", "/v2/posts/" + id, bob);
        STReactionButton like = f.getView().findViewById(R.id.button_like);
        like.findViewById(R.id.layout).performClick();
        // The like is undone on screen once the server refuses it.
        waitFor("the like refused", () -> !like.isSelected());
        assertEquals(app.getString(R.string.post_is_deleted), ShadowToast.getTextOfLatestToast());
        f.getView().findViewById(R.id.btn_add_comment).performClick();
        runFor(500);
        ((EditText) f.getView().findViewById(R.id.et_comment)).setText("still there?");
        f.getView().findViewById(R.id.btn_send_comment).performClick();
        // The comment refusal is the second toast, after the one for the like.
        waitFor("the comment refused", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.post_is_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToFacebookAndToAnotherApp() throws Exception {
        // Links a facebook account to ann on the server and caches the same token in the app, with
        // no pages known yet.
        call("POST", "/v2/authentications", me, "provider", "facebook", "token", "fbtok", "mode", "link");
        Persist.cacheCredentials(app, "facebook", "fbtok", "");
        UserSingleton.fbPages.clear();
        // A resolvable app labelled Notes that takes text/plain shares, so it appears among the
        // share choices.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Share";
        notes.activityInfo.applicationInfo = new ApplicationInfo();
        notes.activityInfo.applicationInfo.packageName = "com.example.notes";
        notes.activityInfo.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
        String id = post(bob);
        View share = open(id).getView().findViewById(R.id.button_share).findViewById(R.id.layout);
        share.performClick();
        // The first choice of the share dialog opens a composer with a description field.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog composer = ShadowDialog.getLatestDialog();
        ((EditText) composer.findViewById(R.id.txt_description)).setText("hear this");
        composer.findViewById(R.id.btn_ok).performClick();
        waitFor("shared", () -> app.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        // With one page known, the same first choice shows a list whose second entry is that page.
        UserSingleton.fbPages.put("fbp1", "Band page");
        share.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Band page", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1));
        UserSingleton.fbPages.clear();
        share.performClick();
        // With the pages cleared again, the second choice is the Notes app, and the intent it
        // receives carries the post's /p/ link.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.notes.Share", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + id));
    }

    @Test
    public void deleteOwnPost() throws Exception {
        String id = post(me);
        // On ann's own post the share button's dialog offers delete as its neutral button,
        // confirmed by the next dialog's positive button.
        open(id).getView().findViewById(R.id.button_share).findViewById(R.id.layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        runFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server answers with an error object once the post is gone.
        until("deleted", () -> call("GET", "/v2/posts/" + id, me).has("error"));
        waitFor("back to the tabs", () -> app.getString(R.string.post_deleted_toast).equals(ShadowToast.getTextOfLatestToast()));
        // After deleting, the screen returns to TabsActivity.
        assertEquals(TabsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smartPlayOnYouTubeOrSpotify() throws Exception {
        String id = post(bob);
        PostFragment f = open(id);
        View smartPlay = f.getView().findViewById(R.id.img_btn_smart_play);
        smartPlay.performClick();
        ListView choices = (ListView) top(SmartPlayDialog.class).getDialog().findViewById(R.id.lv);
        // Smart play lists three services in this order.
        assertEquals("[YouTube, Spotify, Rdio]", texts(choices).toString());
        shadowOf(choices).performItemClick(0);
        // Choosing YouTube shows a one-video queue for the song and opens the fullscreen player.
        waitFor("the video", () -> texts(f.getView()).contains("(1/1) Paper Harbor - The Lantern Hours"));
        YouTubePlayerFullscreen full = next(YouTubePlayerFullscreen.class);
        runFor(100);
        assertTrue(texts(full.getWindow().getDecorView()).contains("YouTube yts001 (playing)"));
        smartPlay.performClick();
        // Choosing Spotify starts an intent carrying the song's Spotify track URI.
        shadowOf((ListView) top(SmartPlayDialog.class).getDialog().findViewById(R.id.lv)).performItemClick(1);
        assertEquals("spotify:track:st0001", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void smartPlayClosesWhenThePhoneTurns() throws Exception {
        open(post(bob)).getView().findViewById(R.id.img_btn_smart_play).performClick();
        runFor(100);
        // recreate rebuilds the page as a rotation would; no smart play dialog is found
        // afterwards.
        page.recreate();
        runFor(100);
        assertNull(top(SmartPlayDialog.class));
    }

    /** Follows a link in a post's text, as the phone routes it back into the app. */
    private Intent follow(TextView text, String link) {
        // Clicks each span whose URL ends with the given link; the resulting activity start is fed
        // to Main, and what Main then starts is returned for its extras.
        for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class))
            if (span.getURL().endsWith(link)) span.onClick(text);
        Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void jumpToProfilePlaceTagAndMention() throws Exception {
        // The description carries a hashtag and a mention, and the post carries a place venue id.
        String id = post(bob, "description", "road trip #rock with @ann", "foursquare_venue_id", "4sq00001");
        PostFragment f = open(id);
        runFor(100);
        TextView text = f.getView().findViewById(R.id.track_description);
        Intent tag = follow(text, "#rock");
        assertEquals(HashtagFeedFragment.class, tag.getSerializableExtra("class"));
        assertEquals("rock", tag.getStringExtra("com.quavovel.soundtracking.HASHTAG"));
        Intent mention = follow(text, "/@ann");
        assertEquals(ProfileFragment.class, mention.getSerializableExtra("class"));
        assertEquals("ann", mention.getStringExtra("user_id"));
        f.getView().findViewById(R.id.track_geotext).performClick();
        // Tapping the place opens the map feed with a place id built from the venue id.
        assertEquals("f4sq00001", top(MapViewFeedFragment.class).getArguments().getString("place_id"));
        // Back returns to the post, whose username opens bob's profile by his user id.
        page.onBackPressed();
        top(PostFragment.class).getView().findViewById(R.id.track_username).performClick();
        assertEquals(call("GET", "/v2/users/self", bob).getJSONObject("user").getString("id"), top(ProfileFragment.class).getArguments().getString("user_id"));
    }
}
