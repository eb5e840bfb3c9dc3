/*
 * Runs one long posting story. The last played track is read from Persist into the create screen.
 * A venue is picked using a faked network location, and an artist image is chosen and cropped. The
 * post is then previewed and sent, and the backend's stored post, tweet and check-in are checked.
 * The test then searches songs by artist and feeds a synthetic tone to the listen screen to get a
 * match. Screens are chained by hand: the intent each screen started for a result comes from its
 * shadow, builds the next screen, and that screen's result is returned with receiveResult, so the
 * steps must stay in this order.
 */
package com.quavovel.soundtracking.older;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Kept;

import com.cooliris.media.CropImage;
import com.quavovel.soundtracking.ArtistImageActivity;
import com.quavovel.soundtracking.CreateTrackActivity;
import com.quavovel.soundtracking.ListenActivity;
import com.quavovel.soundtracking.PlacesActivity;
import com.quavovel.soundtracking.PostActivity;
import com.quavovel.soundtracking.PreviewTrackActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.SongSearchActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.testutil.AppTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes Robolectric draw bitmaps for real instead of stubbing them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderPostingTest extends AppTest {
    @After
    public void quiet() {
        // Clears the fake microphone source after each test, so the tone set below cannot feed
        // another test.
        ShadowAudioRecord.clearSource();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The player screens are left before onResume, which builds the streaming SDK's client (see OlderLaunchTest). */
    private static <T extends Activity> T player(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).create().start().get();
    }

    @Test
    public void postTheLastSongWithAnArtistImageAtAPlaceAndFindSongsByArtistAndSound() throws Exception {
        String me = logIn("meg");
        // Stores a last-played track whose title and artist reappear below in the tweet text "The
        // Lantern Hours by Paper Harbor".
        Persist.persistLastTrack(app, "The Lantern Hours", "Paper Harbor", "Low Tide Lights");
        // Twitter and foursquare credentials, each with its share flag on, make the post produce
        // the one tweet and one check-in asserted near the end.
        Persist.cacheCredentials(app, "twitter", "twtoken", "twsecret");
        Persist.setBoolean(app, "TWShare", true);
        Persist.cacheCredentials(app, "foursquare", "fsqtoken", "");
        Persist.setBoolean(app, "4SqShare", true);

        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        post.findViewById(R.id.post_playing).performClick();
        // The create screen is built from the intent the post screen started for a result.
        CreateTrackActivity create = player(CreateTrackActivity.class, shadowOf(post).getNextStartedActivityForResult().intent);
        // The play button turning visible marks the song lookup as done.
        waitFor("the song lookup", () -> shown(create, R.id.create_btn_play));

        create.findViewById(R.id.create_btn_place).performClick();
        IntentForResult toPlaces = shadowOf(create).getNextStartedActivityForResult();
        // Sets up a network-only fix: GPS is switched off and the network provider gets this last
        // known location, so the network provider is the only one offering a location.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.7599);
        here.setLongitude(-122.4148);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The places screen is built only after the location is set, so the location already
        // exists when it is created.
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, toPlaces.intent).setup().get();
        ListView venues = places.findViewById(R.id.places_layout_venues);
        waitFor("the venues", () -> venues.getAdapter() != null);
        // Picks the first venue. A null view and id 0 are enough, since only the position is used
        // to pick.
        venues.performItemClick(null, 0, 0);
        // Returns the places screen's result code and intent to the create screen, as
        // onActivityResult would receive them.
        shadowOf(create).receiveResult(toPlaces.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("Blue Finch Coffee", ((TextView) create.findViewById(R.id.create_txt_place)).getText().toString());

        create.findViewById(R.id.create_btn_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_btn_artist).performClick();
        IntentForResult toImages = shadowOf(create).getNextStartedActivityForResult();
        ArtistImageActivity images = Robolectric.buildActivity(ArtistImageActivity.class, toImages.intent).setup().get();
        waitFor("the artist's images", () -> ((GridView) images.findViewById(R.id.artist_image_grid)).getAdapter() != null);
        GridView grid = images.findViewById(R.id.artist_image_grid);
        // The test backend is expected to offer exactly three images for this artist.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        waitFor("the chosen image", images::isFinishing);
        // The image screen's result goes back with a null intent. The create screen is then
        // expected to start the crop screen, whose intent is read next.
        shadowOf(create).receiveResult(toImages.intent, shadowOf(images).getResultCode(), null);
        IntentForResult toCrop = shadowOf(create).getNextStartedActivityForResult();
        CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop.intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // On each pass, finds views labelled with the platform's OK string, clicks the first one,
        // and repeats until the crop screen finishes.
        waitFor("the crop", () -> {
            crop.getWindow().getDecorView().findViewsWithText(found, crop.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            return crop.isFinishing();
        });
        shadowOf(create).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        ((EditText) create.findViewById(R.id.create_txt_desc)).setText("on the way home");
        create.findViewById(R.id.create_btn_preview).performClick();
        PreviewTrackActivity preview = player(PreviewTrackActivity.class, shadowOf(create).getNextStartedActivityForResult().intent);
        preview.findViewById(R.id.preview_btn_post).performClick();
        // The match layout turning visible marks the post as sent.
        waitFor("the post", () -> shown(preview, R.id.preview_layout_match));
        assertEquals("by Paper Harbor", ((TextView) preview.findViewById(R.id.preview_done_artist)).getText().toString());
        JSONObject posted = call("GET", "/v2/users/self/posts", me).getJSONArray("posts").getJSONObject(0);
        // Joins song, place, description and image type of the newest post into one string, "s001
        // f4sq00001 on the way home photo".
        assertEquals("s001 f4sq00001 on the way home photo", posted.getString("song_id") + " " + posted.getString("place_id") + " "
                + posted.getString("description") + " " + posted.getString("image_type"));
        String listening = "Listening to The Lantern Hours by Paper Harbor";
        // Exactly one tweet is expected: the listening text, a link of BackendServer.BASE + "/p/"
        // + post id, and the hashtag.
        assertEquals(Arrays.asList(listening + " " + BackendServer.BASE + "/p/" + posted.getString("id") + " #SoundTracking"), Kept.tweets(server));
        // Exactly one check-in is expected: the venue name, a colon, then the same listening text.
        assertEquals(Arrays.asList("Blue Finch Coffee: " + listening), Kept.checkins(server));

        SongSearchActivity search = Robolectric.buildActivity(SongSearchActivity.class,
                new Intent(app, SongSearchActivity.class).putExtra("artist_name", "Paper Harbor")).setup().get();
        ListView songs = search.findViewById(R.id.song_search_song_list);
        waitFor("the artist's songs", () -> songs.getAdapter() != null);
        // Picks the second song (position 1); its track name must come back in the result intent.
        songs.performItemClick(null, 1, 1);
        assertEquals("Salt in the Gears", shadowOf(search).getResultIntent().getStringExtra("itunes_track_name"));

        // Feeds the recorder a 440 Hz sine wave sampled at 44100 Hz with amplitude 8000, written
        // as 16-bit little-endian samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across calls, so the wave stays continuous from one read to the next.
            long sample;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Steps two bytes per sample and stops when fewer than two bytes remain. For
                // example, len 5 writes two samples and leaves the last byte untouched.
                for (int i = off; i + 1 < off + len; i += 2, sample++) {
                    // Sample 0 gives 0. Peaks reach ±8000, well inside the short range of ±32767.
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    // Low byte first, then the high byte from the shift, which gives little-endian
                    // order.
                    buf[i] = (byte) v;
                    buf[i + 1] = (byte) (v >> 8);
                }
                // Reports all len bytes as read, including any last odd byte the loop skipped.
                return len;
            }
        });
        ListenActivity listen = Robolectric.buildActivity(ListenActivity.class).setup().get();
        // The listen match layout turning visible marks the tone as recognised.
        waitFor("the match", () -> shown(listen, R.id.layout_listen_match));
        assertEquals("Slow Fireworks", ((TextView) listen.findViewById(R.id.listen_title)).getText().toString());
        listen.findViewById(R.id.listen_btn_soundtrack).performClick();
        // The soundtrack button is expected to open a screen for the matched track's artist,
        // passed as artist_name.
        assertEquals("Ostrava Sound System", shadowOf(listen).getNextStartedActivity().getStringExtra("artist_name"));
    }
}
