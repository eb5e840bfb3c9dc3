package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One entry of the older activity feed: a user acted (action) on a subject.
 */
@DatabaseTable(tableName = "activities")
public class Activities {

    @JsonIgnore
    @DatabaseField(id = true)
    Integer id_orm;

    @DatabaseField
    String id;

    @DatabaseField
    String action;

    @DatabaseField
    Date created_at;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    User user;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Subject subject;
}
