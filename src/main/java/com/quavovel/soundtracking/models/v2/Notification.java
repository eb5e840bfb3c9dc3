/*
 * Builds Notification objects from server JSON, either from a single-object string that may carry
 * a "notification" envelope or from an array. The JSONObject overload reads each present key. It
 * hands the "comment" value, as text, to Comment's string parser. It also offers a helper that
 * assembles a local Reaction from a post id, a reaction type and the current user's id.
 */
package com.quavovel.soundtracking.models.v2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    public String id;
    public String created_at;
    public String message_template;
    public String message;
    public String action;
    public String actor_id;
    public String post_id;
    public Comment comment;


    public Notification() {}

    /**
     * Catches JSON errors itself. If a failure happens part-way, the notification is still
     * returned, with the fields read before the failing key set and the rest null.
     */
    public static Notification getFromJson(JSONObject json) {
        Notification notification = new Notification();

        try {

            if (json.has("id")) {
                notification.id = json.getString("id");
            }

            if (json.has("created_at")) {
                notification.created_at = json.getString("created_at");
            }

            if (json.has("message_template")) {
                notification.message_template = json.getString("message_template");
            }

            if (json.has("message")) {
                notification.message = json.getString("message");
            }

            if (json.has("action")) {
                notification.action = json.getString("action");
            }

            if (json.has("actor_id")) {
                notification.actor_id = json.getString("actor_id");
            }

            if (json.has("post_id")) {
                notification.post_id = json.getString("post_id");
            }

            if (json.has("comment")) {
                // The comment value is taken as its JSON text and parsed again. Comment's string
                // parser returns null if that text is not a JSON object.
                notification.comment = Comment.getFromJson(json.getString("comment"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return notification;
    }

    /**
     * Returns null only when the outer text cannot be parsed or the envelope is not an object.
     */
    public static Notification getFromJson(String response_json_string) {
        Notification notification = null;

        try {

            JSONObject response_json = new JSONObject(response_json_string);
            if (response_json.has("notification")) {
                response_json = response_json.getJSONObject("notification");
            }

            notification = Notification.getFromJson(response_json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return notification;

    }


    /**
     * Sets only the user, post and type. id and created_at stay null because nothing here comes
     * from the server.
     */
    public static Reaction getTemporaryReaction(String post_id, String reaction_type, String self_id) {
        Reaction tmp_reaction = new Reaction();
        tmp_reaction.user_id = self_id;
        tmp_reaction.post_id = post_id;
        tmp_reaction.reaction_type = reaction_type;

        return tmp_reaction;

    }

    /**
     * Appends items in array order. Only a non-object element throws, since the per-item parser
     * catches its own errors.
     */
    public static ArrayList<Notification> getArrayFromJson(JSONArray response_json) throws JSONException {
        ArrayList<Notification> notifications = new ArrayList<Notification>();

        for (int i=0; i < response_json.length(); i++) {
            JSONObject json_comment = response_json.getJSONObject(i);
            notifications.add(Notification.getFromJson(json_comment));

        }

        return notifications;

    }


}
