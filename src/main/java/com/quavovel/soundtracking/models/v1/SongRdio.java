/*
 * Row of songs_rdio holding an embed URL, key and short URL, which SongST references as a foreign
 * field. Its key column is named id and, unlike the other song tables, has no @JsonIgnore.
 */
package com.quavovel.soundtracking.models.v1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "songs_rdio")
public class SongRdio {	
	
	@DatabaseField(id = true)
	Integer id;
	@DatabaseField
	String embed_url;
	@DatabaseField
	String key;
	@DatabaseField
	String short_url;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getEmbed_url() {
		return embed_url;
	}
	public String getKey() {
		return key;
	}
	public String getShort_url() {
		return short_url;
	}
	
}
