/*
 * Caches a list of posts in the posts_st_list table as raw JSON text, with an optional query and
 * the time it was fetched. isExpired tells whether the entry is older than its limit. The posts
 * list has no column, so it is not restored from the database.
 */
package com.quavovel.soundtracking.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "posts_st_list")
public class PostSTList {

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private int id;
    public int getId() {
        return id;
    }

    @JsonIgnore
    @DatabaseField
    String postsJSON;
    public String getPostsJSON() {
        return postsJSON;
    }
    public void setPostsJSON(String postsJSON) {
        this.postsJSON = postsJSON;
    }

    ArrayList<PostV1> posts;
    public ArrayList<PostV1> getPosts() {
        return posts;
    }

    public PostSTList() {    }

    /**
     * Builds an entry with no query, so query stays null.
     */
    public PostSTList(String json, long query_time_ms) {
        this.postsJSON = json;
        this.query_time_ms = query_time_ms;
    }

    @JsonIgnore
    public static final String QUERY_FIELD_NAME = "query";
    @JsonIgnore
    @DatabaseField
    String query;

    public PostSTList(String json, String query, long query_time_ms) {
        this.query = query;
        this.postsJSON = json;
        this.query_time_ms = query_time_ms;

    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @JsonIgnore
    @DatabaseField
    long query_time_ms;

    public long getQuery_time_ms() {
        return query_time_ms;
    }

    public void setQuery_time_ms(long query_time_ms) {
        this.query_time_ms = query_time_ms;
    }

    // if it's more than three hours old we say it's expired
    public boolean isExpired() {
        // 10800000 ms is 3 × 60 × 60 × 1000. Because the test is >=, an entry fetched at time t
        // counts as expired from exactly t + 10800000.
        return System.currentTimeMillis() >=
                query_time_ms + 10800000L;
    }


}
