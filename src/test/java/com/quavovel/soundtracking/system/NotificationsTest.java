/*
 * Drives the notifications tab of TabsActivity against the test backend: each test first seeds
 * follows, comments or song requests through server calls made as other users, then builds the
 * screen and waits for rows to render. notificationsTab opens the tabs screen on that tab, and
 * requestsList then switches it to the requests list, so tests that need requests call them in
 * that order. The checks cover resetting the unread count, a request row either starting song
 * search or being deleted after a confirm dialog, and the next page of requests loading on scroll.
 */
package com.quavovel.soundtracking.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsTest extends AppTest {
    private TabsActivity notificationsTab() {
        // Tab position 2 makes the tabs screen open on the notifications tab.
        Intent i = new Intent(app, TabsActivity.class).putExtra("com.quavovel.soundtracking.TAB_POSITION", 2);
        return Robolectric.buildActivity(TabsActivity.class, i).setup().get();
    }

    private ListView requestsList(TabsActivity tabs) {
        // The requests list is only present after this button is clicked, so the lookup waits for
        // notif_list before the cast.
        tabs.findViewById(R.id.btn_request).performClick();
        waitFor("requests tab", () -> tabs.findViewById(R.id.notif_list) != null);
        return (ListView) tabs.findViewById(R.id.notif_list);
    }

    @Test
    public void notificationsTabListsWhatOthersDidAndClearsTheUnreadCount() throws Exception {
        String ann = logIn("ann");
        String bob = signUp("bob"), post = call("POST", "/v2/posts", ann, "song_id", "s001").getJSONObject("post").getString("id");
        call("POST", "/v2/users/" + Persist.getString(app, "id") + "/follow", bob);
        call("POST", "/v2/posts/" + post + "/comments", bob, "body", "Those harmonies!");
        // Seeding a non-zero count makes the final assertion of 0 show that opening the tab reset
        // it.
        Persist.setInt(app, Persist.NOTIF_UNREAD_COUNT, 2);
        TabsActivity tabs = notificationsTab();
        waitFor("notifications", () -> texts(tabs.getWindow().getDecorView()).containsAll(Arrays.asList(
                "bob commented on your post :  \"Those harmonies!\"", "bob started following you.")));
        assertEquals(0, Persist.getInt(app, Persist.NOTIF_UNREAD_COUNT));
    }

    @Test
    public void aSongRequestIsAnsweredFromSearchOrIgnored() throws Exception {
        String ann = logIn("ann");
        // A freshly signed-up bob sends the request to ann, whose id Persist holds after logIn.
        call("POST", "/v2/users/" + Persist.getString(app, "id") + "/requests", signUp("bob"));
        ListView list = requestsList(notificationsTab());
        waitFor("request row", () -> list.getChildCount() == 1 && texts(list).contains("bob asked you for a song"));

        list.getChildAt(0).findViewById(R.id.notiflist_clickable).performClick();
        // The row click is checked through the recorded start intent, which must target song
        // search and carry the request flag.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(SongSearchActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("com.quavovel.soundtracking.action.NUDGE_TYPE_REQUEST", false));

        // A long click opens a confirm dialog; its positive button deletes the request, and the
        // wait polls the server until no requests remain, wrapping call's checked exception
        // because the lambda cannot throw it.
        list.getChildAt(0).findViewById(R.id.notiflist_clickable).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("request deleted", () -> {
            try { return call("GET", "/v2/requests", ann).getJSONArray("requests").length() == 0; } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void scrollingToTheEndOfTheRequestsLoadsTheNextPage() throws Exception {
        logIn("ann");
        // 23 requests from 23 distinct users: the first page shows 20, and selecting row 19, the
        // last one, loads the remaining 3, giving 20 + 3 = 23.
        for (int k = 0; k < 23; k++) call("POST", "/v2/users/" + Persist.getString(app, "id") + "/requests", signUp("fan" + k));
        ListView list = requestsList(notificationsTab());
        waitFor("first page", () -> list.getCount() == 20);
        list.setSelection(19);
        waitFor("second page", () -> list.getCount() == 23);
    }
}
