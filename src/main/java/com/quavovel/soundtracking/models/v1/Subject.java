package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * What an activity is about, for example a post; type names the kind and id the server's id.
 */
@DatabaseTable(tableName = "subjects")
public class Subject {

    @JsonIgnore
    @DatabaseField(id = true)
    Integer id_orm;

    @DatabaseField
    String id;

    @DatabaseField
    String type;
}
