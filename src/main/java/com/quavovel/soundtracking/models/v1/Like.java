package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A like on a post, one row of the post's likes collection.
 */
@DatabaseTable(tableName = "likes")
public class Like {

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
     * The post whose likes collection holds this row.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, columnName = "post_id")
    PostV1 post;
}
