/*
 * Wraps a single Spotify href string. It is parsed from JSON only when the "href" key is present
 * and is carried through Parcel as one string.
 */
package com.quavovel.soundtracking.models.v2.providers;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Spotify implements Parcelable {
  public static final Creator<Spotify> CREATOR = new Creator<Spotify>() {
    @Override
    public Spotify createFromParcel(Parcel source) {
      return new Spotify(source);
    }

    @Override
    public Spotify[] newArray(int size) {
      return new Spotify[size];
    }
  };
  public String href;

  public Spotify() {}

  public Spotify(Parcel in) {
    href = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(href);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static Spotify getFromJson(JSONObject json) throws JSONException {
    // Without "href" an object is still returned, with href null, so callers must check the field
    // rather than the object.
    Spotify spotify = new Spotify();

    // href
    if (json.has("href")) {
      spotify.href = json.getString("href");
    }

    return spotify;
  }
}
