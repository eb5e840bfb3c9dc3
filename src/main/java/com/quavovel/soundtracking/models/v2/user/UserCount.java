/*
 * Holds eight integer counters for a user, read from a JSON "counts" object and carried through
 * Parcel; any counter whose key is missing stays 0.
 */
package com.quavovel.soundtracking.models.v2.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCount implements Parcelable {
  public int likes;
  public int likes_received;
  public int followers;
  public int followees;
  public int posts;
  public int popular_posts;
  public int comments;
  public int reactions;

  public static final Creator<UserCount> CREATOR = new Creator<UserCount>() {
    @Override
    public UserCount createFromParcel(Parcel source) {
      return new UserCount(source);
    }

    @Override
    public UserCount[] newArray(int size) {
      return new UserCount[size];
    }
  };

  public UserCount() {
  }

  /**
   * The Parcel order is likes, likes_received, comments, then followers, followees, posts,
   * popular_posts, reactions, which differs from the order the fields are declared in.
   * writeToParcel uses the same order, and both must change together, or values land in the wrong
   * fields.
   */
  public UserCount(Parcel in) {
    likes          = in.readInt();
    likes_received = in.readInt();
    comments       = in.readInt();
    followers      = in.readInt();
    followees      = in.readInt();
    posts          = in.readInt();
    popular_posts  = in.readInt();
    reactions      = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This mirrors the constructor's read order; a new counter has to be added at the same
    // position in both methods.
    dest.writeInt(likes);
    dest.writeInt(likes_received);
    dest.writeInt(comments);
    dest.writeInt(followers);
    dest.writeInt(followees);
    dest.writeInt(posts);
    dest.writeInt(popular_posts);
    dest.writeInt(reactions);
  }

  public static UserCount getFromJson(JSONObject json) throws JSONException {
    UserCount count = new UserCount();

    // likes
    if (json.has("likes")) {
      // A present key whose value can't be read as an int makes getInt throw. That stops this
      // parse and, when called from User.getFromJson, the whole user parse.
      count.likes = json.getInt("likes");
    }

    // likes received
    if (json.has("likes_received")) {
      count.likes_received = json.getInt("likes_received");
    }

    // comments
    if (json.has("comments")) {
      count.comments = json.getInt("comments");
    }

    // followers
    if (json.has("followers")) {
      count.followers = json.getInt("followers");
    }

    // followees
    if (json.has("followees")) {
      count.followees = json.getInt("followees");
    }

    // posts
    if (json.has("posts")) {
      count.posts = json.getInt("posts");
    }

    // popular posts
    if (json.has("popular_posts")) {
      count.popular_posts = json.getInt("popular_posts");
    }

    // reactions
    if (json.has("reactions")) {
      count.reactions = json.getInt("reactions");
    }

    return count;
  }
}
