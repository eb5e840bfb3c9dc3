/*
 * Reads an error from a server response. The string overload parses the text, unwraps an optional
 * "error" envelope and passes it to the JSONObject overload, which copies "type" and "description"
 * when they are present.
 */
package com.quavovel.soundtracking.models.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class  Error {
    public String type;
    public String description;

    /**
     * A type value that callers can compare against to detect a missing resource.
     */
    public static final String ERROR_TYPE_NOT_FOUND = "not_found";

    /**
     * Returns null when the text is not valid JSON.
     */
    public static Error getFromJson(String response_string) {
        Error error = null;
        try {

            JSONObject response_json = new JSONObject(response_string);
            if (response_json.has("error"))
                response_json = response_json.getJSONObject("error");

            error = Error.getFromJson(response_json);


        }catch (JSONException ex) {
            ex.printStackTrace();
        }

        return error;
    }

    public static Error getFromJson(JSONObject json) throws JSONException {
        Error error = new Error();

        if (json.has("type")) {
            error.type = json.getString("type");
        }

        if (json.has("description")) {
            error.description = json.getString("description");
        }

        return error;

    }

}
