/*
 * Robolectric tests of the social screens reached from the signed-in user's own profile: the
 * follower and following lists, the liked and popular post lists, the social hub's friend finding,
 * user search and suggestions, and inviting friends and promoting the profile. Server state is set
 * up through call, using the tokens that signUp and logIn return. Each test then opens the profile
 * with ownProfile and drives the screens by clicking views, taking each newly started activity
 * with next. List contents arrive asynchronously, so assertions on rows first poll through
 * waitFor, or through waitServer for server state.
 */
package com.quavovel.soundtracking.people;

import static com.quavovel.soundtracking.people.ProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.FindFriendsActivity;
import com.quavovel.soundtracking.activities.FindFriendsListActivity;
import com.quavovel.soundtracking.activities.InviteFriendsActivity;
import com.quavovel.soundtracking.activities.SearchUsersActivity;
import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.activities.SocialActivity;
import com.quavovel.soundtracking.activities.SubPagesActivity;
import com.quavovel.soundtracking.activities.SuggestedUsersListActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.fragments.ProfileFragment;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.ui.TextEntryDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends AppTest {
    String me;

    @Before
    public void signedIn() throws Exception {
        // The blocked-user list is a static field, so without this clear it would carry over
        // between tests run in the same JVM.
        UserSingleton.blockedUserList.clear();
        me = logIn("ann");
    }

    @Test
    public void followersAndFollowing() throws Exception {
        String bob = signUp("bob");
        signUp("carl");
        // After these two calls bob follows ann and ann follows carl, so each of ann's lists holds
        // exactly one user and row 0 is always the one the test clicks.
        call("POST", "/v2/users/ann/follow", bob);
        call("POST", "/v2/users/carl/follow", me);
        TabsActivity tabs = ownProfile("Edit profile");
        tabs.findViewById(R.id.btn_following).performClick();
        SubPagesActivity<?> following = next(SubPagesActivity.class);
        ListView f = (ListView) following.findViewById(R.id.st_list);
        waitFor("following", () -> rows(f).contains("carl"));
        View carl = f.getAdapter().getView(0, null, f);
        // The unfollow button is visible on carl's row because ann follows him.
        assertEquals(View.VISIBLE, carl.findViewById(R.id.userlist_btn_unfollow).getVisibility());
        carl.findViewById(R.id.userlist_btn_unfollow).performClick();
        // Carl had one follower, ann, so his count reaching 0 proves the unfollow request reached
        // the server.
        waitServer("unfollowed", () -> user("carl").getJSONObject("counts").getInt("followers") == 0);

        tabs.findViewById(R.id.btn_followers).performClick();
        SubPagesActivity<?> followers = next(SubPagesActivity.class);
        ListView l = (ListView) followers.findViewById(R.id.st_list);
        waitFor("followers", () -> rows(l).contains("bob"));
        // Row 0 is bob, whom ann does not follow yet, so the row offers a follow button and his
        // follower count should go from 0 to 1.
        l.getAdapter().getView(0, null, l).findViewById(R.id.userlist_btn_follow).performClick();
        waitServer("followed back", () -> user("bob").getJSONObject("counts").getInt("followers") == 1);
        // Tapping a row opens the profile in the same SubPagesActivity's container, not in a new
        // activity; runFor lets the fragment transaction run before the check.
        shadowOf(l).performItemClick(0);
        runFor(100);
        assertTrue(followers.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
    }

    @Test
    public void likedAndPopularPosts() throws Exception {
        // Bob's post gets ann's love and ann's first post gets bob's like, while "nobody cares"
        // gets no reaction. So the given list should hold only "bob plays" and the received list
        // only "ann plays".
        String bob = signUp("bob");
        String bobs = call("POST", "/v2/posts", bob, "song_id", "s002", "description", "bob plays").getJSONObject("post").getString("id");
        String anns = call("POST", "/v2/posts", me, "song_id", "s001", "description", "ann plays").getJSONObject("post").getString("id");
        call("POST", "/v2/posts", me, "song_id", "s003", "description", "nobody cares");
        call("POST", "/v2/posts/" + bobs + "/reactions", me, "reaction_type", "love");
        call("POST", "/v2/posts/" + anns + "/reactions", bob, "reaction_type", "like");
        TabsActivity tabs = ownProfile("ann plays");
        tabs.findViewById(R.id.btn_likes_given).performClick();
        ListView liked = list(next(SubPagesActivity.class));
        waitFor("liked posts", () -> rows(liked).contains("bob plays"));
        assertFalse(rows(liked).contains("ann plays"));
        tabs.findViewById(R.id.btn_likes_received).performClick();
        ListView popular = list(next(SubPagesActivity.class));
        waitFor("popular posts", () -> rows(popular).contains("ann plays"));
        assertFalse(rows(popular).contains("nobody cares"));
    }

    @Test
    public void socialHubFindsSearchesAndSuggestsPeople() throws Exception {
        String bob = signUp("bob");
        signUp("carl");
        // Only bob links Twitter here; carl links nothing, so he must be missing from ann's
        // Twitter friends.
        call("POST", "/v2/authentications", bob, "provider", "twitter", "token", "tw-bob", "mode", "link");
        TabsActivity tabs = ownProfile("Edit profile");
        menu(tabs, R.id.item_friend_search);
        SocialActivity hub = next(SocialActivity.class);
        hub.findViewById(R.id.find_friends).performClick();
        FindFriendsActivity find = next(FindFriendsActivity.class);
        find.findViewById(R.id.find_layout_twitter).performClick();
        // Ann has no Twitter link yet, so the tap opens SettingsActivity instead of a friend list.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The account is linked on the server and the credentials are cached on the device before
        // the second tap, which then opens FindFriendsListActivity.
        call("POST", "/v2/authentications", me, "provider", "twitter", "token", "tw-ann", "mode", "link");
        Persist.cacheCredentials(app, "twitter", "tw-ann", "secret");
        find.findViewById(R.id.find_layout_twitter).performClick();
        ListView friends = (ListView) next(FindFriendsListActivity.class).findViewById(R.id.st_list);
        waitFor("twitter friends", () -> rows(friends).contains("bob"));
        assertFalse(rows(friends).contains("carl"));

        find.findViewById(R.id.find_friends_search).performClick();
        SearchUsersActivity search = next(SearchUsersActivity.class);
        ((EditText) search.findViewById(R.id.search_user_txt)).setText("car");
        // The query "car" should match carl but not bob.
        search.findViewById(R.id.search_user_btn_search).performClick();
        ListView found = (ListView) search.findViewById(R.id.st_list);
        waitFor("search results", () -> rows(found).contains("carl"));
        assertFalse(rows(found).contains("bob"));

        // Ann follows neither user in this test, so both are expected among the suggestions.
        hub.findViewById(R.id.suggested_users).performClick();
        ListView suggested = (ListView) next(SuggestedUsersListActivity.class).findViewById(R.id.st_list);
        waitFor("suggested users", () -> rows(suggested).containsAll(List.of("bob", "carl")));
    }

    @Test
    public void inviteFriendsAndPromoteTheProfile() throws Exception {
        TabsActivity tabs = ownProfile("Edit profile");
        menu(tabs, R.id.item_friend_search);
        SocialActivity hub = next(SocialActivity.class);
        hub.findViewById(R.id.invite_friends).performClick();
        InviteFriendsActivity invite = next(InviteFriendsActivity.class);
        invite.findViewById(R.id.txt_invite_sms).performClick();
        // getNextStartedActivity removes the intent it returns, so each check reads the intent
        // started by the tap just before it.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("Follow me on SoundTracking: I'm ann", sms.getStringExtra(Intent.EXTRA_TEXT));
        invite.findViewById(R.id.txt_invite_email).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/users/ann"));
        invite.findViewById(R.id.txt_invite_tw).performClick();
        // Without a linked Twitter account, the Twitter invite also leads to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        call("POST", "/v2/authentications", me, "provider", "twitter", "token", "tw-ann", "mode", "link");
        Persist.cacheCredentials(app, "twitter", "tw-ann", "secret");
        invite.findViewById(R.id.txt_invite_tw).performClick();
        // Once Twitter is linked, the invite shows a dialog; its OK button sends the invite, and
        // toast checks for the invite_success message.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        toast(R.string.invite_success);
        // Facebook credentials are cached with an empty secret so that the Facebook invite goes
        // ahead.
        Persist.cacheCredentials(app, "facebook", "fb-ann", "");
        invite.findViewById(R.id.txt_invite_fb).performClick();
        // The Facebook invite shows two alert dialogs in a row. Each is confirmed with its
        // positive button, and runFor gives the next dialog time to appear.
        for (int k = 0; k < 2; k++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            runFor(100);
        }
        assertEquals("Invite Shared", ShadowToast.getTextOfLatestToast());

        hub.findViewById(R.id.promote_twitter).performClick();
        // waitFor polls until the latest dialog is the TextEntryDialog prefilled with the profile
        // link.
        waitFor("promote text", () -> ShadowDialog.getLatestDialog() instanceof TextEntryDialog);
        EditText tweet = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_description);
        assertTrue(tweet.getText().toString().contains("/users/ann"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        toast(R.string.invite_success);
        hub.findViewById(R.id.promote_instagram).performClick();
        // The Instagram promotion shows a dialog whose view tree must contain the user name.
        waitFor("promotion card", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("ann"));
    }
}
