/*
 * Parses a JSON body into DiscoverTile objects from its "discover_tiles" array and offers size,
 * index and clear access to them. getFromJson hands the array to parseSongs, which creates the
 * list on first use and appends, so repeated calls accumulate tiles until clear empties them.
 */
package com.quavovel.soundtracking.models.v2.api_response;

import com.quavovel.soundtracking.models.v2.DiscoverTile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverTilesResponse {
    public static final String TAG = "DiscoverTilesResponse";

    public ArrayList<DiscoverTile> discover_tiles;
    
    /**
     * A malformed body or a failing tile is caught and printed; tiles added before the failure
     * stay in the list.
     */
    public void getFromJson (String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if(jsonResponse.has("discover_tiles")) {
                JSONArray jsonSongs = jsonResponse.getJSONArray("discover_tiles");
                parseSongs(jsonSongs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseSongs(JSONArray jsonArray) throws JSONException{ 
        if (discover_tiles == null) {
            discover_tiles = new ArrayList<DiscoverTile>();
        }
        for (int i=0; i<jsonArray.length(); i++) {
            DiscoverTile tile = DiscoverTile.getFromJson(jsonArray.getJSONObject(i));

            discover_tiles.add(tile);
        }
    }

    public int size() {
        return (discover_tiles == null) ? 0 : discover_tiles.size();
    }

    /**
     * pos must be in 0..size()-1.
     */
    public DiscoverTile get(int pos) {
        return discover_tiles.get(pos);
    }

    public void clear() {
        if (discover_tiles != null) {
            discover_tiles.clear();
        }
    }
}
