package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A love on a post, one row of the post's loves collection.
 */
@DatabaseTable(tableName = "loves")
public class Love {

    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id_orm;

    @DatabaseField
    String id;

    @DatabaseField
    String user_id;

    @DatabaseField
    Date created_at;

    /**
     * The post whose loves collection holds this row.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, columnName = "post_id")
    PostV1 post;
}
