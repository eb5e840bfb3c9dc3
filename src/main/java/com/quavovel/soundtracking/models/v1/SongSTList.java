/*
 * Caches one search query's result in songs_st_list, keeping the raw JSON of the songs together
 * with the query string and the time it was made. An entry counts as expired three hours after
 * query_time_ms. The songs list is not a column and is not set in this class. clearAllPlaying
 * needs it to be non-null.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName ="songs_st_list")
public class SongSTList {
	
	/**
	 * generatedId lets ORMLite assign this key on insert.
	 */
	@JsonIgnore
	@DatabaseField(generatedId = true)
	private int id;
	
	ArrayList<SongST> songs;
	
	@JsonIgnore
	@DatabaseField
	String songsJSON; 
	
	/**
	 * Matches the query field's name, which ORMLite uses as the column name by default, so lookups
	 * by query can use this constant.
	 */
	@JsonIgnore
	public static final String QUERY_FIELD_NAME = "query";
	@JsonIgnore
	@DatabaseField
	String query;
	
	@DatabaseField
	long query_time_ms;
	
	public SongSTList() {}
	
	public SongSTList(String songsJSON, String query, long query_time_ms) {
		this.query = query;
		this.songsJSON = songsJSON;
		this.query_time_ms = query_time_ms;
	}

	public int getId() {
		return id;
	}
	
	public ArrayList<SongST> getSongs() {
		return songs;
	}
	
	public String getSongsJSON() {
		return songsJSON;
	}
	
	public void setSongsJSON(String songsJSON) {
		this.songsJSON = songsJSON;
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	public long getQuery_time_ms() {
		return query_time_ms;
	}

	public void setQuery_time_ms(long query_time_ms) {
		this.query_time_ms = query_time_ms;
	}
	
	public boolean isExpired() { //3hr expiration time
		long cTime = System.currentTimeMillis();
		//if current time is 3hrs or more past 'query time' then return true
		if(cTime >= (query_time_ms + (3*60*60*1000))) {
			return true;
		} else {
			return false;
		}
	}

	//utility function to clear all playing and paused flags
	public void clearAllPlaying() {
		// Throws NullPointerException if songs was never set. is_buffering is left untouched.
		for(int x=0;x < songs.size();x++) {
			songs.get(x).setIsPlaying(false);
			songs.get(x).setIsPaused(false);
		}
	}

}
