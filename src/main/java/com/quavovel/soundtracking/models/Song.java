/*
 * Parses one song from a server JSON object and turns it into an Intent whose extras carry its
 * iTunes, artwork, server id and optional rdio fields to the creation flow.
 */
package com.quavovel.soundtracking.models;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** model for a song
 * used during creation flow.
 */
public class Song {
	public String iTunesArtistName;
	public String iTunesTrackName;
	public String iTunesArtistId;
	public String artworkUrl;
	public String songID;
	public String rdioTrackID;
	public String rdioUrl;
	public String iTunesPreviewUrl;
	public String iTunesTrackUrl;
	public String iTunesTrackId;
	
	/**
	 * Extra keys written by returnTrackToCreate; kSTRdioTrackID and embed_url are set only when
	 * the song has rdio data.
	 */
	public static String[] songMatchConstants = {"itunes_artist_name",
    			"itunes_preview_url", "itunes_track_url", 
    			"itunes_track_id", "itunes_track_name",
    			"kSTRdioTrackID", "embed_url", "kSTSongID",
    			"image"};
	
	/**
	 * Requires id, artist_display_name, name, artwork_url and an itunes object with preview_url,
	 * view_url and song_id; any missing key makes getString or getJSONObject throw JSONException.
	 */
	public Song(JSONObject song) throws JSONException {
		songID = song.getString("id");
		iTunesArtistName = song.getString("artist_display_name");
		iTunesTrackName = song.getString("name");
		artworkUrl = song.getString("artwork_url");
		
		// rdio is optional: a missing key or a JSON null leaves rdioTrackID and rdioUrl null.
		if (song.has("rdio")
				&& song.get("rdio") != JSONObject.NULL) {
			rdioTrackID = song.getJSONObject("rdio").getString("key");
			rdioUrl = song.getJSONObject("rdio").getString("short_url");
		}
		
		JSONObject itunesSong = song.getJSONObject("itunes");
		iTunesPreviewUrl = itunesSong.getString("preview_url");
		iTunesTrackUrl = itunesSong.getString("view_url");
		iTunesTrackId = itunesSong.getString("song_id");
	}
	
	public static Intent returnTrackToCreate(JSONObject singleTrack) throws JSONException {
		
		// A JSONException from parsing propagates before any Intent is built.
		Song sSong = new Song(singleTrack);
		
		Intent i = new Intent();
		i.putExtra("itunes_artist_name", sSong.iTunesArtistName);
		i.putExtra("itunes_preview_url", sSong.iTunesPreviewUrl);
		i.putExtra("itunes_track_url", sSong.iTunesTrackUrl);
		i.putExtra("itunes_track_id", sSong.iTunesTrackId);
		i.putExtra("itunes_track_name", sSong.iTunesTrackName);
		i.putExtra("image", sSong.artworkUrl);
		
		if (sSong.rdioTrackID != null) {
			i.putExtra("kSTRdioTrackID", sSong.rdioTrackID);
			i.putExtra("embed_url", sSong.rdioUrl);
		}
		
		i.putExtra("kSTSongID", sSong.songID);
		
		return i;
	}
}
