/*
 * Holds one song's metadata copied from a search response and persists it with ORMLite into
 * songs_gn. The response constructor fills every column except id_orm, which nothing here assigns
 * except setId_orm. The genre descriptors and the id list are stored as Java-serialized columns.
 * Cover art bytes are kept in memory only. stringifyISRCs turns the ids that getISRCs collected
 * into a query-string fragment.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixdavan.mmid.MobileSDK.GNDescriptor;
import com.ixdavan.mmid.MobileSDK.GNLinkData;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavovel.soundtracking.util.Logger;

import java.util.ArrayList;

/**
 * Song built from a Ixdavan search response and stored in songs_gn. id_orm is the table key, and
 * id holds the response's track id.
 */
@DatabaseTable(tableName = "songs_gn")
public class SongGN {

	/**
	 * Declared with id = true rather than generatedId, so ORMLite will not fill it on insert.
	 */
	@JsonIgnore@DatabaseField(id = true)
	Integer id_orm;
	
	@DatabaseField
	String id;
	@DatabaseField
	String album_title;
	@DatabaseField
	String artist;
	/**
	 * ORMLite writes this column with Java serialization, so the array and its element type must
	 * stay serializable for rows to be read back.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	GNDescriptor[] genre;
	@DatabaseField
	String track;
	@DatabaseField
	String release_year;
	@DatabaseField
	int track_num;
	/**
	 * Despite the name, this holds only the link ids whose source is "appletrackid", as picked by
	 * getISRCs.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	ArrayList<String> isrcs;
	@DatabaseField
	String cover_art;
	
	/* raw cover art image bytes, not persisted */
	byte[] cover_art_image_data;

    public SongGN() {

    }

	/**
	 * When the response has no cover art, cover_art becomes "" rather than null and
	 * cover_art_image_data stays null.
	 */
	public SongGN(GNSearchResponse g) {
		this.id = g.getTrackId();
		this.album_title = g.getAlbumTitle();
		this.artist = g.getArtist();
		this.cover_art = "";
		if(g.getCoverArt() != null) {
			this.cover_art = g.getCoverArt().getUrl();
		}
		this.genre = g.getAlbumGenre();
		// getISRCs loops over the array without a null check, so a response whose track link data
		// is null throws NullPointerException here.
		this.isrcs = getISRCs(g.getTrackLinkData());
		this.release_year = g.getAlbumReleaseYear();
		this.track = g.getTrackTitle();
		this.track_num = g.getTrackNumber();
		if(g.getCoverArt() != null) {
            this.cover_art_image_data = g.getCoverArt().getData();
        }
	}

	
	public Integer getId_orm() {
		return id_orm;
	}
	public void setId_orm(Integer id_orm) {
		this.id_orm = id_orm;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getAlbum_title() {
		return album_title;
	}
	public void setAlbum_title(String album_title) {
		this.album_title = album_title;
	}
	public String getTrack() {
		return track;
	}
	public void setTrack(String track) {
		this.track = track;
	}
	/**
	 * Maps to release_year, so this returns the year string taken from the response, not a full
	 * date.
	 */
	public String getRelease_date() {
		return release_year;
	}
	public void setRelease_date(String release_date) {
		this.release_year = release_date;
	}
	public GNDescriptor[] getGenre() {
		return genre;
	}
	public void setGenre(GNDescriptor[] genre) {
		this.genre = genre;
	}
	public int getTrack_num() {
		return track_num;
	}
	public void setTrack_num(int track_num) {
		this.track_num = track_num;
	}
	public ArrayList<String> getIsrcs() {
		return isrcs;
	}
	public void setIsrcs(ArrayList<String> isrcs) {
		this.isrcs = isrcs;
	}
	public String getCover_art() {
		return cover_art;
	}
	public void setCover_art(String cover_art) {
		this.cover_art = cover_art;
	}
	public byte[] getCover_art_image_data() {
		return cover_art_image_data;
	}
	public void setCover_art_image_data(byte[] cover_art_image_data) {
		this.cover_art_image_data = cover_art_image_data;
	}

	//builds a query-string fragment listing the iTunes song ids
	public String stringifyISRCs() {
		// Starts empty, so a null or empty isrcs list yields "".
		String qsiTunesIDs = "";

		if(isrcs != null) {
			for(String id : isrcs) {
				// Ids are appended as-is. For example, ["11","22"] gives
				// "&itunes_song_ids[]=11&itunes_song_ids[]=22".
				qsiTunesIDs += "&itunes_song_ids[]=" + id;
			}
		}
		
		return qsiTunesIDs;
	}

	/**
	 * First logs every link, then keeps the ids of links whose source equals "appletrackid"
	 * exactly, which is a case-sensitive match. Input order and duplicates are preserved, and a
	 * result with no matches is an empty list, not null.
	 */
	private ArrayList<String> getISRCs(GNLinkData[] linkDataArray) {
		for(GNLinkData linkData : linkDataArray) {
			Logger.d("SongGN","found linkData with id: " + linkData.getId() + " and source: " + linkData.getSource());
			
		}
		
		ArrayList<String> isrctmp = new ArrayList<String>();
		
		Logger.d("SongGN","GNLinkData has length: " + linkDataArray.length);
		for(GNLinkData link : linkDataArray) {
			if(link.getSource().equals("appletrackid")) {
				Logger.d("SongGN","found ISRC:"+link.getId());
				isrctmp.add(link.getId());
			}
			
		}
		return isrctmp;
	}

    /**
     * True only for a non-null, non-empty cover_art, so the empty string the constructor sets when
     * there is no cover art gives false.
     */
    public Boolean hasArtwork() {
        return this.cover_art != null && !this.cover_art.isEmpty() ? true : false;
    }

}
