/*
 * Carries a song's iTunes id and two URLs as three strings, parsed from JSON and passed through
 * Parcel; getFromJson leaves any missing key's field null.
 */
package com.quavovel.soundtracking.models.v2.providers;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Itunes implements Parcelable {
  public static final Creator<Itunes> CREATOR = new Creator<Itunes>() {
    @Override
    public Itunes createFromParcel(Parcel source) {
      return new Itunes(source);
    }

    @Override
    public Itunes[] newArray(int size) {
      return new Itunes[size];
    }
  };
  public String song_id;
  public String view_url;
  public String preview_url;

  public Itunes() {}

  public Itunes(Parcel in) {
    // The order song_id, view_url, preview_url must match writeToParcel, because Parcel reads
    // values back by position.
    song_id     = in.readString();
    view_url    = in.readString();
    preview_url = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(song_id);
    dest.writeString(view_url);
    dest.writeString(preview_url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static Itunes getFromJson(JSONObject json) throws JSONException {
    // Each key is checked with has() first, so an object with none of the keys still yields an
    // Itunes with all fields null.
    Itunes itunes = new Itunes();

    // song_id
    if (json.has("song_id")) {
      itunes.song_id = json.getString("song_id");
    }

    // view_url
    if (json.has("view_url")) {
      itunes.view_url = json.getString("view_url");
    }

    // preview_url
    if (json.has("preview_url")) {
      itunes.preview_url = json.getString("preview_url");
    }

    return itunes;
  }
}
