/*
 * Turns a reaction in JSON into a Reaction with five text fields. The string overload parses the
 * text, unwraps an optional "reaction" envelope and calls the JSONObject overload, which copies
 * each present key. A helper also builds a local reaction from a post id, a reaction type and the
 * current user's id.
 */
package com.quavovel.soundtracking.models.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class Reaction {
    public String id;
    public String user_id;
    public String post_id;
    public String created_at;
    public String reaction_type;

    public Reaction() {}

    /**
     * JSON errors are caught here, so a reaction is always returned. Fields from the failing key
     * onward are left null.
     */
    public static Reaction getFromJson(JSONObject json) {
        Reaction reaction = new Reaction();

        try {

            if (json.has("id")) {
                reaction.id = json.getString("id");
            }

            if (json.has("user_id")) {
                reaction.user_id = json.getString("user_id");
            }

            if (json.has("post_id")) {
                reaction.post_id = json.getString("post_id");
            }

            if (json.has("created_at")) {
                reaction.created_at = json.getString("created_at");
            }

            if (json.has("reaction_type")) {
                reaction.reaction_type = json.getString("reaction_type");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return reaction;
    }

    /**
     * Returns null when the outer text is not valid JSON or the envelope is not an object.
     */
    public static Reaction getFromJson(String response_json_string) {
        Reaction reaction = null;

        try {

            JSONObject response_json = new JSONObject(response_json_string);
            if (response_json.has("reaction")) {
                response_json = response_json.getJSONObject("reaction");
            }

            reaction = Reaction.getFromJson(response_json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return reaction;

    }


    /**
     * id and created_at stay null because nothing here comes from the server.
     */
    public static Reaction getTemporaryReaction(String post_id, String reaction_type, String self_id) {
        Reaction tmp_reaction = new Reaction();
        tmp_reaction.user_id = self_id;
        tmp_reaction.post_id = post_id;
        tmp_reaction.reaction_type = reaction_type;

        return tmp_reaction;

    }

}
