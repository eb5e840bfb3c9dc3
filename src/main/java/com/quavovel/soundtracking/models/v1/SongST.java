/*
 * Deprecated song model stored in songs_st, with optional foreign links to SongItunes and SongRdio
 * rows. Alongside the persisted columns it carries playback UI state: a progress circle plus
 * playing, paused and buffering flags. That state is neither a column nor part of JSON, and
 * SongSTList.clearAllPlaying resets the playing and paused flags. The album thumbnail and release
 * year are derived with fallbacks when their sources are missing.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavovel.soundtracking.ui.ProgressCircle;

import java.util.Date;

@Deprecated
@DatabaseTable(tableName ="songs_st")
public class SongST {
	
	@JsonIgnore
	@DatabaseField(id = true)	
	Integer id_orm;

	@DatabaseField
	String id; 

	@DatabaseField
	String artist_display_name;
	@DatabaseField
	String name;
	@DatabaseField
	String artwork_url;
	
	/**
	 * As foreign fields, only the referenced row's key is stored. Without auto-refresh, a loaded
	 * SongST gets a referenced object with only that key filled.
	 */
	@DatabaseField(canBeNull = true, foreign = true)
	SongItunes itunes;
	@DatabaseField(canBeNull = true, foreign = true)
	SongRdio rdio;
	@DatabaseField
	String album_art_thumb;
	/**
	 * Not a database column, so it is empty after loading from the database.
	 */
	ImageThumbs album_art_urls;
	@DatabaseField
	String album_name;
	@DatabaseField
	Date release_date;
	
	@JsonIgnore
	ProgressCircle progCirc;
	@JsonIgnore
	Boolean is_playing = false;
	@JsonIgnore
	Boolean is_paused = false;
	@JsonIgnore
	Boolean is_buffering = false;
	
	/**
	 * Only thumb is read, by getAlbum_art_thumb; large is never read in this class.
	 */
	public class ImageThumbs {
		public String large;
		public String thumb;
		public String getImageThumb() {
			return thumb;
		}
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getId_orm() {
		return id_orm;
	}
	public void setId_orm(Integer id_orm) {
		this.id_orm = id_orm;
	}
	public String getArtist_display_name() {
		return artist_display_name;
	}
	public void setArtist_display_name(String artist_display_name) {
		this.artist_display_name = artist_display_name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getArtwork_url() {
		return artwork_url;
	}
	public void setArtwork_url(String artwork_url) {
		this.artwork_url = artwork_url;
	}
	public SongItunes getItunes() {
		return itunes;
	}
	public SongRdio getRdio() {
		return rdio;
	}
	public String getAlbum_name() {
		return album_name;
	}
	public Date getRelease_date() {
		return release_date;
	}
	public ProgressCircle getProgCirc() {
		return progCirc;
	}

	public void setProgCirc(ProgressCircle progCirc) {
		this.progCirc = progCirc;
	}

	/**
	 * Reads the nested album_art_urls, not the album_art_thumb column. Returns "" whenever
	 * album_art_urls is null.
	 */
	public String getAlbum_art_thumb() {
		if(album_art_urls != null) {
			return album_art_urls.getImageThumb();
		}
		return "";	
	}
	
	public int getRelease_year() {
		if(release_date != null) {
			// Date.getYear counts years from 1900, so adding 1900 gives the calendar year. A null
			// date gives 0.
			return (1900+release_date.getYear());
		}
		return 0;
	}

	public Boolean isBuffering() {
		return is_buffering;
	}

	public void setIsBuffering(Boolean is_buffering) {
		this.is_buffering = is_buffering;
	}
	
	public Boolean isPlaying() {
		return is_playing;
	}

	public void setIsPlaying(Boolean is_playing) {
		this.is_playing = is_playing;
	}
	public Boolean isPaused() {
		return is_paused;
	}

	public void setIsPaused(Boolean is_paused) {
		this.is_paused = is_paused;
	}
	
	/**
	 * Checks only for null, so an empty artwork_url still counts as artwork, unlike
	 * SongGN.hasArtwork.
	 */
	public boolean hasArtwork() {
		if(artwork_url != null) {
			return true;
		}
		return false;
	}
	
	public boolean hasArtistAndTrack() {
		if(artist_display_name == null || name == null) {
			return false;
		}
		return true;
	}

}
