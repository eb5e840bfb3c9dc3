package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A comment on a post, one row of the post's comments collection.
 */
@DatabaseTable(tableName = "comments")
public class Comment {

    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id_orm;

    @DatabaseField
    String id;

    @DatabaseField
    String body;

    @DatabaseField
    String user_id;

    @DatabaseField
    Date created_at;

    /**
     * The post whose comments collection holds this row.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, columnName = "post_id")
    PostV1 post;
}
