/*
 * Tests the profile screens. It covers the own-profile tab of TabsActivity, other users' profiles
 * as ProfileFragment inside SubPagesActivity, editing the profile, and changing the avatar through
 * gallery and crop. It also covers following, blocking, and the nudge menu for requesting or
 * dedicating songs. Every test starts logged in as ann with the shared blocked-user list cleared,
 * works the screens, then reads the backend through call to confirm each change. Waits pair a list
 * text with loaded, because the rows and the header may fill at different times.
 */
package com.quavovel.soundtracking.people;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.CreatePostActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.activities.TransparentActivity;
import com.quavovel.soundtracking.adapters.FeedGridAdapter;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.PhotoViewerFragment;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.models.v2.user.User;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.util.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {
    /**
     * Ann's access token, set before each test.
     */
    String me;

    @Before
    public void signedIn() throws Exception {
        // blockedUserList is static on UserSingleton and outlives a single test, so it is emptied
        // before logging in; otherwise a block from one test could change profiles in the next.
        UserSingleton.blockedUserList.clear();
        me = logIn("ann");
    }

    /** The texts of every row the list's adapter holds, header included. */
    static List<String> rows(ListView l) {
        List<String> out = new ArrayList<>();
        ListAdapter a = l.getAdapter();
        // A null adapter gives an empty list instead of failing, so this can be polled before
        // loading. All row texts go into one flat list, so contains matches any single text, such
        // as "Edit profile" from the header or "bob plays" from a post row.
        for (int i = 0; a != null && i < a.getCount(); i++) out.addAll(texts(a.getView(i, null, l)));
        return out;
    }

    /** Runs the main looper until a condition read from the server holds. */
    static void waitServer(String what, Callable<Boolean> cond) {
        // Rethrows checked exceptions from the server call as unchecked so the condition fits
        // waitFor.
        waitFor(what, () -> { try { return cond.call(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    static String id(String token) throws Exception {
        return call("GET", "/v2/users/self", token).getJSONObject("user").getString("id");
    }

    static JSONObject user(String name) throws Exception {
        // Looks the user up by name with a null token, so no signed-in caller is attached to the
        // request.
        return call("GET", "/v2/users/" + name, null).getJSONObject("user");
    }

    /** Another user's profile, as a tap on their name opens it. */
    SubPagesActivity<?> profile(String userId) {
        // The fragment to host goes in as a serializable "class" extra, with the profile's user id
        // beside it.
        Intent i = new Intent(app, SubPagesActivity.class).putExtra("class", ProfileFragment.class).putExtra("user_id", userId);
        return Robolectric.buildActivity(SubPagesActivity.class, i).setup().get();
    }

    /** The own-profile tab, once its list holds the given text. */
    static TabsActivity ownProfile(String shows) {
        // Tab position 3 under the app's TAB_POSITION extra opens the own-profile tab.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabsActivity.class)
                .putExtra("com.quavovel.soundtracking.TAB_POSITION", 3)).setup().get();
        waitFor("own profile", () -> rows(list(tabs)).contains(shows) && loaded(tabs.getWindow().getDecorView()));
        return tabs;
    }

    /** The header is filled (name, counts, buttons) once the profile itself has come. */
    static boolean loaded(View page) {
        // An empty name text means the header is still waiting for the profile.
        return ((TextView) page.findViewById(R.id.txt_user)).getText().length() > 0;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.feed_list);
    }

    /** Taps an item of the popup menu that was shown last. */
    static void pick(int itemId) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the item found by id, the same call a tap
        // on that item makes.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
    }

    static void menu(Activity a, int itemId) {
        // Delivers the item as an options-panel selection. RoboMenuItem carries only the id, which
        // is all the handler gets.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    @Test
    public void ownAndOtherProfiles() throws Exception {
        call("POST", "/v2/posts", me, "song_id", "s001", "description", "morning tune");
        TabsActivity tabs = ownProfile("morning tune");
        ListView list = list(tabs);
        assertTrue(rows(list).containsAll(List.of("ann", "Edit profile")));
        tabs.findViewById(R.id.btn_grid).performClick();
        // The grid button swaps the adapter, and the list wraps it with its header, so the grid
        // adapter is found inside the HeaderViewListAdapter.
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof FeedGridAdapter);

        String bob = signUp("bob");
        // Bob links Twitter, so his profile must show the Twitter icon while the Facebook icon
        // stays gone.
        call("POST", "/v2/authentications", bob, "provider", "twitter", "token", "tw-bob", "mode", "link");
        call("POST", "/v2/posts", bob, "song_id", "s002", "description", "bob plays");
        View page = profile(id(bob)).getWindow().getDecorView();
        waitFor("bob's profile", () -> rows((ListView) page.findViewById(R.id.feed_list)).contains("bob plays") && loaded(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_twitter).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.img_facebook).getVisibility());
        page.findViewById(R.id.img_profile_pic_rl).performClick();
        // The photo viewer is opened by an intent naming PhotoViewerFragment in its "class" extra,
        // and the test then builds that screen itself.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoViewerFragment.class, viewer.getSerializableExtra("class"));
        TransparentActivity full = Robolectric.buildActivity(TransparentActivity.class, viewer).setup().get();
        assertTrue(full.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoViewerFragment);
        full.onBackPressed();
        // Runs the looper for half a second so the back press can finish the activity.
        runFor(500);
        assertTrue(full.isFinishing());
    }

    @Test
    public void profileThatCannotLoadSaysSo() {
        // "@nobody" is unknown to the backend and must give the same error toast as the stopped
        // server below.
        profile("@nobody");
        waitFor("unknown user", () -> app.getString(R.string.error_loading_profile).equals(ShadowToast.getTextOfLatestToast()));
        // Resets toasts so the second wait cannot pass on the first test's toast.
        ShadowToast.reset();
        server.stop();
        profile("1");
        waitFor("error toast", () -> app.getString(R.string.error_loading_profile).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editProfileAndChangeAvatar() throws Exception {
        call("POST", "/v2/authentications", me, "provider", "twitter", "token", "tw-ann", "mode", "link");
        // Links Twitter on the server and caches local credentials, so the edit dialog has a
        // Twitter account when its preview button is tapped.
        Persist.cacheCredentials(app, "twitter", "tw-ann", "secret");
        TabsActivity tabs = ownProfile("Edit profile");
        tabs.findViewById(R.id.txt_edit).performClick();
        // Lets the edit dialog come up before it is read as the latest dialog.
        runFor(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.realname)).setText("Ann Lee");
        ((EditText) dialog.findViewById(R.id.bio)).setText("I like #jazz");
        dialog.findViewById(R.id.btn_preview_tw).performClick();
        dialog.findViewById(R.id.button_ok).performClick();
        waitFor("new bio", () -> texts(tabs.getWindow().getDecorView()).contains("I like #jazz"));
        JSONObject ann = user("ann");
        assertEquals("Ann Lee", ann.getString("name"));
        // After the Twitter preview button was tapped, Twitter must no longer be listed among
        // ann's public linked accounts.
        assertFalse(ann.getJSONObject("public_linked_accounts").has("twitter"));

        tabs.findViewById(R.id.img_profile_pic_rl).performClick();
        pick(R.id.menu_chose_picture);
        File photo = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 300 by 200 PNG into the cache dir to serve as the image the gallery
            // returns.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Returns the file as the gallery pick; the screen is then expected to start the crop
        // screen for a result.
        shadowOf(tabs).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropAsk = shadowOf(tabs).getNextStartedActivityForResult().intent;
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropAsk).setup().get();
        // Walks down to the crop screen's button row: the first child of the content view, then
        // that child's second child. Child 1 of the row is clicked below.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Clicks again on each pass until the crop screen finishes.
        waitFor("cropped", () -> { buttons.getChildAt(1).performClick(); return crop.isFinishing(); });
        shadowOf(tabs).receiveResult(cropAsk, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // A small avatar URL containing "/photos/" is taken as proof that the upload reached the
        // server.
        waitServer("avatar upload", () -> user("ann").getJSONObject("profile_image_urls").getString("small").contains("/photos/"));
    }

    @Test
    public void editProfileStaysOpenWhenThePhoneTurns() throws Exception {
        // Keeps the controller rather than the activity, since recreate replaces the activity and
        // tabs.get() must be read again afterwards.
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, new Intent(app, TabsActivity.class)
                .putExtra("com.quavovel.soundtracking.TAB_POSITION", 3)).setup();
        waitFor("own profile", () -> rows(list(tabs.get())).contains("Edit profile") && loaded(tabs.get().getWindow().getDecorView()));
        tabs.get().findViewById(R.id.txt_edit).performClick();
        runFor(100);
        // recreate runs a configuration change like a rotation. The latest dialog afterwards must
        // still accept the bio and save it.
        tabs.recreate();
        runFor(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.bio)).setText("turned around");
        dialog.findViewById(R.id.button_ok).performClick();
        waitFor("new bio", () -> texts(tabs.get().getWindow().getDecorView()).contains("turned around"));
    }

    @Test
    public void followUnfollowBlockUnblock() throws Exception {
        String bob = signUp("bob"), bobId = id(bob);
        call("POST", "/v2/posts", bob, "song_id", "s002", "description", "bob plays");
        SubPagesActivity<?> page = profile(bobId);
        TextView follow = (TextView) page.findViewById(R.id.follow_button);
        waitFor("bob's profile", () -> rows(list(page)).contains("bob plays") && loaded(page.getWindow().getDecorView()));
        follow.performClick();
        // The button reads Following right after the tap, before the server answers; the follower
        // count is then awaited separately.
        assertEquals("Following", follow.getText().toString());
        waitServer("followed", () -> user("bob").getJSONObject("counts").getInt("followers") == 1);
        follow.performClick();
        assertEquals("Follow", follow.getText().toString());
        waitServer("unfollowed", () -> user("bob").getJSONObject("counts").getInt("followers") == 0);

        menu(page, R.id.item_block_user);
        // Blocking labels the follow button Blocked and disables it.
        assertEquals("Blocked", follow.getText().toString());
        assertFalse(follow.isEnabled());
        waitServer("blocked", () -> call("GET", "/v2/users/self/blocks", me).getJSONObject("current_user").getJSONArray("blocked_user_ids").length() == 1);
        SubPagesActivity<?> again = profile(bobId);
        waitFor("bob's profile again", () -> rows(list(again)).contains("Blocked") && loaded(again.getWindow().getDecorView()));
        // Reopening the blocked profile shows Blocked and leaves out bob's post.
        assertFalse(rows(list(again)).contains("bob plays"));
        menu(again, R.id.item_unblock_user);
        assertTrue(again.findViewById(R.id.follow_button).isEnabled());
        waitServer("unblocked", () -> call("GET", "/v2/users/self/blocks", me).getJSONObject("current_user").getJSONArray("blocked_user_ids").length() == 0);
    }

    @Test
    public void failedFollowIsRolledBack() throws Exception {
        String bob = signUp("bob");
        SubPagesActivity<?> page = profile(id(bob));
        TextView follow = (TextView) page.findViewById(R.id.follow_button);
        waitFor("bob's profile", () -> follow.getVisibility() == View.VISIBLE && loaded(page.getWindow().getDecorView()));
        // Bob blocks ann after her view of his profile has loaded, so the follow she then taps
        // fails on the server.
        call("POST", "/v2/users/ann/block", bob);
        follow.performClick();
        // The text flips to Following at once. The failure toast must then put it back to Follow
        // and clear its selected state.
        assertEquals("Following", follow.getText().toString());
        waitFor("rollback", () -> app.getString(R.string.cant_follow).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Follow", follow.getText().toString());
        assertFalse(follow.isSelected());
    }

    /** Bob's profile as ann sees it once the nudge button is ready. */
    View nudge(String bobToken) throws Exception {
        // Ann follows bob first, then waits until the nudge button is enabled and has a click
        // listener. The click opens the nudge popup that pick acts on.
        call("POST", "/v2/users/" + id(bobToken) + "/follow", me);
        SubPagesActivity<?> page = profile(id(bobToken));
        View nudge = page.findViewById(R.id.nudge_button);
        waitFor("nudge", () -> nudge.isEnabled() && nudge.hasOnClickListeners());
        nudge.performClick();
        return nudge;
    }

    static void toast(int text) {
        // Compares the latest toast with the given string resource, looked up through the
        // application.
        waitFor("toast", () -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void requestAPostOnlyOnce() throws Exception {
        String bob = signUp("bob");
        View nudge = nudge(bob);
        pick(R.id.menu_nudge_request);
        toast(R.string.cool_your_song_request_was_sent);
        assertEquals(1, call("GET", "/v2/requests", bob).getJSONArray("requests").length());
        nudge.performClick();
        pick(R.id.menu_nudge_request);
        toast(R.string.you_ve_already_requested_a_post);
        // The second request is refused with a toast, and bob still has exactly one request.
        assertEquals(1, call("GET", "/v2/requests", bob).getJSONArray("requests").length());
    }

    @Test
    public void dedicateASongThroughSongSearch() throws Exception {
        String bob = signUp("bob");
        // Bob follows ann back, which the next test shows is needed before a song can be
        // dedicated.
        call("POST", "/v2/users/ann/follow", bob);
        nudge(bob);
        pick(R.id.menu_nuge_send);
        SongSearchActivity search = next(SongSearchActivity.class);
        // The prompt is the dedicate string formatted with bob's name.
        waitFor("prompt", () -> texts(search.getWindow().getDecorView()).contains(search.getString(R.string.search_for_song_to_dedicate, "bob")));
        ((EditText) search.findViewById(R.id.song_search_txt)).setText("lantern");
        search.findViewById(R.id.song_search_btn_search).performClick();
        ListView songs = (ListView) search.findViewById(R.id.song_search_song_list);
        waitFor("songs", () -> songs.getAdapter() != null && songs.getAdapter().getCount() > 0);
        // Tapping the first song must start the post screen with the send nudge flag and bob as
        // the nudge user.
        shadowOf(songs).performItemClick(0);
        Intent post = shadowOf(app).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.hasExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_SEND"));
        assertEquals("bob", ((User) post.getParcelableExtra("com.quavovel.soundtracking.nudge_USER")).username);
    }

    @Test
    public void noDedicationToAUserWhoDoesNotFollowBack() throws Exception {
        // Bob does not follow ann here, so choosing to dedicate must show an alert naming bob and
        // start no activity.
        nudge(signUp("bob"));
        pick(R.id.menu_nuge_send);
        runFor(100);
        assertEquals(app.getString(R.string.needs_to_follow_you_back_before_you_can_dedicate_a_song, "bob"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
