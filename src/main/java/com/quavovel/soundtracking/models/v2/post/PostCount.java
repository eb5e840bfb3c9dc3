/*
 * Holds four integer counters for a post, parsed from a JSON "counts" object and carried through
 * Parcel; a counter whose key is missing stays 0.
 */
package com.quavovel.soundtracking.models.v2.post;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCount implements Parcelable {
  public static final Creator<PostCount> CREATOR = new Creator<PostCount>() {
    @Override
    public PostCount createFromParcel(Parcel source) {
      return new PostCount(source);
    }

    @Override
    public PostCount[] newArray(int size) {
      return new PostCount[size];
    }
  };
  public int likes;
  public int loves;
  public int comments;
  public int views;

  public PostCount() {
  }

  public PostCount(Parcel in) {
    // These reads must follow the write order in writeToParcel (likes, loves, comments, views),
    // because Parcel values are positional.
    likes = in.readInt();
    loves = in.readInt();
    comments = in.readInt();
    views = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(likes);
    dest.writeInt(loves);
    dest.writeInt(comments);
    dest.writeInt(views);
  }

  public static PostCount getFromJson(JSONObject json) throws JSONException {
    PostCount count = new PostCount();

    // likes
    if (json.has("likes")) {
      // getInt throws a JSONException when the value can't be read as an int, and that ends the
      // whole count parse.
      count.likes = json.getInt("likes");
    }

    // loves
    if (json.has("loves")) {
      count.loves = json.getInt("loves");
    }

    // comments
    if (json.has("comments")) {
      count.comments = json.getInt("comments");
    }

    // views
    if (json.has("views")) {
      count.views = json.getInt("views");
    }

    return count;
  }
}
