/*
 * Drives the older feed screens against server data. rows builds a screen, waits for its list
 * adapter and renders each row's texts into a string such as "[ann, Salt in the Gears, Paper
 * Harbor, evening, 1, …]". One test sets up ann's posts and meg's reactions, then reads the
 * friend, user, favorite, trending and popular lists.
 */
package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavovel.soundtracking.FavoriteFeedActivity;
import com.quavovel.soundtracking.FriendFeedActivity;
import com.quavovel.soundtracking.PopularActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.TrendingActivity;
import com.quavovel.soundtracking.UserFeedActivity;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderFeedsTest extends AppTest {
    /**
     * The screen built by the latest rows call, kept so the test can scroll its list afterwards.
     */
    private Activity last;

    /** Starts the screen and returns the texts of each row once its list has loaded. */
    private List<String> rows(Class<? extends Activity> screen, int listId, Intent extras) {
        Activity act = last = Robolectric.buildActivity(screen, extras.setClass(app, screen)).setup().get();
        ListView list = act.findViewById(listId);
        waitFor(screen.getSimpleName(), () -> list.getAdapter() != null);
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        // Each row is rendered fresh with no recycled view. String.valueOf turns its text list
        // into a bracketed, comma-separated string.
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(texts(a.getView(i, null, list))));
        return out;
    }

    @Test
    public void feedsShowTheServersPostsPageByPage() throws Exception {
        String me = logIn("meg"), ann = signUp("ann");
        String annId = call("GET", "/v2/users/self", ann).getJSONObject("user").getString("id");
        String meId = call("GET", "/v2/users/self", me).getJSONObject("user").getString("id");
        call("POST", "/v2/users/" + annId + "/follow", me);
        // Ten filler posts before the two described ones, twelve in all, so the friend feed needs
        // a second page.
        for (int i = 0; i < 10; i++) call("POST", "/v2/posts", ann, "song_id", "s005");
        String first = call("POST", "/v2/posts", ann, "song_id", "s001", "description", "morning").getJSONObject("post").getString("id");
        String second = call("POST", "/v2/posts", ann, "song_id", "s002", "description", "evening").getJSONObject("post").getString("id");
        call("POST", "/v2/posts/" + first + "/reactions", me, "reaction_type", "like");
        call("POST", "/v2/posts/" + second + "/reactions", me, "reaction_type", "love");

        List<String> friends = rows(FriendFeedActivity.class, R.id.feed_list, new Intent());
        // Newest first: "evening", posted last, leads, and "morning" follows.
        assertTrue(friends.get(0), friends.get(0).startsWith("[ann, Salt in the Gears, Paper Harbor, evening, 1,"));
        assertTrue(friends.get(1), friends.get(1).startsWith("[ann, The Lantern Hours, Paper Harbor, morning, 1,"));
        ListView more = last.findViewById(R.id.feed_list);
        more.setSelection(9);
        waitFor("the second page", () -> more.getAdapter().getCount() == 12);
        assertEquals(10, rows(UserFeedActivity.class, R.id.feed_list, new Intent().putExtra("user_id", annId)).size());
        // Field 3 of a row string is the description. Favorites show likes by default, so
        // "morning" comes first.
        assertEquals("morning", rows(FavoriteFeedActivity.class, R.id.feed_list, new Intent().putExtra("user_id", meId)).get(0).split(", ")[3]);
        assertEquals("evening", rows(FavoriteFeedActivity.class, R.id.feed_list,
                new Intent().putExtra("user_id", meId).putExtra(FavoriteFeedActivity.IS_LIKES, false)).get(0).split(", ")[3]);
        // Both reacted posts trend, and ann's popular list also counts two.
        assertEquals(2, rows(TrendingActivity.class, R.id.trending_list, new Intent()).size());
        assertEquals(2, rows(PopularActivity.class, R.id.trending_list, new Intent().putExtra("user_id", annId)).size());
    }
}
