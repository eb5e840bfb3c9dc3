/*
 * Drives the app's song-finding paths end to end under Robolectric: text search from the action
 * bar flyout, music recognition from the home widget or the flyout fed by a synthetic microphone
 * tone, the device audio library served by an in-memory content provider, now-playing broadcasts,
 * shared audio files and a hand-corrected unknown track. Every test but the logged-out share logs
 * in first, walks the screens with the helpers of PostingBase and AppTest, and then checks either
 * the song handed to CreatePostActivity in its SONG extra or the post the server recorded. Tests
 * that need the microphone install a tone with tone before listening, and PostingBase's
 * after-method stops recording and clears that source again.
 */
package com.quavovel.soundtracking.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Kept;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.quavovel.soundtracking.HomeWidget;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.CreatePostActivity;
import com.quavovel.soundtracking.activities.ListenActivity;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.MusicScannerActivity;
import com.quavovel.soundtracking.activities.PostUnknownTrackActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.activities.TabsActivity;
import com.quavovel.soundtracking.models.v2.Song;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

public class SongSourcesTest extends PostingBase {

    /** The microphone hears a steady tone (the recognition stand-in picks song hz % 30). */
    static void tone(double hz) {
        // Every AudioRecord created from here on reads from this anonymous source; rec is that
        // record, and its sample rate sets how far the wave advances per sample.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index kept across reads, so one buffer continues the sine wave where
            // the last one stopped instead of restarting at phase zero.
            long n;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Fills 16-bit samples two bytes at a time; the i + 1 < len guard leaves a
                // trailing odd byte untouched, so a len of 5 writes two samples and skips byte 4.
                for (int i = 0; i + 1 < len; i += 2, n++) {
                    // An amplitude of 8000 keeps every sample well inside the short range of
                    // -32768 to 32767, so the cast never wraps.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * hz * n / rec.getSampleRate()));
                    // Little-endian order, low byte first: a sample of 8000 (0x1F40) is written as
                    // 0x40 and then 0x1F from the arithmetic shift.
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                // Claims the whole requested length was read, including an odd last byte that was
                // not written.
                return len;
            }
        });
    }

    /**
     * The song the post screen was started with, read back from its SONG extra; the tests compare
     * its name or id to see which song a source led to.
     */
    static Song posted(CreatePostActivity post) {
        return post.getIntent().getParcelableExtra("com.quavovel.soundtracking.models.SONG");
    }

    /**
     * A text search picks the second of four results for the post, and a later search screen
     * suggests the earlier query.
     */
    @Test
    public void songSearchFromTheFlyoutOpensThePostAndRemembersTheSearch() throws Exception {
        logIn("ann");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        flyout(tabs, "flyout_search");
        SongSearchActivity search = next(SongSearchActivity.class);
        ((AutoCompleteTextView) search.findViewById(R.id.song_search_txt)).setText("juniper");
        ListView list = (ListView) search.findViewById(R.id.song_search_song_list);
        // Results come back asynchronously, so this waits until the adapter exists and holds
        // exactly four rows.
        waitFor("results", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        shadowOf(list).performItemClick(1);
        assertEquals("Copper Morning", posted(next(CreatePostActivity.class)).name);

        // A separately built search screen still offers "juniper" as its first suggestion, which
        // shows the query outlives the first screen.
        SongSearchActivity again = Robolectric.buildActivity(SongSearchActivity.class).setup().get();
        assertEquals("juniper", ((AutoCompleteTextView) again.findViewById(R.id.song_search_txt)).getAdapter().getItem(0));
    }

    @Test
    public void anEmptySearchShowsAToastAndSearchesNothing() throws Exception {
        logIn("ann");
        SongSearchActivity search = Robolectric.buildActivity(SongSearchActivity.class).setup().get();
        AutoCompleteTextView txt = (AutoCompleteTextView) search.findViewById(R.id.song_search_txt);
        // A query of only spaces is treated like an empty one.
        txt.setText("   ");
        txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Enter an artist.", ShadowToast.getTextOfLatestToast());
        // The sleep and the looper run give any background search that was started time to post
        // results; the adapter staying null shows none was.
        Thread.sleep(300);
        runFor(10);
        assertNull(((ListView) search.findViewById(R.id.song_search_song_list)).getAdapter());
    }

    @Test
    public void musicIdFromTheWidgetMatchesATuneAndOpensItsPost() throws Exception {
        String ann = logIn("ann");
        tone(440);
        // Builds the widget's RemoteViews for widget id 1 and inflates them into a throwaway
        // FrameLayout, so its music-id button can be clicked as on the home screen.
        View widget = HomeWidget.buildWidget(app, new int[]{1}).apply(app, new FrameLayout(app));
        widget.findViewById(R.id.btn_widget_music_id).performClick();
        ListenActivity listen = next(ListenActivity.class);
        TextView title = (TextView) listen.findViewById(R.id.listen_title);
        // The title stays empty until recognition answers, so non-empty text marks the match.
        waitFor("match", () -> title.getText().length() > 0);
        assertEquals("Ostrava Sound System", ((TextView) listen.findViewById(R.id.listen_artist)).getText().toString());
        listen.findViewById(R.id.listen_btn_soundtrack).performClick();
        CreatePostActivity post = next(CreatePostActivity.class);
        assertEquals("Slow Fireworks", posted(post).name);
        assertEquals("s021", posted(post).id);
        tapAction(post, R.id.btn_soundtrack_it);
        // Posting counts as done once the post screen starts its next activity.
        waitFor("posted", () -> shadowOf(app).peekNextStartedActivity() != null);
        JSONObject p = call("GET", "/v2/users/self/posts", ann).getJSONArray("posts").getJSONObject(0);
        // Joins the song id and the source the server kept for the post, so one assertion checks
        // both.
        assertEquals("s021 ixdavan", p.getString("song_id") + " " + Kept.songSource(server, p.getString("id")));
    }

    @Test
    public void musicIdOfSilenceShowsNoMatchAndRetryListensAgain() throws Exception {
        logIn("ann");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        flyout(tabs, "flyout_musicid");
        // Builds the listen screen from the intent the flyout started and keeps its controller, so
        // the same activity can be read again after the retry.
        ActivityController<ListenActivity> c = Robolectric.buildActivity(ListenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        View noMatch = c.get().findViewById(R.id.listen_nomatch);
        // No tone has been installed yet in this test, so the first listen ends on the no-match
        // panel.
        waitFor("no match", () -> noMatch.getVisibility() == View.VISIBLE);

        // The tone goes in before the retry, so the second listen hears it and matches.
        tone(440);
        // The activity's options handler takes ActionBarSherlock's menu item type, so a plain
        // Robolectric item is wrapped before being passed in.
        c.get().onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.item_retry)));
        runFor(10);
        ListenActivity again = c.get();
        TextView artist = (TextView) again.findViewById(R.id.listen_artist);
        waitFor("match", () -> artist.getText().length() > 0);
        assertEquals("Ostrava Sound System", artist.getText().toString());
        // Once a match is shown, the no-match panel is hidden again.
        assertEquals(View.GONE, again.findViewById(R.id.listen_nomatch).getVisibility());
    }

    /** The device's audio library, as the media provider serves it. */
    public static class Library extends ContentProvider {
        /**
         * In-memory database created in onCreate; each provider instance holds its own three rows.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives a database that lives only in memory and is gone with the
            // provider.
            db = SQLiteDatabase.create(null);
            // Only _id is typed; SQLite accepts untyped columns, and _id as INTEGER PRIMARY KEY
            // numbers the rows 1, 2 and 3 in insertion order.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title, artist, album, album_id)");
            // Each pair is title then artist; album and album_id are the same constant for all
            // rows.
            for (String[] t : new String[][]{{"Quiet Engines", "Ada Kestrel"}, {"Midnight Ferry", "Tomas Reyes Quartet"}, {"Tin Roof Rain", "Milo Ashgrove"}})
                db.execSQL("INSERT INTO audio (title, artist, album, album_id) VALUES (?, ?, 'x', 1)", t);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = uri.getLastPathSegment();
            return id.matches("[0-9]+") ? db.query("audio", projection, "_id = ?", new String[]{id}, null, null, null)
                    : db.query("audio", projection, selection, args, null, null, order);
        }

        /**
         * The provider only answers queries: type, insert, delete and update return null or zero
         * and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void nowPlayingPostsFromTheLibraryAndFromWhatAPlayerPlays() throws Exception {
        logIn("ann");
        Robolectric.setupContentProvider(Library.class, "media");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        flyout(tabs, "flyout_musicscan");
        MusicScannerActivity scanner = next(MusicScannerActivity.class);
        ListView library = (ListView) scanner.findViewById(R.id.music_list);
        // The library loads asynchronously; the wait ends when all three rows are in the adapter.
        waitFor("library", () -> library.getAdapter().getCount() == 3);
        // Lays out the list's rows so performItemClick has a child view to click.
        shadowOf(library).populateItems();
        shadowOf(library).performItemClick(1);
        waitFor("lookup", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("s013", posted(next(CreatePostActivity.class)).id);

        // A player's metadata-changed broadcast naming artist, track and album, followed by the
        // app's own PLAYER_IDLE action; after the looper runs, the scanner shows the track name.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Little Comet").putExtra("track", "Electric Meadow").putExtra("album", "Meadow"));
        app.sendBroadcast(new Intent("com.quavovel.soundtracking.PLAYER_IDLE"));
        runFor(100);
        assertEquals("Electric Meadow", ((TextView) scanner.findViewById(R.id.song_name)).getText().toString());
        scanner.findViewById(R.id.post_playing).performClick();
        waitFor("lookup", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Posting what the player plays looks the song up again and opens its post.
        assertEquals("s017", posted(next(CreatePostActivity.class)).id);
    }

    @Test
    public void anAudioFileSharedFromAnotherAppOpensItsPost() throws Exception {
        logIn("ann");
        Robolectric.setupContentProvider(Library.class, "media");
        // Row 3 of Library, so the shared file is Tin Roof Rain.
        Uri file = Uri.parse("content://media/external/audio/media/3");
        // shared picks whichever activity's intent filter takes an audio/mpeg ACTION_SEND; the
        // test then builds MusicScannerActivity directly with that intent.
        Intent share = shared(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, file));
        Robolectric.buildActivity(MusicScannerActivity.class, share).setup();
        waitFor("lookup", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("s025", posted(next(CreatePostActivity.class)).id);
    }

    @Test
    public void aNowPlayingBroadcastWithoutASongIsMatchedAndPosted() throws Exception {
        String me = logIn("ann");
        // nowPlaying hands back the post screen after its lookup has finished and its song search
        // is closed, so posting can be tapped at once.
        tapAction(nowPlaying("The Lantern Hours"), R.id.btn_soundtrack_it);
        waitFor("posted", () -> shadowOf(app).peekNextStartedActivity() != null);
        JSONObject p = call("GET", "/v2/users/self/posts", me).getJSONArray("posts").getJSONObject(0);
        // The server records the source of this post as now_playing.
        assertEquals("s001 now_playing", p.getString("song_id") + " " + Kept.songSource(server, p.getString("id")));
    }

    @Test
    public void aNowPlayingBroadcastThatMatchesNoSongIsNotPostedAndOneTheServerCannotFindStaysOpen() throws Exception {
        String me = logIn("ann");
        // The track "Lantern" alone matches no song, so posting is refused with a toast instead of
        // sending anything.
        tapAction(nowPlaying("Lantern"), R.id.btn_soundtrack_it);
        assertEquals("Choose a song first.", ShadowToast.getTextOfLatestToast());
        // The sleep gives any post request time to reach the server before the posts list is
        // checked.
        Thread.sleep(500);
        assertEquals(0, call("GET", "/v2/users/self/posts", me).getJSONArray("posts").length());
        // A track the server cannot find leaves the post screen open instead of finishing it.
        assertFalse(nowPlaying("No Such Song").isFinishing());
    }

    /** A now-playing broadcast by Paper Harbor without a song, once its lookup has answered and the song search it opened is closed. */
    private CreatePostActivity nowPlaying(String track) {
        // ACTION_FINDSONG with artist and track names but no song extra makes the screen look the
        // song up itself.
        Intent i = new Intent(app, CreatePostActivity.class).setAction(CreatePostActivity.ACTION_FINDSONG)
                .putExtra("artist_name", "Paper Harbor").putExtra("track_name", track);
        CreatePostActivity post = Robolectric.buildActivity(CreatePostActivity.class, i).setup().get();
        // Opening that way starts a song search screen on top.
        SongSearchActivity search = next(SongSearchActivity.class);
        // The loading dialog fragment is tagged with the loading_data string; once it is gone, the
        // lookup has answered.
        waitFor("lookup", () -> post.getSupportFragmentManager().findFragmentByTag(post.getString(R.string.loading_data)) == null);
        // Closing the search and returning its result brings control back to the post screen, in
        // the order a real back press would.
        search.onBackPressed();
        back(post, search);
        return post;
    }

    @Test
    public void anAudioFileSharedWhileLoggedOutOpensTheStartAndLooksNothingUp() throws Exception {
        Robolectric.setupContentProvider(Library.class, "media");
        Intent share = shared(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/3")));
        // Without a login the scanner finishes at once and starts Main.
        ActivityController<MusicScannerActivity> c = Robolectric.buildActivity(MusicScannerActivity.class, share).setup();
        assertTrue(c.get().isFinishing());
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After waiting and running the looper, no further activity has been started, so no lookup
        // ran to open a post.
        Thread.sleep(500);
        runFor(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroys the scanner explicitly, since the controller built it outside any other screen.
        c.destroy();
    }

    @Test
    public void anUnknownTrackCorrectedByHandIsPosted() throws Exception {
        String me = logIn("ann");
        // An unrecognized artist and track with album art on the local test server, as the app
        // would receive for an unknown track.
        Intent i = new Intent(app, PostUnknownTrackActivity.class).putExtra("artist_name", "Unknwn")
                .putExtra("track_name", "Untitled 3").putExtra("album_art", "http://127.0.0.1:8089/images/art/x_large.png");
        PostUnknownTrackActivity fix = Robolectric.buildActivity(PostUnknownTrackActivity.class, i).setup().get();
        ((TextView) fix.findViewById(R.id.unknown_artist_edit)).setText("Harbor Kids");
        fix.findViewById(R.id.unknown_next).performClick();
        CreatePostActivity post = next(CreatePostActivity.class);
        tapAction(post, R.id.btn_soundtrack_it);
        waitFor("posted", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The posts listing also returns the songs involved; the first is the one made from the
        // corrected artist and the original track name.
        JSONObject song = call("GET", "/v2/users/self/posts", me).getJSONArray("songs").getJSONObject(0);
        assertEquals("Harbor Kids", song.getString("artist_display_name"));
        assertEquals("Untitled 3", song.getString("name"));
    }
}
