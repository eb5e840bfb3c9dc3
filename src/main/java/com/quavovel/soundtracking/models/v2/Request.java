/*
 * Maps request records in JSON onto Request objects with six text fields, either one object at a
 * time or a whole array. The single-object parser throws JSONException instead of catching it. So
 * the list builder stops at the first bad element and returns no partial list.
 */
package com.quavovel.soundtracking.models.v2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public String id;
    public String user_id;
    public String requester_id;
    public String post_id;
    public String created_at;
    public String updated_at;

    public Request() {}

    /**
     * Each key is copied only when it is present. An absent key leaves its field null.
     */
    public static Request getFromJson(JSONObject json) throws JSONException {
        Request request = new Request();

        if (json.has("id")) {
            request.id = json.getString("id");
        }

        if (json.has("user_id")) {
            request.user_id = json.getString("user_id");
        }

        if (json.has("requester_id")) {
            request.requester_id = json.getString("requester_id");
        }

        if (json.has("post_id")) {
            request.post_id = json.getString("post_id");
        }

        if (json.has("created_at")) {
            request.created_at = json.getString("created_at");
        }

        if (json.has("updated_at")) {
            request.updated_at = json.getString("updated_at");
        }


        return request;


    }


    /**
     * Keeps the array's order. An empty array gives an empty list.
     */
    public static ArrayList<Request> getArrayFromJson(JSONArray response_json) throws JSONException {
        ArrayList<Request> requests = new ArrayList<Request>();

        for (int i=0; i < response_json.length(); i++) {
            JSONObject json_comment = response_json.getJSONObject(i);
            requests.add(Request.getFromJson(json_comment));

        }

        return requests;

    }


}
