/*
 * Holds one reaction read from server JSON: populate copies each of the four keys that is present
 * as a string, and the getters return them unchanged, with created_at kept as text.
 */
package com.quavovel.soundtracking.models.v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like or love on a post. reaction_type is "like" or "love".
 */
public class Reaction {

    String id;
    String user_id;
    String created_at;
    String reaction_type;

    /**
     * A missing key leaves its field as it was (null on a fresh object), so a second call
     * overwrites only the keys the new object has.
     */
    public void populate(JSONObject reactionObject) throws JSONException {
        if (reactionObject.has("id"))
            this.id = reactionObject.getString("id");
        if (reactionObject.has("user_id"))
            this.user_id = reactionObject.getString("user_id");
        if (reactionObject.has("created_at"))
            this.created_at = reactionObject.getString("created_at");
        if (reactionObject.has("reaction_type"))
            this.reaction_type = reactionObject.getString("reaction_type");
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getReactionType() {
        return reaction_type;
    }
}
