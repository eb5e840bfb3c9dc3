/*
 * Builds or updates the logged-in user's state from JSON: followed user ids go into a list, and
 * reactions go into a map keyed by post id.
 */
package com.quavovel.soundtracking.models.v2.user;

import com.quavovel.soundtracking.models.v2.Reaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Holds data about the currently logged in user
// For example, followed user ids.
public class CurrentUser {
  public LinkedHashMap<String, Reaction> reactions;
  public ArrayList<String> followed_user_ids;

  public CurrentUser() {
    reactions = new LinkedHashMap<>();
    followed_user_ids = new ArrayList<>();
  }

  public static CurrentUser getFromJson(JSONObject json) throws JSONException {
    return getFromJson(json, null);
  }

  /**
   * Passing an existing user merges into it instead of replacing it. Ids are appended, so an id
   * sent twice appears twice. A reaction for a post id already in the map replaces the old one but
   * keeps that key's original insertion position.
   */
  public static CurrentUser getFromJson(JSONObject json, CurrentUser user) throws JSONException {
    CurrentUser current_user = user;
    if (current_user == null)
      current_user = new CurrentUser();

    if (json.has("followed_user_ids")) {
      JSONArray json_array = json.getJSONArray("followed_user_ids");
      for (int i=0; i<json_array.length(); ++i) {
        current_user.followed_user_ids.add(json_array.getString(i));
      }
    }

    if (json.has("reactions")) {
      JSONArray json_reactions = json.getJSONArray("reactions");
      for (int i=0; i<json_reactions.length(); ++i) {
        Reaction reaction = Reaction.getFromJson(json_reactions.getJSONObject(i));
        // For example, two reactions with post_id "p1" leave one entry holding the later reaction.
        current_user.reactions.put(reaction.post_id, reaction);
      }
    }

    return current_user;
  }
}
