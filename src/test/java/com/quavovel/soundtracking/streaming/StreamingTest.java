package com.quavovel.soundtracking.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import backend.BackendServer;

import com.cyvonix.android.api.Rdio;
import com.cyvonix.android.api.internal.RdioApi;
import com.quavovel.soundtracking.BasePlayerActivity;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.TrackActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.adapters.SongSearchAdapter;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.testutil.AppTest;
import com.quavovel.soundtracking.util.RdioSingleton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A preview tries the streaming player first (no subscription, no token), which fails, and the iTunes preview plays. */
public class StreamingTest extends AppTest {
    private Object[] clients;

    /** The SDK allows one client per process: each test's screen makes its own (the token persists), and the others' come back after. */
    @Before
    public void ownClient() {
        clients = new Object[] {ReflectionHelpers.getStaticField(RdioApi.class, "instance"), RdioSingleton.sRdio, BasePlayerActivity.rdio};
        ReflectionHelpers.setStaticField(RdioApi.class, "instance", null);
        RdioSingleton.sRdio = BasePlayerActivity.rdio = null;
        // The backend's previews prepare at once; the proxy's stream waits for the network (streamFails).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            Object url = ReflectionHelpers.getField(ds, "dataSource");
            return url == null ? null : new ShadowMediaPlayer.MediaInfo(30000, url.toString().startsWith(BackendServer.BASE) ? 0 : -1);
        });
    }

    @After
    public void putBack() {
        ReflectionHelpers.setStaticField(RdioApi.class, "instance", clients[0]);
        RdioSingleton.sRdio = (Rdio) clients[1];
        BasePlayerActivity.rdio = (Rdio) clients[2];
    }

    /** Waits for the streaming player, which the SDK hands out after its own 30 s retry delay; then the stream fails. */
    static void streamFails(Supplier<MediaPlayer> player) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (player.get() == null || shadowOf(player.get()).getState() != ShadowMediaPlayer.State.PREPARING) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the streaming player");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        // The media framework's part: it reads the stream from the SDK's proxy and reports the failed read.
        ShadowMediaPlayer shadow = shadowOf(player.get());
        String url = ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
        assertEquals(502, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    }

    static void plays(MediaPlayer mp, String url) {
        assertTrue(mp.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
    }

    @Test
    public void songSearchPreviewFallsBackToITunes() throws Exception {
        logIn("ann");
        SongSearchActivity search = Robolectric.buildActivity(SongSearchActivity.class).setup().get();
        ((AutoCompleteTextView) search.findViewById(R.id.song_search_txt)).setText("juniper");
        ListView list = (ListView) search.findViewById(R.id.song_search_song_list);
        waitFor("results", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.btn_media).performClick();
        streamFails(() -> search.rdioPlayer);
        Song song = ((SongSearchAdapter) list.getAdapter()).getItem(0);
        waitFor("the preview", () -> song.song_state == Song.SongState.PLAYING);
        plays(search.mp, song.itunes.preview_url);
    }

    @Test
    public void olderTrackPlayFallsBackToITunes() throws Exception {
        logIn("meg");
        String id = call("POST", "/v2/posts", signUp("ann"), "song_id", "s002").getJSONObject("post").getString("id");
        // Leaving the screen and coming back releases the streaming client and builds it anew.
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class, new Intent(app, TrackActivity.class).putExtra("track_id", id)).setup().pause().resume().get();
        waitFor("the track", () -> texts(track.getWindow().getDecorView()).contains("Salt in the Gears"));
        track.findViewById(R.id.track_btn_play).performClick();
        streamFails(() -> track.rdioPlayer);
        waitFor("the preview", () -> track.findViewById(R.id.track_btn_pause).getVisibility() == View.VISIBLE);
        plays(ReflectionHelpers.getField(track, "mp"), BackendServer.BASE + "/previews/s002.m4a");
    }
}
