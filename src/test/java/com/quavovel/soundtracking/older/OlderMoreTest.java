/*
 * Drives end-to-end Robolectric stories against the test backend for these areas: sign-up with a
 * claimed name, account linking, notifications, the More and Settings screens, the push toggle,
 * friend finding and user search. Each UI step is checked through call. The first test runs as one
 * ordered story. The claim step yields the token every later call uses. Ann's Twitter link lets
 * the Twitter friend finder list her. Her follow and like create the two notification rows read
 * later. The second test stops the server before any link dialog is confirmed, so both link
 * attempts must fail.
 */
package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.BaseSoundTrackingActivity;
import com.quavovel.soundtracking.FindFriendsListActivity;
import com.quavovel.soundtracking.MoreSettingsActivity;
import com.quavovel.soundtracking.NotificationActivity;
import com.quavovel.soundtracking.PushSettingsActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.SearchUsersActivity;
import com.quavovel.soundtracking.SettingsActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.login.ClaimYourNameActivity;
import com.quavovel.soundtracking.login.LinkAccountsActivity;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OlderMoreTest extends AppTest {
    /**
     * Builds a screen with one string extra and runs it through setup (create, start, resume), so
     * its views can be looked up at once.
     */
    private <T extends Activity> T start(Class<T> screen, String key, String value) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra(key, value)).setup().get();
    }

    /**
     * Turns each adapter row into one string of the row's texts joined by spaces. For example, a
     * row with texts "ann" and "Follow" becomes "ann Follow". It waits for an adapter first, since
     * the list may get one only after loading.
     */
    private static List<String> rows(ListView list) {
        waitFor("the list", () -> list.getAdapter() != null);
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        // A null convertView makes getView build a fresh row for each position, so no row's texts
        // come from a recycled view.
        for (int i = 0; i < a.getCount(); i++) out.add(String.join(" ", texts(a.getView(i, null, list))));
        return out;
    }

    @Test
    public void claimANameLinkAccountsNotesSettingsAndFriends() throws Exception {
        // Stores foursquare credentials with an empty secret before the claim screen opens with
        // provider foursquare. The check below expects the new account's first authentication to
        // be foursquare.
        Persist.cacheCredentials(app, "foursquare", "fsq-newbie", "");
        ClaimYourNameActivity claim = start(ClaimYourNameActivity.class, "provider", "foursquare");
        ((EditText) claim.findViewById(R.id.claim_name_edit)).setText("newbie");
        claim.findViewById(R.id.claim_name_avail).performClick();
        // The use button turning visible is taken as the name check's answer.
        waitFor("the name check", () -> claim.findViewById(R.id.claim_name_use).getVisibility() == View.VISIBLE);
        claim.findViewById(R.id.claim_name_use).performClick();
        // The claim screen finishing marks the sign-up as done, and only then is the access token
        // read from Persist.
        waitFor("the sign-up", claim::isFinishing);
        String me = Persist.getAccessToken(app);
        // Checks the username and the first provider as one string, "newbie foursquare".
        assertEquals("newbie foursquare", call("GET", "/v2/users/self/account", me).getJSONObject("user").getString("username") + " "
                + call("GET", "/v2/users/self/account", me).getJSONObject("user").getJSONArray("authentications").getJSONObject(0).getString("provider"));

        LinkAccountsActivity link = next(LinkAccountsActivity.class);
        link.findViewById(R.id.settings_row_twitter).performClick();
        // The dialog may not be up right after the click, so this waits until the latest alert
        // dialog is showing before pressing its positive button.
        waitFor("the Twitter dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the link", () -> link.findViewById(R.id.settings_check_twitter).getVisibility() == View.VISIBLE);
        // Two authentications are expected: foursquare from the sign-up plus the Twitter link just
        // made.
        assertEquals(2, call("GET", "/v2/users/self/account", me).getJSONObject("user").getJSONArray("authentications").length());

        String ann = signUp("ann");
        String annId = call("GET", "/v2/users/self", ann).getJSONObject("user").getString("id");
        // Ann links Twitter so the Twitter friend finder further down has her to list.
        call("POST", "/v2/authentications", ann, "provider", "twitter", "token", "tw-ann", "mode", "link");
        String myId = Persist.getString(app, "id");
        // A post by the new user gives ann something to react to.
        String post = call("POST", "/v2/posts", me, "song_id", "s004").getJSONObject("post").getString("id");
        call("POST", "/v2/users/" + myId + "/follow", ann);
        call("POST", "/v2/posts/" + post + "/reactions", ann, "reaction_type", "like");

        // Waits for the picture initUser stores before opening the notification screen.
        UserSingleton.initUser(app);
        waitFor("the picture the app stores at start", () -> !Persist.getString(app, "USER_PICTURE").isEmpty());
        NotificationActivity notes = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        List<String> noteRows = rows(notes.findViewById(R.id.notif_list));
        // The like came after the follow, so it is expected in row 0 and the follow in row 1.
        assertTrue(noteRows.toString(), noteRows.get(0).startsWith("ann liked your post") && noteRows.get(1).startsWith("ann started following you"));
        JSONArray ids = call("GET", "/v2/notifications", me).getJSONArray("notifications");
        // Each of the first two notifications is expected to be marked seen in Persist under
        // "NOTIF" plus its id.
        waitFor("the notes marked as seen", () -> Persist.getBoolean(app, "NOTIF" + ids.optJSONObject(0).optString("id"))
                && Persist.getBoolean(app, "NOTIF" + ids.optJSONObject(1).optString("id")));

        // Compared as a whole string, so the order and the count of the four rows both matter.
        assertEquals("[My Profile, Find Friends, Settings, ToS & Privacy Policy]", rows(
                Robolectric.buildActivity(MoreSettingsActivity.class).setup().get().findViewById(R.id.more_settings_list)).toString());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_toggle_twitter).performClick();
        assertFalse(Persist.getBoolean(app, "TWShare"));
        PushSettingsActivity push = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        // Reads the starting push value so the check holds whichever way it begins; one tap must
        // flip it.
        boolean pushOn = Persist.getBoolean(app, "PUSH_ENABLED");
        push.findViewById(R.id.push_toggle_enable).performClick();
        assertEquals(!pushOn, Persist.getBoolean(app, "PUSH_ENABLED"));

        assertTrue(rows(start(FindFriendsListActivity.class, "provider", "twitter").findViewById(R.id.user_list)).get(0).startsWith("ann"));
        SearchUsersActivity search = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_user_txt)).setText("an");
        search.findViewById(R.id.search_user_btn_search).performClick();
        List<String> found = rows(search.findViewById(R.id.user_list));
        assertTrue(found.toString(), found.size() == 1 && found.get(0).startsWith("ann Follow"));
        ((EditText) search.findViewById(R.id.search_user_txt)).setText("nobody");
        search.findViewById(R.id.search_user_btn_search).performClick();
        // A second search for "nobody" is expected to leave the list with zero rows.
        waitFor("a new search", () -> ((ListView) search.findViewById(R.id.user_list)).getAdapter().getCount() == 0);
    }

    @Test
    public void aLinkTheServerCannotTakeIsNotShownAsLinked() throws Exception {
        logIn("ann");
        LinkAccountsActivity link = Robolectric.buildActivity(LinkAccountsActivity.class).setup().get();
        // With the server stopped, every link request fails.
        server.stop();
        for (int row : new int[] {R.id.settings_row_twitter, R.id.settings_row_foursquare}) {
            link.findViewById(row).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The loading dialog going away (getDialogById returns null) marks the failed request
            // as answered.
            waitFor("the answer", () -> shadowOf(link).getDialogById(BaseSoundTrackingActivity.DIA_LOADING) == null);
        }
        // isShown is true only if the view and all its ancestors are visible, so neither check
        // mark may be on screen.
        assertFalse(link.findViewById(R.id.settings_check_twitter).isShown() || link.findViewById(R.id.settings_check_foursquare).isShown());
    }
}
