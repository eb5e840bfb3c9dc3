/*
 * Maps one row of the auths table, tying provider and profile data to a User, and exposes its
 * columns through getters. Only id_orm can be set from outside; every other column is only read
 * here.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "auths")
public class Auth {

    /**
     * Primary key of the local table. It is assigned rather than generated, so it must be set
     * before the row is created, and Jackson leaves it out of JSON.
     */
    @DatabaseField(id = true)
    @JsonIgnore
    Integer id_orm;

    /**
     * Stored in a user_id column. foreignAutoRefresh makes ORMLite load the full User whenever an
     * Auth is read.
     */
    @DatabaseField(foreign = true, columnName="user_id", foreignAutoRefresh = true)
    User user;

    @DatabaseField
    String id;
    public String getId() {
        return id;
    }

    public Integer getId_orm() {
        return id_orm;
    }

    public void setId_orm(Integer id_orm) {
        this.id_orm = id_orm;
    }


    @DatabaseField
    String uid;
    public String getUid() {
        return uid;
    }

    @DatabaseField
    Date created_at;
    public Date getCreated_at() {
        return created_at;
    }

    @DatabaseField
    Date updated_at;
    public Date getUpdated_at() {
        return updated_at;
    }

    @DatabaseField
    String provider;
    public String getProvider() {
        return provider;
    }

    @DatabaseField
    Boolean is_public;
    public Boolean getIs_public() {
        return is_public;
    }

    @DatabaseField
    String name;
    public String getName() {
        return name;
    }


    @DatabaseField
    String nickname;
    public String getNickname() {
        return nickname;
    }


    @DatabaseField
    String profile_url;
    public String getProfile_url() {
        return profile_url;
    }
}
