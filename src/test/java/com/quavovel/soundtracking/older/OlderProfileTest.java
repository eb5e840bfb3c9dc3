/*
 * Checks following from another user's profile. Meg opens ann's profile, follows her, and finds
 * the follow in both users' lists before unfollowing. The backend confirms each step. Screens get
 * their user through a user_id extra, and list rows are read only once an adapter is set.
 */
package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.FollowingActivity;
import com.quavovel.soundtracking.FollowsActivity;
import com.quavovel.soundtracking.ProfileActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderProfileTest extends AppTest {
    private <T extends Activity> T start(Class<T> screen, String userId) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("user_id", userId)).setup().get();
    }

    /**
     * Reads current_user's followed ids from the target's profile response and is true when
     * exactly one id is there. Meg follows no one else, so here that means meg follows ann.
     * Checked exceptions are rethrown unchecked so the method fits inside a waitFor lambda.
     */
    private boolean follows(String token, String userId) {
        try {
            return call("GET", "/v2/users/" + userId, token).getJSONObject("current_user").getJSONArray("followed_user_ids").length() == 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the first row once the list has loaded. */
    private List<String> firstRow(Activity screen) {
        ListView list = screen.findViewById(R.id.user_list);
        waitFor(screen.getClass().getSimpleName(), () -> list.getAdapter() != null);
        return texts(list.getAdapter().getView(0, null, list));
    }

    @Test
    public void viewFollowListAndUnfollow() throws Exception {
        String me = logIn("meg"), ann = signUp("ann");
        String annId = call("GET", "/v2/users/self", ann).getJSONObject("user").getString("id");
        String myId = call("GET", "/v2/users/self", me).getJSONObject("user").getString("id");
        call("POST", "/v2/posts", ann, "song_id", "s003");

        ProfileActivity profile = start(ProfileActivity.class, annId);
        waitFor("the profile", () -> "ann".equals(((TextView) profile.findViewById(R.id.person_username)).getText().toString()));
        // Ann has made one post, so her recent count reads 1.
        assertEquals("1", ((TextView) profile.findViewById(R.id.person_number_recent)).getText().toString());
        profile.findViewById(R.id.person_btn_follow).performClick();
        waitFor("the follow", () -> follows(me, annId));
        // After the follow is on the server, the profile must also swap in its unfollow button.
        waitFor("the unfollow button", () -> profile.findViewById(R.id.person_btn_unfollow).getVisibility() == View.VISIBLE);

        // Ann's followers list is expected to show meg in its first row.
        assertTrue(firstRow(start(FollowsActivity.class, annId)).contains("meg"));
        List<String> following = firstRow(start(FollowingActivity.class, myId));
        // Meg's following list shows ann together with an Unfollow button in the first row.
        assertTrue(following.toString(), following.contains("ann") && following.contains("Unfollow"));

        profile.findViewById(R.id.person_btn_unfollow).performClick();
        waitFor("the unfollow", () -> !follows(me, annId));
    }
}
