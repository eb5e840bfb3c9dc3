/*
 * Models a post as public fields that are filled from JSON and moved between Android components
 * through Parcel. getFromJson(String) unwraps an optional "post" object and hands it to
 * getFromJson(JSONObject), which copies each key that is present and leaves the rest at their
 * defaults. writeToParcel and the Parcel constructor must keep the same field order, because
 * Parcel reads values back by position. The comments list is a CopyOnWriteArrayList, so
 * removeCommentWithId can remove entries while it iterates.
 */
package com.quavovel.soundtracking.models.v2.post;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavovel.soundtracking.models.v2.Comment;
import com.quavovel.soundtracking.models.v2.ImageUrl;
import com.quavovel.soundtracking.models.v2.Reaction;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable {
  public static final Creator<Post> CREATOR = new Creator<Post>() {
    @Override
    public Post createFromParcel(Parcel source) {
      return new Post(source);
    }

    @Override
    public Post[] newArray(int size) {
      return new Post[size];
    }
  };
  public String id;
  public String created_at;
  public String description;
  public String url;
  public String short_url;
  public String user_id;
  public String song_id;
  public String place_id;
  public String image_type;

  public ImageUrl image_urls;
  public PostCount count;
  public ArrayList<String> tagged_user_ids;
  public ArrayList<Reaction> reactions;
  public CopyOnWriteArrayList<Comment> comments;

  /**
   * The lists start empty rather than null, so a Post parsed from JSON without "tagged_user_ids",
   * "reactions" or "comments" still has lists that can be used.
   */
  public Post() {
    tagged_user_ids = new ArrayList<>();
    reactions = new ArrayList<Reaction>();
    comments = new CopyOnWriteArrayList<>();
  }

  /**
   * The lists are not read here, so a Post rebuilt from a Parcel has empty tagged_user_ids,
   * reactions and comments.
   */
  public Post(Parcel in) {
    // Calling this() first gives the rebuilt post its three empty lists before the other fields
    // are read.
    this();
    id = in.readString();
    created_at = in.readString();
    description = in.readString();
    url = in.readString();
    short_url = in.readString();
    user_id = in.readString();
    song_id = in.readString();
    place_id = in.readString();
    image_type = in.readString();
    // These two reads must stay in the same order as the writeParcelable calls; the class loaders
    // let Parcel find the ImageUrl and PostCount creators.
    image_urls = in.readParcelable(ImageUrl.class.getClassLoader());
    count = in.readParcelable(PostCount.class.getClassLoader());
  }

  public void removeCommentWithId(String id) {
    // The iterator walks a snapshot of the copy-on-write list, so remove() does not disturb the
    // loop. Every comment with a matching id is removed; for example, two comments with id "7"
    // both go.
    for(Comment comment : comments) {
      if (comment.id.equals(id)) {
        comments.remove(comment);
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must mirror the Parcel constructor exactly: nine strings, then image_urls,
    // then count.
    dest.writeString(id);
    dest.writeString(created_at);
    dest.writeString(description);
    dest.writeString(url);
    dest.writeString(short_url);
    dest.writeString(user_id);
    dest.writeString(song_id);
    dest.writeString(place_id);
    dest.writeString(image_type);
    dest.writeParcelable(image_urls, flags);
    dest.writeParcelable(count, flags);
  }

  public static Post getFromJson(String jsonString) {
    Post post = null;
    try {
      JSONObject json  = new JSONObject(jsonString);
      // Accepts both {"post": {...}} and a bare post object; when a top-level "post" key exists,
      // any keys beside it are ignored.
      if (json.has("post")) {
        json = json.getJSONObject("post");
      }
      post = getFromJson(json);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return post;
  }
  public static Post getFromJson(JSONObject json) throws JSONException {
    Post post = new Post();

    // id
    if (json.has("id")) {
      post.id = json.getString("id");
    }

    // created at
    if (json.has("created_at")) {
      post.created_at = json.getString("created_at");
    }

    // description
    if (json.has("description")) {
      post.description = json.getString("description");
    }

    // url
    if (json.has("url")) {
      post.url = json.getString("url");
    }

    // short url
    if (json.has("short_url")) {
      post.short_url = json.getString("short_url");
    }

    // user id
    if (json.has("user_id")) {
      post.user_id = json.getString("user_id");
    }

    // song id
    if (json.has("song_id")) {
      post.song_id = json.getString("song_id");
    }

    // place id
    if (json.has("place_id")) {
      post.place_id = json.getString("place_id");
    }

    // image type
    if (json.has("image_type")) {
      post.image_type = json.getString("image_type");
    }

    // image urls
    if (json.has("image_urls")) {
      post.image_urls = ImageUrl.getFromJson(json.getJSONObject("image_urls"));
    }

    // counts
    if (json.has("counts")) {
      post.count = PostCount.getFromJson(json.getJSONObject("counts"));
    }

    // tagged user ids
    if (json.has("tagged_user_ids")) {
      JSONArray jsonTaggedUserIds = json.getJSONArray("tagged_user_ids");
      // A present key replaces the constructor's empty list with a fresh one, so the list holds
      // only the JSON entries.
      post.tagged_user_ids = new ArrayList<>();
      for (int i=0; i<jsonTaggedUserIds.length(); ++i) {
        post.tagged_user_ids.add(jsonTaggedUserIds.getString(i));
      }
    }

    // reactions
    if (json.has("reactions")) {
      JSONArray jsonReactions = json.getJSONArray("reactions");
      post.reactions = new ArrayList<Reaction>();
      for (int i=0; i<jsonReactions.length(); ++i) {
        JSONObject jsonReaction = jsonReactions.getJSONObject(i);
        post.reactions.add(Reaction.getFromJson(jsonReaction));
      }
    }

    // comments
    if (json.has("comments")) {
      post.comments = Comment.getArrayFromJson(json.getJSONArray("comments"));
    }

    return post;
  }
}
