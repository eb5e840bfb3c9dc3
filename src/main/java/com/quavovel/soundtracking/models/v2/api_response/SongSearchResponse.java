/*
 * Parses a song search JSON response into a list of songs and the pagination block, logging how
 * long parsing took. The songs list is created on first use and appended to, so feeding successive
 * result pages through getFromJson builds one combined list, while pagination is replaced by the
 * latest page.
 */
package com.quavovel.soundtracking.models.v2.api_response;

import com.quavovel.soundtracking.models.v2.Pagination;
import com.quavovel.soundtracking.models.v2.Song;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongSearchResponse {
    public static final String TAG = "FeedResponse";

    public ArrayList<Song> songs;
    public Pagination pagination;

    /**
     * A JSONException is printed and skips the remaining keys; the timing is logged either way.
     */
    public void getFromJson (String response) {
        long preExec = System.currentTimeMillis();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if(jsonResponse.has("songs")) {
                JSONArray jsonSongs = jsonResponse.getJSONArray("songs");
                parseSongs(jsonSongs);
            }
            if(jsonResponse.has("pagination")) {
                pagination = Pagination.getFromJson(jsonResponse.getJSONObject("pagination"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long endExec = System.currentTimeMillis();
        Logger.i(TAG, "Song search json parsed in " + (endExec - preExec) + " milliseconds");
    }
    public void parseSongs(JSONArray jsonArray) throws JSONException{ 
        if (songs == null) {
            songs = new ArrayList<Song>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            Song song = Song.getFromJson(jsonArray.getJSONObject(i));
            // Songs keep result order, and duplicates are kept.
            songs.add(song);
        }
    }

}
