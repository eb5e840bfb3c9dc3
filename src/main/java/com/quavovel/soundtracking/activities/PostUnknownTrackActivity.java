/*
 * Shows two edit fields prefilled with the artist and track names from the launching intent, then
 * hands the edited names on to CreatePostActivity. When the button is tapped, a new Song gets the
 * edited names and the album-art URL that came in with the intent, stored as its large image. The
 * Song is passed under a fixed extra key, and this activity finishes so that Back skips it.
 */
package com.quavovel.soundtracking.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v2.ImageUrl;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.ui.STButton;
import com.quavovel.soundtracking.ui.STEditText;
import com.quavovel.soundtracking.util.Logger;

public class PostUnknownTrackActivity extends Activity {
    private STEditText artistName;
    private STEditText trackName;
    private STButton button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the layout
        setContentView(R.layout.post_unknown_track);

        // The launching intent must carry extras, because getExtras() is dereferenced without a
        // null check.
        String musicScanArtistName = getIntent().getExtras().getString("artist_name");
        String musicScanTrackName = getIntent().getExtras().getString("track_name");
        // Final so the click listener below can capture it; the art URL is passed through
        // unchanged, with no field to edit it.
        final String track_image_url = getIntent().getExtras().getString("album_art");

        artistName = (STEditText) findViewById(R.id.unknown_artist_edit);
        trackName = (STEditText) findViewById(R.id.unknown_track_edit);
        button = (STButton) findViewById(R.id.unknown_next);

        // Prefill the artist and track fields
        artistName.setText(musicScanArtistName);
        trackName.setText(musicScanTrackName);

        // Set click listener
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i = new Intent(PostUnknownTrackActivity.this, CreatePostActivity.class);

                    Song song = new Song();
                    song.album_art_urls = new ImageUrl();
                    song.artist_display_name = artistName.getText().toString();
                    song.name = trackName.getText().toString();
                    song.album_art_urls.large = track_image_url;

                    i.putExtra("com.quavovel.soundtracking.models.SONG", song);
                    startActivity(i);
                    // Finishing after startActivity removes this screen from the back stack once
                    // the song has been handed off.
                    finish();
                } catch (Exception e) {
                    // Any failure is only logged, and the screen stays open for another tap.
                    Logger.e("PostUnknownActivity", e.getMessage());
                }
            }
        });

    }
}
