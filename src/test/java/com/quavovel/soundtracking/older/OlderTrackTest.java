/*
 * Exercises the track screen and what hangs off it: loading a post, liking then loving it,
 * commenting, listing likers, and the venue and region feeds. Each step is confirmed against the
 * backend. A second test checks that the track screen stays open when its request fails.
 * reactionOf reads the post's reactions back from the backend to find one user's current reaction
 * type.
 */
package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovel.soundtracking.CommentEditActivity;
import com.quavovel.soundtracking.LikersLoversActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.RegionFeedActivity;
import com.quavovel.soundtracking.TrackActivity;
import com.quavovel.soundtracking.VenueFeedActivity;
import com.quavovel.soundtracking.testutil.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OlderTrackTest extends AppTest {
    private <T extends Activity> T start(Class<T> screen, String key, String value) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra(key, value)).setup().get();
    }

    /** A player screen is left before onResume, which builds the streaming SDK's client (see OlderLaunchTest). */
    private TrackActivity track(String id) {
        return Robolectric.buildActivity(TrackActivity.class, new Intent(app, TrackActivity.class).putExtra("track_id", id)).create().start().get();
    }

    /**
     * Scans the post's reactions for the first one by userId and returns its type. It returns null
     * if that user has none, so a wait on "like".equals(...) stays false until the reaction
     * arrives.
     */
    private static String reactionOf(String id, String token, String userId) throws Exception {
        JSONArray rs = call("GET", "/v2/posts/" + id + "/reactions", token).getJSONArray("reactions");
        for (int i = 0; i < rs.length(); i++)
            if (rs.getJSONObject(i).getString("user_id").equals(userId)) return rs.getJSONObject(i).getString("reaction_type");
        return null;
    }

    @Test
    public void trackThatCannotLoadKeepsTheScreen() throws Exception {
        logIn("meg");
        server.stop();
        TrackActivity track = track("1");
        // Lets two seconds of wall time pass inside waitFor, giving the failed request time to
        // come back before checking that the screen did not finish.
        long end = System.currentTimeMillis() + 2000;
        waitFor("the failed request", () -> System.currentTimeMillis() > end);
        assertFalse(track.isFinishing());
    }

    @Test
    public void viewLikeLoveCommentLikersAndPlaceFeeds() throws Exception {
        String me = logIn("meg"), ann = signUp("ann"), bob = signUp("bob");
        // Reads the signed-in user's id straight from the app's shared preferences file, or "" if
        // it is absent.
        String myId = app.getSharedPreferences("SoundTracking.prefs", 0).getString("id", "");
        // The post carries a venue, so the track screen has a place line and the venue feed below
        // has a post to show.
        String id = call("POST", "/v2/posts", ann, "song_id", "s001", "description", "by the sea", "foursquare_venue_id", "4sq00001")
                .getJSONObject("post").getString("id");
        // Bob's like makes him the liker listed further down.
        call("POST", "/v2/posts/" + id + "/reactions", bob, "reaction_type", "like");

        TrackActivity track = track(id);
        waitFor("the track", () -> texts(track.getWindow().getDecorView()).contains("by the sea"));
        assertEquals("@ Blue Finch Coffee", ((TextView) track.findViewById(R.id.track_geotext)).getText().toString());
        track.findViewById(R.id.track_btn_like).performClick();
        waitFor("the like", () -> { try { return "like".equals(reactionOf(id, me, myId)); } catch (Exception e) { throw new RuntimeException(e); } });
        // Tapping love after like must leave meg's reaction read back as love.
        track.findViewById(R.id.track_btn_love).performClick();
        waitFor("the love", () -> { try { return "love".equals(reactionOf(id, me, myId)); } catch (Exception e) { throw new RuntimeException(e); } });

        CommentEditActivity comment = start(CommentEditActivity.class, "trackId", id);
        EditText edit = comment.findViewById(R.id.comment_comment_edit);
        shadowOf(comment).setCurrentFocus(edit);
        edit.setText("lovely");
        // The comment screen finishing marks the comment as sent; the backend then must hold it as
        // the first comment.
        comment.findViewById(R.id.comment_btn_done).performClick();
        waitFor("the comment", comment::isFinishing);
        assertEquals("lovely", call("GET", "/v2/posts/" + id + "/comments", me).getJSONArray("comments").getJSONObject(0).getString("body"));

        JSONArray likes = call("GET", "/v1/posts/" + id, me).getJSONArray("likes");
        // Wraps the first liker's user from the v1 post in a "users" array, the JSON shape passed
        // to the likers screen under LIKE_RESP.
        JSONObject likers = new JSONObject().put("users", new JSONArray().put(likes.getJSONObject(0).getJSONObject("user")));
        LikersLoversActivity list = start(LikersLoversActivity.class, LikersLoversActivity.LIKE_RESP, likers.toString());
        ListView users = list.findViewById(R.id.user_list);
        // Read right after setup with no wait; bob must appear in the first row.
        assertTrue(texts(users.getAdapter().getView(0, null, users)).contains("bob"));

        VenueFeedActivity venue = start(VenueFeedActivity.class, "venue_id", "4sq00001");
        waitFor("the venue feed", () -> ((ListView) venue.findViewById(R.id.geo_feed_list)).getAdapter() != null);
        assertEquals("Blue Finch Coffee", ((TextView) venue.findViewById(R.id.geo_title)).getText().toString());
        RegionFeedActivity region = start(RegionFeedActivity.class, "venue_id", "r1");
        waitFor("the region feed", () -> ((ListView) region.findViewById(R.id.geo_feed_list)).getAdapter() != null);
        // Region r1 is expected to list exactly one post.
        assertEquals(1, ((ListView) region.findViewById(R.id.geo_feed_list)).getAdapter().getCount());
    }
}
