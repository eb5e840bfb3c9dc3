/*
 * Reads paging state from JSON. It accepts both bound-based cursors and page-numbered responses,
 * mapping the page-numbered form onto lower_bound.
 */
package com.quavovel.soundtracking.models.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class Pagination {
    public String lower_bound;
    public String upper_bound;
    public String next_position;

    public Pagination() {}

    public static Pagination getFromJson(JSONObject json) throws JSONException {
        Pagination pagination = new Pagination();

        if (json.has("upper_bound")) {
            pagination.upper_bound = json.getString("upper_bound");
        }

        if (json.has("lower_bound")) {
            pagination.lower_bound = json.getString("lower_bound");
        } else if (json.has("current_page") && json.has("is_last_page")) {
            boolean is_last_page = json.getBoolean("is_last_page");
            if (!is_last_page) {
                pagination.lower_bound = String.valueOf(json.getInt("current_page") + 1);
            }
        }

        if (json.has("next_position")) {
            pagination.next_position = json.getString("next_position");
        }


        return pagination;
    }

}
