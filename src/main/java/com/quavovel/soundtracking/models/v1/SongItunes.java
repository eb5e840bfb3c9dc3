/*
 * Row of songs_itunes holding a song id with view and preview URLs, which SongST references as a
 * foreign field. Only id_orm has a setter here, and @JsonIgnore keeps it out of JSON mapping.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "songs_itunes")
public class SongItunes {
	
	@JsonIgnore
	@DatabaseField(id = true)
	Integer id_orm;

	@DatabaseField
	String song_id;
	@DatabaseField
	String view_url;
	@DatabaseField
	String preview_url;
	
	public String getSong_id() {
		return song_id;
	}
	public String getView_url() {
		return view_url;
	}
	public String getPreview_url() {
		return preview_url;
	}
	public Integer getId_orm() {
		return id_orm;
	}
	public void setId_orm(Integer id_orm) {
		this.id_orm = id_orm;
	}

}
