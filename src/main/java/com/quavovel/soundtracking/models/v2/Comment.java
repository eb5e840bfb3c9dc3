/*
 * Turns a comment in server JSON into a Comment with four text fields. The string overload parses
 * the response, unwraps an optional "comment" envelope and passes the object to the JSONObject
 * overload. It returns null if parsing fails. getArrayFromJson runs that same JSONObject overload
 * on each element of an array.
 */
package com.quavovel.soundtracking.models.v2;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public String id;
    public String user_id;
    public String body;
    public String created_at;

    public Comment() {}

    /**
     * Each key is copied only when it is present, so an absent key leaves its field null.
     */
    public static Comment getFromJson(JSONObject json) throws JSONException {
        Comment comment = new Comment();

        if (json.has("id")) {
            comment.id = json.getString("id");
        }

        if (json.has("user_id")) {
            comment.user_id = json.getString("user_id");
        }

        if (json.has("body")) {
            comment.body = json.getString("body");
        }

        if (json.has("created_at")) {
            comment.created_at = json.getString("created_at");
        }

        return comment;


    }

    /**
     * Returns null instead of throwing when the text is not valid JSON or the envelope value is
     * not an object.
     */
    public static Comment getFromJson(String response_string) {
        Comment comment = null;

        try {

            JSONObject response_json = new JSONObject(response_string);

            if (response_json.has("comment"))
                response_json = response_json.getJSONObject("comment");

            comment = Comment.getFromJson(response_json);

        }catch (JSONException ex) {
            ex.printStackTrace();

        }

        return comment;

    }


    /**
     * Keeps element order. A non-object element throws, and then no list is returned.
     */
    public static CopyOnWriteArrayList<Comment> getArrayFromJson(JSONArray response_json) throws JSONException {
        CopyOnWriteArrayList<Comment> comments = new CopyOnWriteArrayList<Comment>();

        for (int i=0; i < response_json.length(); i++) {
            JSONObject json_comment = response_json.getJSONObject(i);
            comments.add(Comment.getFromJson(json_comment));

        }

        return comments;

    }


}
