/*
 * Builds post records that hold an id and two image URLs from JSON, either one object at a time or
 * from a whole array; a key that is absent leaves its field null.
 */
package com.quavovel.soundtracking.models.v2.other;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramPost {
  public String id;
  public String picture;
  public String thumbnail;

  public InstagramPost() { }

  public static InstagramPost getFromJson(JSONObject json) throws JSONException {
    InstagramPost post = new InstagramPost();

    // id
    if (json.has("id")) {
      post.id = json.getString("id");
    }

    // images
    if (json.has("images")) {
      JSONObject json_images = json.getJSONObject("images");
      // Once "images" exists, both "standard_resolution" and "low_resolution" must also exist with
      // a "url", or getJSONObject/getString throws and the whole post fails to parse.
      post.picture   = json_images.getJSONObject("standard_resolution").getString("url");
      post.thumbnail = json_images.getJSONObject("low_resolution").getString("url");
    }

    return post;
  }

  public static ArrayList<InstagramPost> getArrayFromJson(JSONArray json) throws JSONException {
    ArrayList<InstagramPost> posts = new ArrayList<>();
    // One bad element throws out of the loop, so no partial list is ever returned; an empty array
    // gives an empty list.
    for (int i=0; i<json.length(); ++i) {
      JSONObject instagram_post = json.getJSONObject(i);
      posts.add(getFromJson(instagram_post));
    }
    return posts;
  }
}
