/*
 * Holds three Rdio strings (an embed URL, a key and a short URL) that are read from JSON and
 * written to Parcel; an absent JSON key leaves its field null.
 */
package com.quavovel.soundtracking.models.v2.providers;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Rdio implements Parcelable {
  public static final Creator<Rdio> CREATOR = new Creator<Rdio>() {
    @Override
    public Rdio createFromParcel(Parcel source) {
      return new Rdio(source);
    }

    @Override
    public Rdio[] newArray(int size) {
      return new Rdio[size];
    }
  };
  public String embed_url;
  public String key;
  public String short_url;

  public Rdio() {}

  public Rdio(Parcel in) {
    // Parcel reads are positional, so this order (embed_url, key, short_url) must match the writes
    // in writeToParcel.
    embed_url = in.readString();
    key       = in.readString();
    short_url = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(embed_url);
    dest.writeString(key);
    dest.writeString(short_url);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static Rdio getFromJson(JSONObject json) throws JSONException {
    Rdio rdio = new Rdio();

    // embed_url
    if (json.has("embed_url")) {
      rdio.embed_url = json.getString("embed_url");
    }

    // key
    if (json.has("key")) {
      rdio.key = json.getString("key");
    }

    // short_url
    if (json.has("short_url")) {
      rdio.short_url = json.getString("short_url");
    }

    return rdio;
  }
}
